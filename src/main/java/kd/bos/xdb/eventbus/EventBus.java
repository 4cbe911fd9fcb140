package kd.bos.xdb.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Publication of events inside this JVM, for example ShardingDataMoveCommittedEvent after a commit
 * that moved rows. Subscribers are called on the publishing thread; the cluster is told separately
 * through UpdateClusterCacheNotify.
 */
public final class EventBus {

	private static final class Subscriber<T> {
		final Class<T> type;
		final Consumer<? super T> handler;

		Subscriber(Class<T> type, Consumer<? super T> handler) {
			this.type = type;
			this.handler = handler;
		}

		void deliver(Object event) {
			if (type.isInstance(event)) {
				handler.accept(type.cast(event));
			}
		}
	}

	private static final List<Subscriber<?>> subscribers = new CopyOnWriteArrayList<>();

	public static <T> void subscribe(Class<T> eventType, Consumer<? super T> handler) {
		subscribers.add(new Subscriber<>(eventType, handler));
	}

	/**
	 * Delivers event to every subscriber of its type.
	 */
	public static void publish(Object event) {
		for (Subscriber<?> s : subscribers) {
			s.deliver(event);
		}
	}
}
