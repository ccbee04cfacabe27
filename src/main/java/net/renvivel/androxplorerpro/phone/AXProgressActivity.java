package net.renvivel.androxplorerpro.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import net.renvivel.androxplorerbase.model.ProgressItem;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.progress.ProgressRegistry;
import net.renvivel.androxplorerpro.ui.ProgressManagerFragment;
import net.renvivel.androxplorerpro.ui.ReportDialogFragment;

/**
 * The progress screen: with "progress_id" 0 the list of all operations, otherwise the reports of
 * that operation with a cancel button. The home activity stays the current one, which the list
 * opens details through.
 */
public class AXProgressActivity extends FragmentActivity {

	// cancelling the operation closes the screen
	private final View.OnClickListener close = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AndroXplorerApp app = (AndroXplorerApp) getApplicationContext();
		// The theme is set before super.onCreate, as on the settings screen.
		setTheme(app.getSettings().getThemeResource(app.getSettings().getThemeName()));
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("Title");
		if (title != null)
			setTitle(title);
		// After a recreation, the fragment manager restores the fragment itself, and adding one
		// would stack a second. The listener is not part of the saved state, so it has to be set
		// again.
		if (savedInstanceState != null) {
			// recreated (a rotation): the reports shown get the listener again
			Fragment shown = getSupportFragmentManager().findFragmentById(android.R.id.content);
			if (shown instanceof ReportDialogFragment)
				((ReportDialogFragment) shown).setCancelListener(close);
			return;
		}
		long progressId = getIntent().getLongExtra("progress_id", 0L);
		// An id of 0, or one the registry no longer holds, shows the list of all operations.
		ProgressItem progress = (progressId == 0L) ? null : ProgressRegistry.find(progressId);
		Fragment fragment;
		if (progress == null) {
			fragment = new ProgressManagerFragment();
		} else {
			Bundle args = new Bundle();
			args.putString("dTitle", title);
			args.putString("dMTitle", progress.getProgressTypeString());
			args.putString("dMessage", progress.getSource());
			args.putLong("progress_id", progressId);
			ReportDialogFragment reports = new ReportDialogFragment();
			reports.setArguments(args);
			reports.setCancelListener(close);
			fragment = reports;
		}
		// Added into android.R.id.content, the container the recreation branch looks in.
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
	}
}
