/*
 * Starts the home activity in Robolectric from a plain main method by running the nested Screen
 * class as a JUnit test, then reports what the screen shows. main passes the folder through a
 * system property because JUnit builds Screen itself. Screen.show sets the pane's path before the
 * activity is built, idles the main looper, prints the title, the path bar and each grid row, and
 * draws the window into a PNG. The process exits with 0 only when that run succeeded.
 */
package net.renvivel.androxplorerpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app under Robolectric, its host: with no argument it shows the home list, given a
 * folder it opens that folder. Prints what the screen shows and writes a screenshot
 * (-Dax.screenshot, default target/androxplorer.png). Not a test.
 */
public class Start {

	public static void main(String[] args) {
		// An empty property means no folder, which leaves the app on its home list.
		System.setProperty("ax.folder", args.length > 0 ? args[0] : "");
		Result result = JUnitCore.runClasses(Screen.class);
		if (!result.wasSuccessful())
			System.err.println(result.getFailures());
		// The exit is explicit, so the process ends with a status that reflects the test result.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Screen {

		@Test
		public void show() throws Exception {
			// the background tasks run as soon as they are started
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			AndroXplorerApp app = (AndroXplorerApp) RuntimeEnvironment.getApplication();
			String folder = System.getProperty("ax.folder", "");
			// the active pane loads its current path when the activity starts
			if (folder.length() > 0)
				app.getFileManager().setCurrentPath(folder);
			AndroXplorerHomeActivity activity = Robolectric.buildActivity(AndroXplorerHomeActivity.class).setup().get();
			// Runs the queued load results so the views below already show the folder's entries.
			ShadowLooper.idleMainLooper();

			View root = activity.getWindow().getDecorView();
			System.out.println("Title: " + texts(activity.findViewById(R.id.actionbar_compat_top), activity.getTitle()));
			ViewGroup pathBar = (ViewGroup) activity.findViewById(R.id.path_bar);
			for (int i = 0; i < pathBar.getChildCount(); i++)
				System.out.println("Path bar: " + texts(pathBar.getChildAt(i), ""));
			ViewGroup pane = (ViewGroup) activity.findViewById(R.id.pane_first);
			GridView grid = (GridView) pane.findViewById(R.id.foldergrid);
			ListAdapter adapter = grid.getAdapter();
			System.out.println("Entries: " + adapter.getCount());
			for (int i = 0; i < adapter.getCount(); i++)
				System.out.println("  " + texts(adapter.getView(i, null, grid), ""));

			// The bitmap matches the decor view's size, so the whole window is captured.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			String png = System.getProperty("ax.screenshot", "target/androxplorer.png");
			FileOutputStream out = new FileOutputStream(png);
			// PNG is lossless, so the quality value has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: " + png);
		}

		// the texts a view shows, " | " between them
		private static String texts(View view, CharSequence none) {
			StringBuilder text = new StringBuilder();
			collect(view, text);
			// The none text stands in when the view shows no text, such as when the activity title
			// is used for an empty top bar.
			return text.length() > 0 ? text.toString() : String.valueOf(none);
		}

		private static void collect(View view, StringBuilder text) {
			// A hidden view is skipped with all of its children.
			if (view == null || view.getVisibility() != View.VISIBLE)
				return;
			if (view instanceof TextView && ((TextView) view).getText().length() > 0)
				text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText().toString().trim());
			if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					collect(((ViewGroup) view).getChildAt(i), text);
		}
	}
}
