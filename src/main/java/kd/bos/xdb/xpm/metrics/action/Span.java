package kd.bos.xdb.xpm.metrics.action;

/**
 * One recorded action of a statement. The text is built when the span is made, so it keeps what
 * the action saw even if the caller's data changes later.
 */
public abstract class Span {

	private static final int MAX_TEXT = 4096;

	private final String text;

	protected Span(String text) {
		this.text = text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) + "..." : text;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": " + text;
	}
}
