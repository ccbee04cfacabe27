/*
 * Holds one report's icon resource, title, message and timestamp, fixed at construction and read
 * through getters.
 */
package net.renvivel.androxplorerpro.progress;

/**
 * One report of a progress: what went wrong with which item, and when.
 */
public class ReportItem {
	private int iconResId;
	private String title;
	private String message;
	private long timestamp;

	public ReportItem(int iconResId, String title, String message, long timestamp) {
		this.iconResId = iconResId;
		this.title = title;
		this.message = message;
		this.timestamp = timestamp;
	}

	/**
	 * Copies all four fields from another report; the strings are shared, since they are
	 * immutable.
	 */
	public ReportItem(ReportItem other) {
		this(other.iconResId, other.title, other.message, other.timestamp);
	}

	public int getIconResId() {
		return iconResId;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
