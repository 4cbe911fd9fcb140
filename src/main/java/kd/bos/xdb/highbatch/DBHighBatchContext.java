/*
 * Holds per-thread settings for high-performance batch execution, namely an optional index column
 * list and a batch size, plus the HighBatchResult that back-end code records after checking a SQL
 * statement. Bound contexts form a stack on a thread-local. set() remembers the context already
 * bound as parent and binds itself, and close() rebinds that parent or clears the thread-local.
 * Back-end code reads the bound context through get(), and HighBatchConfig reads its batch size. A
 * context made by create is not seen by any SQL until set() is called on it.
 */
package kd.bos.xdb.highbatch;

import kd.bos.util.ThreadLocals;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * DB high-performance batch processing context.
 * <p>
 * Data is copied into a temporary table, and the target table is then inserted into,
 * updated or deleted from in a single statement.
 * <pre>
 * 1. DBHighBatchContext.set() 调用后，后续当前线程范围内的 SQL 都会进行检测，符合标准的将进行高性能批量处理。
 * 2. DBHighBatchContext.close() 调用，恢复上一层上下文，若无则停止后续 SQL 检测。
 * 3.  如需细粒度控制，请使用
 *        try(DBHighBatchContext context= DBHighBatchContext.create(indexFields)){
 *             do something 
 *        }
 * </pre>
 * 
 * 
 */
@SdkPublic
public class DBHighBatchContext implements AutoCloseable {

    /**
     * 当前线程的DBHighBatchContext.
     */
    private static final ThreadLocal<DBHighBatchContext> th = ThreadLocals.create();

    /**
     * where条件索引字段，逗号分隔，例如："f1,f2,f3"，将对这些字段创建索引.
     */
    private final String indexFields;

    /**
     * Zero means no override: HighBatchConfig.getCurrentContextBatchSize uses this value only when
     * it is greater than 0 and otherwise uses the configured size.
     */
    private int batchSize;
    
    /**
     * Stays null until the back-end check stores a result; toString prints the isEffective part
     * only when it is present.
     */
    private transient HighBatchResult highBatchResult;

    /**
     * The context that was bound to the thread when set() ran; close() restores it, and it is null
     * for the outermost context.
     */
    private transient DBHighBatchContext parent;

    /**
     * Plain flag exposed through isUsingHint and setUsingHint; it starts as false.
     */
    private transient boolean usingHint;

    

    /**
     * 高效批量上下文.
     */
    public static DBHighBatchContext create() {
        // Delegates with null index fields, which the constructor turns into an empty string, and
        // batch size 0, meaning the configured size.
        return create(null);
    }

    /**
     * 高效批量上下文.
     *
     * @param indexFields 创建索引字段，英文逗号分割
     */
    public static DBHighBatchContext create(String indexFields) {
        return create(indexFields,0);
    }
    
    /**
     * 高效批量上下文.
     * @param batchSize 批量大小
     */
    public static DBHighBatchContext create(int batchSize) {
        return create(null,batchSize);
    }

    /**
     * Only builds the context and does not bind it, so set() must still be called before SQL on
     * this thread is checked against it.
     */
    public static DBHighBatchContext create(String indexFields, int batchSize) {
        return new DBHighBatchContext(indexFields,batchSize);
    }

    /**
     * 创建并绑定到当前线程.
     */
    public static DBHighBatchContext createAndSet() {
        return createAndSet(null);
    }

    /**
     * 创建并绑定设置索引列到当前线程.
     *
     * @param indexFields 索引列
     */
    public static DBHighBatchContext createAndSet(String indexFields) {
        return createAndSet(indexFields,0);
    }
    
    /**
     * 创建并绑定批量多大到当前线程.
     * @param batchSize 批量大小.
     */
    public static DBHighBatchContext createAndSet(int batchSize) {
        return createAndSet(null,batchSize);
    }

    /**
     * 创建并绑定批量多大到当前线程,设置索引列到当前线程.
     * 
     * @param indexFields 索引列
     * @param batchSize 批量大小.
     */
    public static DBHighBatchContext createAndSet(String indexFields,int batchSize) {
        // set() binds the new context at once, and it stays bound to the thread until close() is
        // called on it.
        DBHighBatchContext ctx = new DBHighBatchContext(indexFields,batchSize);
        ctx.set();
        return ctx;
    }

    /**
     * 获取当前线程绑定的DBHighBatchContext对象。如果没有，返回null.
     * <p>此 API 接口由后台调用，不向第三方提供调用。
     */
    @SdkInternal
    public static DBHighBatchContext get() {
        return th.get();
    }

    /**
     * 调用检测到SQL符合高效批量的结果.
     * <p>此 API 接口由后台调用，不向第三方提供调用。
     */
    @SdkInternal
    public HighBatchResult getHighBatchResult() {
        return highBatchResult;
    }
    
    /**
     * 内部设置调用检测到SQL符合高效批量的结果.
     * <p>此 API 接口由后台调用，不向第三方提供调用。
     */
    @SdkInternal
    public void setHighBatchResult(HighBatchResult highBatchResult) {
        this.highBatchResult = highBatchResult;
    }

    public boolean isUsingHint() {
       return usingHint;
    }

    public void setUsingHint(boolean usingHint) {
       this.usingHint = usingHint;
    }

    /**
     * 索引列,多个使用逗号分隔.
     */
    public String getIndexFields() {
        return indexFields;
    }

    /**
     * 批量大小，如果大于0，将使用该设置
     */
    public int getBatchSize() {
        return batchSize;
    }

    private DBHighBatchContext(String indexFields,int batchSize) {
        super();
        // Lower-casing makes "F1,F2" become "f1,f2", and a null argument becomes "", so
        // getIndexFields never returns null.
        this.indexFields = indexFields != null ? indexFields.toLowerCase() : "";
        this.batchSize=batchSize;
    }

    /**
     * Binding to the current thread.
     */
    public void set() {
        // The parent is read before th.set replaces it; in the other order the context would
        // record itself as its own parent.
        parent = th.get();
        th.set(this);
    }

    @SuppressWarnings("squid:S2583")
    @Override
    public void close() {
        // close() restores this context's own parent without checking what is bound now, so nested
        // contexts must be closed in the reverse order of their set() calls. remove() drops the
        // thread-local entry at the outermost level.
        if (parent != null) {
            th.set(parent);
        } else {
            th.remove();
        }
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("DBHighbatchContext,");
        
        if (this.highBatchResult != null) {
            buffer.append(" isEffective[");
            buffer.append(this.highBatchResult.isHighBatch());
            buffer.append("],");

            if (!this.highBatchResult.isHighBatch()) {
                buffer.append("/*");
                buffer.append(this.highBatchResult.getFailedMsg());
                buffer.append("*/");
            }
            buffer.append(",");
        }

        buffer.append(" indexFields[");
        buffer.append(indexFields);
        buffer.append("]");
        if(this.batchSize>0) {
            buffer.append(",batchSize[");
            buffer.append(this.batchSize);
            buffer.append("]");
        }
        String s = buffer.toString();
        // The failure message can grow with every check, so the text is cut to 1024 characters and
        // "..." is appended.
        if (s.length() > 1024) {
            s = s.substring(0, 1024) + "...";
        }
        return s;
    }

}
