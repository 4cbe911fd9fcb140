/*
 * Per-thread execution context for one database route, holding its connection holder, database
 * type, statements to close later and an optional parallel execution context. setupThread makes
 * this the thread's current context, remembering the previous one as parent with a nesting level
 * one higher. The returned closer restores that parent, so closers must run in reverse order of
 * setup. The wrapped parallel context lets worker threads install this same context and a copy of
 * the PK temp table hint around their work.
 */
package kd.bos.xdb.ext;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.ParallelExecuteContext;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.temptable.pk.PKTempTableHint;

public class ExtContext
{
    private static final ThreadLocal<ExtContext> th = ThreadLocals.create();
    
    public static ExtContext get()
    {
        return th.get();
    }
    
    public static ParallelExecuteContext getParallelExecuteContext() {
        ExtContext ctx = ExtContext.get();
        return ctx == null ? null : ctx.pec;
    }
    
    public static boolean useArchiveRoute() {
        ExtContext ctx = ExtContext.get();
        if(ctx == null || ctx.pec == null) return false;
        return ctx.pec.useArchiveRoute(ctx.dbRoute);
    }
    
    /**
     * With no context or no parallel context on the thread the answer is true; otherwise the
     * question is delegated along with this context's route.
     */
    public static boolean writtenInTX(String querySQL) {
        ExtContext ctx = ExtContext.get();
        if(ctx == null || ctx.pec == null) {
            return true;
        }
        return ctx.pec.writtenInTX(ctx.dbRoute, querySQL);
    }
    
    private final String dbRoute;
    private final ParallelConnectionHolder connectionHolder;
    private final DBType dbType;
    private int level = 1;
    private ExtContext parent;
    /**
     * Copy-on-write so statements can be added while closeStatements iterates.
     */
    private List<Statement> statements = new CopyOnWriteArrayList<>();
    private ParallelExecuteContext pec;
    
    static {
        ExtInit.init();
    }
    
    public ExtContext(String dbRoute, ParallelConnectionHolder connectionHolder, ParallelExecuteContext pec) {
        this.dbRoute = dbRoute;
        this.connectionHolder = connectionHolder;
        this.dbType = connectionHolder.getDBType();
        PKTempTableHint hint = PKTempTableHint.get();
        // The wrapper is built only when an outer parallel context or a PK temp table hint is
        // present; otherwise pec stays null and the static helpers fall back to false or true.
        if(pec != null || hint != null) {
            this.pec = new ParallelExecuteContext() {
                // Held per worker thread, because setup and clear run on each thread; clear must
                // run on a thread where setup ran, since it dereferences the closer without a null
                // check.
                private final ThreadLocal<ExtContextThreadCloser> closer = new ThreadLocal<>();
                private final ThreadLocal<PKTempTableHint> newHint = new ThreadLocal<>();
                @Override
                public void init() {
                    if(pec != null) pec.init();
                }
                @Override
                public void setup() {
                    if(pec != null) pec.setup();
                    closer.set(ExtContext.this.setupThread());
                    if(hint != null) newHint.set(PKTempTableHint.threshold(hint.getThreshold()));
                }
                @Override
                public void clear() {
                    if(newHint.get() != null) newHint.get().close();
                    closer.get().close();
                    if(pec != null) pec.clear();
                }
                @Override
                public boolean useArchiveRoute(String dbRoute) {
                    return pec == null ? false : pec.useArchiveRoute(dbRoute);
                }
                @Override
                public boolean writtenInTX(String dbRoute, String querySQL) {
                    return pec == null ? true : pec.writtenInTX(dbRoute, querySQL);
                }
            };
            this.pec.init();
        }
    }
    
    public ExtContextThreadCloser setupThread()
    {
        return setupThread(false);
    }
    
    /**
     * With a parent at level 2 this becomes level 3, and it throws if that exceeds the configured
     * maximum; the throw happens before the thread local is changed.
     */
    public ExtContextThreadCloser setupThread(boolean reuse)
    {
        final ExtContext parent = this.parent = ExtContext.th.get();
        if(parent != null)
            this.level = parent.level + 1;
        if(this.level > XDBConfig.get().getExtcontextLevelMaxLevel())
            throw new RuntimeException("ExtContext level over max limited. maxLevel:"+XDBConfig.get().getExtcontextLevelMaxLevel());
        
        ExtContext.th.set(this);
        Cache executorCache = null;
        // With reuse and an existing current cache, no executor cache is created, so the closer
        // only restores the parent.
        if (!reuse || CacheContext.get().getCurrentCache() == null)
        {
            executorCache = CacheContext.get().createExecutorCache();
        }
        final Cache cache = executorCache;
        return new ExtContextThreadCloser()
        {
            
            @Override
            public void close()
            {
                if (cache != null)
                {
                    cache.close();
                }
                ExtContext.th.set(parent);
            }
        };
    }
    
    public void closeStatements()
    {
        // Closes a snapshot so each statement is tried once; an SQLException on one is ignored and
        // the rest still close.
        if (!statements.isEmpty())
        {
            for (Statement stmt : new ArrayList<Statement>(statements))
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException e)
                {
                    //ignore
                }
            }
            statements.clear();
        }
        
    }
    
    void addStatement(Statement statement)
    {
        this.statements.add(statement);
    }
    
    public String getDBRoute()
    {
        return dbRoute;
    }
    public DBType getDBType()
    {
        return dbType;
    }
    ParallelConnectionHolder getConnectionHolder()
    {
        return connectionHolder;
    }
}
