/*
 * Shows progress entries in a grid backed by ProgressListAdapter and keeps them current with a
 * self-reposting PeriodicRefresher on one handler. The loop starts in onActivityCreated and
 * onResume and stops in onPause and onStop. Each pass reloads the adapter and calls the
 * EmptyCallback when it is empty. Tapping an entry opens AXProgressActivity through the current
 * home activity, for one operation or for the general list.
 */
package net.renvivel.androxplorerpro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import net.renvivel.androxplorerbase.model.ProgressItem;
import net.renvivel.androxplorerbase.ui.UiUtils;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.AndroXplorerHomeActivity;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.phone.AXProgressActivity;
import net.renvivel.androxplorerpro.progress.ProgressRegistry;

/**
 * Grid of the progress entries (running, or ended with reports), refreshed every 1.5 s while the fragment is active; reports to
 * the listener when the list becomes empty.
 */
public class ProgressManagerFragment extends Fragment implements AdapterView.OnItemClickListener
{

    private ProgressListAdapter adapter;
    private GridView grid;
    private ViewGroup bottomBar;

    private AndroXplorerApp app;

    private EmptyCallback listener;

    /**
     * Package-visible so PeriodicRefresher can repost itself on it; the no-argument Handler binds
     * to the looper of the thread that creates the fragment.
     */
    Handler         handler      = new Handler();
    /**
     * A single runnable instance lets removeCallbacks cancel exactly the pending refresh.
     */
    private Runnable refreshTask = new PeriodicRefresher(this);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup page = (ViewGroup) inflater.inflate(R.layout.fragment_progress_manager, null);
        grid = (GridView) page.findViewById(R.id.foldergrid);
        bottomBar = (ViewGroup) page.findViewById(R.id.actionbar_compat_bottom);

        return page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public void refresh()
    {
        // The adapter is built only in onActivityCreated, so an earlier call does nothing.
        if (adapter != null)
        {
            adapter.loadItems();
            adapter.notifyDataSetChanged();


            // The empty callback fires on every pass that finds no items, not just once, for as
            // long as the loop runs.
            if ( (adapter.getCount() == 0) && (listener != null) )
                listener.onEmpty();
        }
    }

    public void setListener(EmptyCallback listener) {
        this.listener = listener;
    }

    public void stopRefresh()
    {
        if (handler != null)
            handler.removeCallbacks(refreshTask);
    }

    public void startRefresh()
    {
        if (handler != null)
        {
            // Removing first leaves a single pending refresh, so repeated starts, such as
            // onActivityCreated followed by onResume, do not run parallel loops.
            handler.removeCallbacks(refreshTask);
            // The first refresh comes after 100 ms, then the refresher's own 1500 ms interval
            // follows.
            handler.postDelayed(refreshTask, 100);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Order matters: setupGrid creates the adapter that loadItems and refresh use, and it
        // needs the grid found in onCreateView.
        this.setupGrid();
        adapter.loadItems();
        this.hideBottomBar();
        this.startRefresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // A null item is ignored; type 0 opens the detail of that item's operation, type 1 the
        // general progress screen, and any other type does nothing.
        ProgressListItem item = (ProgressListItem)adapter.getItem(position);


        if (item != null)
        {
            if (item.type == 0)
                openProgressDetail(item.progressId);
            else if (item.type == 1)
               openProgressActivity();
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        this.startRefresh();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stopped in both onPause and onStop; removing a callback that is not pending does no
        // harm.
        this.stopRefresh();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        this.stopRefresh();
    }
    
    private void hideBottomBar()
    {
        bottomBar.setVisibility(View.GONE);
    }


    private void setupGrid()
    {
        // Keeps the app used later by the open methods to reach the current activity.
        app = (AndroXplorerApp) this.getActivity().getApplicationContext();
        adapter = new ProgressListAdapter(app, this.getActivity());

        grid.setOnItemClickListener(this);
        grid.setNumColumns(0);

        if (UiUtils.supportsOverScroll())
        {
            grid.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        grid.setAdapter(adapter);

    }


    private void openProgressActivity()
    {
        Intent intent = new Intent(this.getActivity(), AXProgressActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("Title", getString(R.string.progress_activity_title));
        intent.putExtra("progress_id", 0L);

        // Launching is skipped when the app reports no current activity, and the cast requires
        // that activity to be the home activity.
        AndroXplorerHomeActivity activity = (AndroXplorerHomeActivity) app.getCurrentActivity();
        if (activity != null )
            activity.launchActivity(intent);
    }

    private void openProgressDetail(long progress_id)
    {
        // An operation that is no longer in the registry opens nothing.
        ProgressItem progress = ProgressRegistry.find(progress_id);
        if (progress != null)
        {
            String type;
            String Title;
            type = progress.getProgressTypeString();
            Intent intent = new Intent(this.getActivity(), AXProgressActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            Title = getString(R.string.progress_activity_title);
            intent.putExtra("Title", Title + " - " + type);
            intent.putExtra("progress_id", progress_id);

            AndroXplorerHomeActivity activity = (AndroXplorerHomeActivity) app.getCurrentActivity();
            if (activity != null)
                activity.launchActivity(intent);
        }
    }
}
