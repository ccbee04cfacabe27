/*
 * Dialog click listener that cancels its TextFileLoadTask, with interruption allowed, whichever
 * button was clicked.
 */
package net.renvivel.androxplorerpro.tasks;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	final TextFileLoadTask task;

	CancelDialogListener(final TextFileLoadTask task) {
		this.task = task;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		this.task.cancel(true);
	}
};
