/*
 * Spreads a committed sharding data move to other cluster instances. notify captures the caller's
 * request context into the event and broadcasts it, naming this class and updateCache as the
 * handler. updateCache re-installs that context, passes the moved-data metadata to the table's
 * sharding strategy, then releases thread locals.
 */
package kd.bos.xdb.eventbus;

import java.lang.reflect.Method;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveCommittedEvent;

public class UpdateClusterCacheNotify implements XDBLogable {
	private static Class<?> broadcastClass;
	private static Method broadcastMessage;

	static {
		// The broadcast service is looked up by name; if it cannot be loaded, class initialization
		// fails. If no method is named broadcastMessage, the field stays null and notify does
		// nothing; otherwise the first method of that name found is used.
		try {
			broadcastClass = Class.forName("kd.bos.mq.broadcast.BroadcastService");
			Method[] methods = broadcastClass.getDeclaredMethods();
			for (Method m : methods) {
				if (m.getName().equals("broadcastMessage")) {
					broadcastMessage = m;
					break;
				}
			}
		}catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public static void updateCache(ShardingDataMoveCommittedEvent event) {
		try (AutoCloseable ac = event.getRequestContextInfo().setupThreadRequestContext()) {
			ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(event.getMainTable());
			if (config != null)
				config.getShardingStrategy().onShardingDataMoveCommitted(event.getShardingDataMoveMetaList(), true);
			if (log.isInfoEnabled()) {
				log.info(String.format("UpdateClusterCacheNotify receive toUpdateTable:%s,InstanceId:%s",
						event.getMainTable(), Instance.getInstanceId()));
			}
		} catch (Exception e) {
			// Failures are only logged, never rethrown, and the finally still releases the thread
			// locals.
			log.error("updateCache event " + event.getClass().getName() + " error: " + e.getMessage(), e);
		} finally {
			ThreadLocals.release();
		}
	}
	
	public static void notify(ShardingDataMoveCommittedEvent event) {
		if (broadcastMessage != null) {
			try {
				event.setRequestContextInfo(RequestContextInfo.get());
				broadcastMessage.invoke(broadcastClass, UpdateClusterCacheNotify.class.getName(), "updateCache",
						new Object[] { event });

				if (log.isInfoEnabled()) {
					log.info(String.format("UpdateClusterCacheNotify send toUpdateTable:%s,InstanceId:%s",
							event.getMainTable(), event.getInstanceId()));
				}
			} catch (Exception e) {
				throw new KDException(e, BosErrorCode.mqException, new Object[] { "broadcast message error" });
			}
		}
	}
}
