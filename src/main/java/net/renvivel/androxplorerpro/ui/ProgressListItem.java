package net.renvivel.androxplorerpro.ui;

/**
 * One row of the progress manager: type 0 is one operation (progressId), type 1 the row that
 * opens the screen of all operations.
 */
public class ProgressListItem {
	public int type;
	/**
	 * 0 for the summary row.
	 */
	public long progressId;
	public String title;
	public String message;

	public ProgressListItem(int type, long progressId, String title, String message) {
		this.type = type;
		this.progressId = progressId;
		this.title = title;
		this.message = message;
	}
}
