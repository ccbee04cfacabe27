/*
 * Keeps the home activity, its action bar and the file manager's active pane in step with the home
 * pager. A page change closes action mode, signals leaving or entering a root page when the old or
 * new page's provider is a RootFileList, and only then marks the new page active. Selecting a page
 * shows and updates it, and touches are handed to the activity.
 */
package net.renvivel.androxplorerpro.ui;

import android.view.MotionEvent;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.ui.PagerListener;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.filelist.RootFileList;

public class HomePageListener implements PagerListener
{
	protected AndroXplorerHomeActivity activity;
	protected AndroXplorerApp app;
	
	public HomePageListener(AndroXplorerHomeActivity activity)
	{
		
		this.activity = activity;
		// The application context is cast, so the app must be an AndroXplorerApp.
		app = (AndroXplorerApp) activity.getApplicationContext();
	}
	
	@Override
	public void onPageScrollStateChanged(int state)
	{
		
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels)
	{
		if (offset < 0)
			offset *= -1;
	}

	@Override
	public void onPageChanged(int oldPage, int newPage)
	{
		activity.onPageChanging();
		activity.getActionBarController().setActionModeEnabled(false);

		// Either lookup may yield null, and only non-null providers take part in the root checks.
		ItemProvider oldItemProvider = app.getFileManager().getProvider(oldPage);
		ItemProvider newItemProvider = app.getFileManager().getProvider(newPage);
		if (oldItemProvider != null)
		{
			if (oldItemProvider instanceof RootFileList)
				activity.getActionBarController().onRootPageLeft();
		}
		if (newItemProvider != null)
		{
			if (newItemProvider instanceof RootFileList)
				activity.getActionBarController().onRootPageEntered();
		}
		app.getFileManager().setActivePane(newPage);
	}

	@Override
	public void onPageSelected(int page, boolean byClick)
	{
		activity.showPage(page);
		activity.updateForPage(page);
		activity.getActionBarController().setActionModeEnabled(false);
	}

	@Override
	public void onTouch(MotionEvent event)
	{
		activity.handleTouchEvent(event);
	}

}
