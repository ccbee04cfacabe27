package net.renvivel.androxplorerpro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import net.renvivel.androxplorerbase.api.AppContext;
import net.renvivel.androxplorerpro.services.CacheManager;

public class AndroXplorerApp extends Application implements AppContext {
	private MainSettings settings;
	private DatabaseHandler fileManager;
	private Activity currentActivity;
	// a file to open explicitly at the next reload; "" means none
	private String pendingPath = "";
	private Context pickerCaller;

	@Override
	public void onCreate() {
		super.onCreate();
		initSettings();
		CacheManager.init(this);
	}

	public void initSettings() {
		settings = new MainSettings(this);
	}

	public MainSettings getSettings() {
		return settings;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	// Each activity sets itself in onResume.
	public void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	public DatabaseHandler getFileManager() {
		if (fileManager == null)
			fileManager = new DatabaseHandler(this);
		return fileManager;
	}

	public String getPendingPath() {
		return pendingPath;
	}

	public void setPendingPath(String path) {
		pendingPath = (path == null) ? "" : path;
	}

	public Context getPickerCaller() {
		return pickerCaller;
	}

	public void setPickerCaller(Context caller) {
		pickerCaller = caller;
	}
}
