/*
 * Moves exceptions across the checked/unchecked boundary in both directions. wrap returns runtime
 * exceptions unchanged and boxes every other kind in the private WrappedException. as later
 * recognises and peels that box, together with the standard Future and reflection wrappers.
 */
package kd.bos.xdb.exception;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * wrap把任意异常转为非受检异常抛出；as去掉wrap(以及Future、反射)加上的包装，还原出指定类型的异常。
 */
public class ExceptionUtil {

	private static class WrappedException extends XdbException {
		private static final long serialVersionUID = 1L;

		WrappedException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	public static RuntimeException wrap(Throwable e) {
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		return new WrappedException(e.toString(), e);
	}

	public static RuntimeException wrap(String message, Throwable e) {
		return new WrappedException(message, e);
	}

	public static RuntimeException wrap(String message) {
		return new XdbException(message);
	}

	public static <T extends Throwable> T as(Class<T> type, Throwable e) {
		Throwable t = e;
		// Unwrapping stops at a match, at a null cause, or at any exception outside these five
		// wrapper kinds, so causes nested in e.g. an SQLException are not searched.
		while (!type.isInstance(t) && t.getCause() != null
				&& (t instanceof WrappedException || t instanceof ExecutionException || t instanceof CompletionException
						|| t instanceof InvocationTargetException || t instanceof UndeclaredThrowableException)) {
			t = t.getCause();
		}
		if (type.isInstance(t)) {
			return type.cast(t);
		}
		// No match: a new instance of type wraps the innermost exception reached, through a
		// (String, Throwable) constructor, else through (String) plus initCause, else wrap(t) is
		// thrown.
		try {
			return type.getConstructor(String.class, Throwable.class).newInstance(t.getMessage(), t);
		} catch (ReflectiveOperationException x) {
			try {
				T ret = type.getConstructor(String.class).newInstance(t.getMessage());
				ret.initCause(t);
				return ret;
			} catch (ReflectiveOperationException x2) {
				throw wrap(t);
			}
		}
	}
}
