package net.renvivel.androxplorerpro.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.tasks.TextFileLoadTask;

/**
 * The text viewer: loads the file given in the "path" argument with TextFileLoadTask and shows
 * its text.
 */
public class AXFragmentTextFile extends Fragment {
	private TextView textView;

	public static AXFragmentTextFile newInstance(String path) {
		AXFragmentTextFile fragment = new AXFragmentTextFile();
		Bundle args = new Bundle();
		args.putString("path", path);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the layout params of the root are not applied.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_text_file, null);
		textView = (TextView) root.findViewById(R.id.text_file_content);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The application context is the app class, which the task needs.
		AndroXplorerApp app = (AndroXplorerApp) getActivity().getApplicationContext();
		// No suggested charset: the task detects it.
		new TextFileLoadTask(app, this, 0).execute((Object[]) new String[] { getArguments().getString("path"), "" });
	}

	/**
	 * Called by the task; text is null when loading was cancelled or failed.
	 */
	public void onTextLoaded(SpannableStringBuilder text, String filePath, String charset,
			int lineBreakType, int cursorOffset) {
		// textView stays null until onCreateView has run.
		if (text != null && textView != null)
			textView.setText(text);
	}
}
