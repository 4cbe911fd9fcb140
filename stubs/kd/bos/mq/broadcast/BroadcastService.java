// Stand-in for the maker's message-queue module (kd.bos.mq.broadcast): a broadcast to every node. Here
// the only node is this JVM: the named public static method is invoked by name on a consumer thread,
// as a message listener would (not on the sender's thread, whose thread locals the receiver releases).
package kd.bos.mq.broadcast;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BroadcastService {
	private static final ExecutorService consumer = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "broadcast-consumer");
		t.setDaemon(true);
		return t;
	});

	public static void broadcastMessage(String className, String methodName, Object[] args) throws ReflectiveOperationException {
		Method target = null;
		for (Method m : Class.forName(className).getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterCount() == (args == null ? 0 : args.length)) {
				target = m;
				break;
			}
		}
		if (target == null)
			throw new NoSuchMethodException(className + "." + methodName);
		Method m = target;
		consumer.execute(() -> {
			try {
				m.invoke(null, args);
			} catch (Exception e) {
				Logger.getLogger(BroadcastService.class.getName()).log(Level.SEVERE, "broadcast " + className + "." + methodName + " failed", e);
			}
		});
	}
}
