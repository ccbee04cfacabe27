/*
 * Dialog fragment that collects a master password and an optional keyfile preset. It then either
 * creates a new database file through CreateDatabaseTask or, in edit mode, updates an existing one
 * through the file manager's DatabaseHandler. onCreate reads the title, the edit flag and the path
 * from the arguments, plus any saved input. onActivityCreated restores that input into the views
 * found by onCreateView, then builds the title, the keyfile grid and the bottom bar. OK and Cancel
 * clicks go through onClick; when an outside click listener is set through setListeners,
 * dismissing is left to it and it receives the click after the fragment's own handling.
 */
package net.renvivel.androxplorerpro.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import net.renvivel.androxplorerbase.ui.Notifier;
import net.renvivel.androxplorerbase.ui.UiUtils;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.DatabaseHandler;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.tasks.CreateDatabaseTask;

public class NewPasswordDatabaseFragment extends android.support.v4.app.DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private GridView keyfileGrid;
	private EditText fileNameEdit;
	private TextView keyfileLabel;
	private TextView newFileLabel;
	private EditText passwordEdit;
    private CheckBox maskCheckBox;
    private ViewGroup bottomBar;
    private String dialogTitle;
	/**
	 * Path of the database being edited; read from the arguments only in edit mode, otherwise it
	 * keeps the empty default.
	 */
	private String filePath;
	/**
	 * Values restored from saved state and put into the edit fields in onActivityCreated; an empty
	 * value means there is nothing to restore.
	 */
	private String restoredFileName;
	private String restoredMasterPassword;
	/**
	 * When set, dismissing is left to this listener, setupTitle is skipped, and it receives each
	 * click that onClick does not stop.
	 */
	private View.OnClickListener clickListener;
	/**
	 * Passed to the icon buttons that setupActionBar creates.
	 */
	private View.OnLongClickListener longClickListener;
	private boolean editMode;
	private KeyfileAdapter keyfileAdapter;
	private AndroXplorerApp app;
	/**
	 * Grid index of the chosen keyfile, or -1 for none; onItemClick keeps it in step with the
	 * adapter's selected flag, and it is also used to look up the keyfile path on OK.
	 */
	private int selectedPosition;
	/**
	 * True hides the password text; the mask checkbox flips it.
	 */
	private boolean maskPassword;

	/**
	 * The defaults cover the case with no saved state: empty restored strings skip the setText
	 * calls, and -1 means no keyfile is selected.
	 */
	public NewPasswordDatabaseFragment() {
		maskPassword = true;
		restoredFileName = "";
		restoredMasterPassword = "";
		selectedPosition = -1;
		editMode = false;
		filePath = "";
	}

	/* scan for keyfiles presets */
	private void setupKeyfileList() {
		// A fresh adapter is built on each setup, so a restored selection has to be applied again
		// below from selectedPosition.
		keyfileAdapter = new KeyfileAdapter(this.app);

        keyfileGrid.setNumColumns(0);
        keyfileGrid.setOnItemClickListener(this);
        if (UiUtils.supportsOverScroll()) {
            keyfileGrid.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
        }
        keyfileGrid.setAdapter(keyfileAdapter);
		keyfileAdapter.load();
		// With no presets loaded, only the label is hidden; the empty grid stays in place.
		if (keyfileAdapter.getCount() == 0) {
			keyfileLabel.setVisibility(View.GONE);
		} else {
			// Applies the selection restored from saved state again; -1 leaves every item
			// unselected.
			if (selectedPosition > -1) {
				keyfileAdapter.select(selectedPosition);
				keyfileAdapter.notifyDataSetChanged();
			}
			keyfileGrid.invalidate();
		}
	}

	private void setupTitle() {
		// An empty title leaves the dialog's default title in place.
		if (dialogTitle.length() > 0) {
			getDialog().setTitle(dialogTitle);
		}
		getDialog().setCancelable(true);
		getDialog().setCanceledOnTouchOutside(true);
	}

	/*
     * display the password according to the state
	 */
	private void updatePasswordMask() {
		// A null transformation shows the text in plain form. The typeface is set afterwards so
		// both states draw with the default font.
		if (!maskPassword) {
			passwordEdit.setTransformationMethod(null);
		} else {
			passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		passwordEdit.setTypeface(Typeface.DEFAULT);
	}

	/**
	 * A file name is required, plus a master password, a keyfile, or both. All three are trimmed,
	 * so input made only of spaces counts as empty. Returns true once the task is started, and
	 * false after showing a message.
	 */
	private boolean createDatabase() {
		String masterText = passwordEdit.getText().toString().trim();
		String keyfileName = keyfileAdapter.getPath(selectedPosition).trim();
		String newFileName = fileNameEdit.getText().toString().trim();
		if (newFileName.length() != 0) {
			if (masterText.length() != 0 || keyfileName.length() != 0) {
				CreateDatabaseTask createTask = new CreateDatabaseTask(this.app, this.app.getFileManager().getProgressListener(), newFileName, keyfileName, masterText);
				createTask.execute(new Void[0]);
				// Dismissal follows execute directly and does not wait for the task's outcome.
				if (clickListener == null) {
					dismiss();
				}
				return true;
			}
			String tostring = this.app.getString(R.string.axp_need_at_least_one_specified);
			Notifier.from(this.app.getCurrentActivity()).show(tostring, Toast.LENGTH_LONG);
			return false;
		}
		String tostring = this.app.getString(R.string.axp_need_file_name);
		Notifier.from(this.app.getCurrentActivity()).show(tostring, Toast.LENGTH_LONG);
		return false;
	}

	/**
	 * Fills the bottom bar with the cancel and OK icon buttons around two text buttons. Both text
	 * buttons share one params object with width 0 and weight 1, so they split the space left in
	 * the bar equally. The icon ids map in onClick to the same actions as the text ids.
	 */
	private void setupActionBar() {
		// Clearing first keeps repeated onActivityCreated calls, such as after recreation, from stacking
		// duplicate buttons.
		if (bottomBar.getChildCount() > 0) {
			bottomBar.removeAllViews();
		}
		// The drawable follows the theme: the _light icons are used with the dark theme.
		boolean isDarkTheme = app.getSettings().isDarkTheme();
		ActionBarCompat.addActionButton(isDarkTheme ? R.drawable.ic_title_cancel_light
												  : R.drawable.ic_title_cancel,
									 R.string.action_bar_cancel, 1,
									 this, longClickListener, getActivity(), bottomBar)
				.setId(R.id.actionbar_compat_cancel);
		LinearLayout.LayoutParams btParam1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		btParam1.weight = 1f;

		String cancelString = getActivity().getString(R.string.cancel);
		Button cancel = new Button(getActivity(), null, R.attr.actionbarCompatTextButtonSmallStyle);
		cancel.setId(R.id.actionbar_compat_cancel_text);
		cancel.setLayoutParams(btParam1);
		cancel.setText(cancelString);
		cancel.setOnClickListener(this);
		cancel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.bottomBar.addView(cancel);
		String okString = getActivity().getString(R.string.ok);
		Button ok = new Button(getActivity(), null, R.attr.actionbarCompatTextButtonSmallStyle);
		ok.setId(R.id.actionbar_compat_ok_text);
		ok.setLayoutParams(btParam1);
		ok.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		ok.setText(okString);
		ok.setOnClickListener(this);
		this.bottomBar.addView(ok);
		ActionBarCompat.addActionButton(isDarkTheme ? R.drawable.ic_action_ok_light
												  : R.drawable.ic_action_ok,
									 R.string.ok, 0,
									 this, longClickListener, getActivity(), bottomBar)
				.setId(R.id.actionbar_compat_ok);
	}

	/* inflates the layout and looks up its views */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_new_password_database_file, null);
		this.fileNameEdit = (EditText) rootView.findViewById(R.id.axp_new_file_edit);
		this.passwordEdit = (EditText) rootView.findViewById(R.id.axp_password_entry_edit);
		int type = this.passwordEdit.getInputType();
		// Adds NO_SUGGESTIONS and VARIATION_FILTER to the layout's input type so the keyboard offers no
		// suggestions for the password.
		this.passwordEdit.setInputType(type | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
		this.keyfileGrid = (GridView) rootView.findViewById(R.id.axp_keyfile_selection_listview);
		this.maskCheckBox = (CheckBox) rootView.findViewById(R.id.axp_password_mask);
		// The checkbox's click, not its checked state, drives masking: onClick flips maskPassword
		// on each click.
		this.maskCheckBox.setOnClickListener(this);
		this.bottomBar = (ViewGroup) rootView.findViewById(R.id.actionbar_compat_bottom);
		this.keyfileLabel = (TextView) rootView.findViewById(R.id.axp_keyfile_label);
		this.newFileLabel = (TextView) rootView.findViewById(R.id.axp_new_file_label);
		return rootView;
	}

	/* reads the arguments and any saved state */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A bundle of arguments is required here; without one, the first getString call throws.
		Bundle args = getArguments();
		this.dialogTitle = args.getString("dTitle");
		this.editMode = args.getBoolean("dEdit");
		if (this.editMode) {
			// Only edit mode needs a target path.
			this.filePath = args.getString("dFilePath");
		}
		// Saved state overrides constructor defaults. This includes the password in plain text, as
		// written by onSaveInstanceState.
		if (savedInstanceState != null) {
			this.restoredFileName = savedInstanceState.getString("_filename");
			this.restoredMasterPassword = savedInstanceState.getString("_master_password");
			this.selectedPosition = savedInstanceState.getInt("_position");
			this.maskPassword = savedInstanceState.getBoolean("_mask");
		}
	}

	/**
	 * Must be called before onActivityCreated to affect the title setup and the long-click
	 * handling of the icon buttons, since both are read there.
	 */
	public void setListeners(View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
		this.clickListener = clickListener;
		this.longClickListener = longClickListener;
	}

	/* sets up the views once the activity exists */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// setupKeyfileList and setupActionBar below both use app, so it is assigned first.
		this.app = ((AndroXplorerApp) getActivity().getApplicationContext());
		if (this.restoredFileName.length() > 0) {
			this.fileNameEdit.setText(this.restoredFileName);
		}
		if (this.restoredMasterPassword.length() > 0) {
			this.passwordEdit.setText(this.restoredMasterPassword);
		}
		// The checkbox mirrors maskPassword, including a value restored from saved state.
		if (!this.maskPassword) {
			this.maskCheckBox.setChecked(false);
		} else {
			this.maskCheckBox.setChecked(true);
		}

		updatePasswordMask();
		// Title and cancel behaviour are set only when no outside listener handles the clicks.
		if (this.clickListener == null) {
			setupTitle();
		}
		setupKeyfileList();
		setupActionBar();
		// In edit mode the file already exists, so the name field and its label are hidden; the OK
		// button then goes to saveDatabase rather than createDatabase.
		if (this.editMode) {
			this.fileNameEdit.setVisibility(View.GONE);
			this.newFileLabel.setVisibility(View.GONE);
		}
	}

	/* keeps the entered values across recreation */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The raw field text is saved; trimming happens only when the values are used.
		outState.putString("_filename", this.fileNameEdit.getText().toString());
		outState.putString("_master_password", this.passwordEdit.getText().toString());
		outState.putInt("_position", this.selectedPosition);
		outState.putBoolean("_mask", this.maskPassword);
	}

	/**
	 * OK runs save or create and returns early when validation fails, so the outside listener
	 * never hears of a rejected click. A mask toggle also returns without forwarding. Cancel, a
	 * successful OK and any other id fall through to the listener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_compat_cancel:
		case R.id.actionbar_compat_cancel_text:
			if (this.clickListener == null) {
				dismiss();
			}
			break;
		case R.id.actionbar_compat_ok_text:
		case R.id.actionbar_compat_ok:
			if (this.editMode) {
				if (!saveDatabase()) return;
			} else {
				if (!createDatabase()) return;
			}
			break;
		case R.id.axp_password_mask:
			this.maskPassword = !this.maskPassword;
			updatePasswordMask();
			return;
		}
		if (this.clickListener != null) {
			this.clickListener.onClick(v);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// select() decides the new state, and the item's selected flag is read back afterwards. A
		// selected item stores its position; otherwise selectedPosition becomes -1.
		this.keyfileAdapter.select(position);
		Object object = this.keyfileAdapter.getItem(position);
		if (object != null) {
			if (((KeyfileItem) object).selected) {
				this.selectedPosition = position;
			} else this.selectedPosition = -1;
		}
		this.keyfileAdapter.notifyDataSetChanged();
	}

	/**
	 * Edit-mode counterpart of createDatabase. It needs a password or a keyfile, then updates the
	 * database at filePath for the active pane through the file manager cast to DatabaseHandler.
	 * If an activity is current, it also refreshes the panels and opens the database again in that
	 * pane. Returns false after a message when both inputs are empty.
	 */
	public boolean saveDatabase() {
		String masterText = passwordEdit.getText().toString().trim();
		String keyfileName = keyfileAdapter.getPath(selectedPosition).trim();
		if (masterText.length() != 0 || keyfileName.length() != 0) {
			int currentId = app.getFileManager().getActivePane();
			DatabaseHandler databaseHandler = (DatabaseHandler) app.getFileManager();
			databaseHandler.updateDatabase(filePath, masterText, keyfileName, currentId);
			AndroXplorerHomeActivity activity = (AndroXplorerHomeActivity) app.getCurrentActivity();
			// With no current activity the update is still made, but no panel is refreshed.
			if (activity != null) {
				activity.refreshPanels();
				activity.openDatabase(currentId);
			}
			if (clickListener == null) {
				dismiss();
			}
			return true;
		}
		String tostring = app.getString(R.string.axp_need_at_least_one_specified);
		Notifier.from(app.getCurrentActivity()).show(tostring, Toast.LENGTH_LONG);
		return false;
	}
}
