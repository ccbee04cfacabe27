/*
 * Dialog showing a message, a title and the reports of one progress operation, with a cancel
 * control that cancels that operation in ProgressRegistry. Arguments are read and report items
 * fetched in onCreate, views are found in onCreateView, and the adapter is built and filled in
 * onActivityCreated. Without a cancel listener the dialog gets a title, closes on an outside touch
 * and dismisses itself on cancel. When a listener is set, it receives every click.
 */
package net.renvivel.androxplorerpro.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.renvivel.androxplorerbase.model.ProgressItem;
import net.renvivel.androxplorerpro.progress.ProgressRegistry;
import net.renvivel.androxplorerbase.ui.UiUtils;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;

public class ReportDialogFragment extends DialogFragment implements View.OnClickListener
{
    AndroXplorerApp app;
    ReportAdapter adapter;

    private GridView grid;
    private TextView titleView;
    private TextView messageView;



    private String message   = "";
    private String messageTitle   = "";
    private String title     = "";
    private long progressId;


    /**
     * When set, it is told of each click, and dismissing the dialog is left to it.
     */
    View.OnClickListener cancelListener     = null;
    View.OnLongClickListener    cancelLongListener = null;
    private List items;


    private void setupAdapter()
    {
        app = (AndroXplorerApp) getActivity().getApplicationContext();
        adapter = new ReportAdapter(this.getActivity());

        grid.setNumColumns(0);

        if (UiUtils.supportsOverScroll()) {
            grid.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        grid.setAdapter(adapter);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        ViewGroup page = (ViewGroup) inflater.inflate(R.layout.fragment_report_with_list, null);
        messageView = (TextView)     page.findViewById(R.id.alert_message);
        titleView   = (TextView)     page.findViewById(R.id.alert_title);
        grid        = (GridView)     page.findViewById(R.id.foldergrid);
        page.findViewById(R.id.actionbar_compat_cancel_text).setOnClickListener(this);
        return page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle dialogArgs = getArguments();
        // getArguments must not be null here, so the fragment needs an argument bundle before it
        // is created; missing keys give null strings and a progress id of 0.
        message = dialogArgs.getString("dMessage");
        messageTitle = dialogArgs.getString("dMTitle");
        title   = dialogArgs.getString("dTitle");
        progressId = dialogArgs.getLong("progress_id");

        this.loadItems();
    }

    public void setCancelListener(View.OnClickListener listener)
    {
        cancelListener = listener;
    }

    /**
     * Needs the adapter, which exists only once setupAdapter has run in onActivityCreated.
     */
    public void addItems(List items)
    {
        adapter.addAll(items);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        messageView.setText(message);
        titleView.setText(messageTitle);

        // Built here rather than in onCreate because it needs the grid found in onCreateView and
        // the attached activity.
        setupAdapter();

        addItems(items);

        if (cancelListener == null )
        {
            getDialog().setTitle(title);
            getDialog().setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only the cancel text view is registered with this listener in onCreateView.
        switch (v.getId())
        {
            case R.id.actionbar_compat_cancel:
            case R.id.actionbar_compat_cancel_text:

                ProgressRegistry.cancel(progressId);


                // With a cancel listener set, the dialog stays open and closing it is up to the
                // listener.
                if (cancelListener == null)
                    dismiss();
                break;

        }
        if (cancelListener != null)
            cancelListener.onClick(v);
    }

    public void loadItems() {

        items = new ArrayList();
        // An operation that ended without reports has left the registry: no rows then.
        ProgressItem progress = ProgressRegistry.find(progressId);
        if (progress != null)
            items = progress.getReports();
    }

}
