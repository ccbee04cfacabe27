/*
 * Fragment, shown as a dialog or embedded, that opens the file at a given path as text, image,
 * audio or video by starting an ACTION_VIEW intent with the matching MIME type. While resumed it
 * runs a two-minute countdown. startCountdown records the start time and posts CountdownTask on
 * the handler; that task updates the countdown view and at the end dismisses the dialog or
 * finishes the activity, and onPause stops it. Choosing a type closes the dialog when it is shown
 * as one, then passes the click to any listener set through setClickListener.
 */
package net.renvivel.androxplorerpro.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import net.renvivel.androxplorerbase.util.DateFormatter;
import net.renvivel.androxplorerbase.ui.Notifier;
import net.renvivel.androxplorerbase.ui.UiUtils;
import net.renvivel.androxplorerpro.R;

import java.io.File;

public class OpenAsFragment extends android.support.v4.app.DialogFragment implements View.OnClickListener {

    private String dialogTitle = "";
    private String menuTitle = "";
    private String path;
    private String message = "";

    private TextView messageView;
    private TextView titleView;
    private Button textButton;
    private Button imageButton;
    private Button audioButton;
    private Button videoButton;
    private TextView countdownView;

    View.OnClickListener clickListener = null;


    /**
     * Shows the time left of the 120000 ms window, clamped at zero. For example, 119700 ms elapsed
     * gives 300 ms, formatted by DateFormatter. Does nothing until onCreateView has found the
     * view.
     */
    public void updateCountdown(long millis) {
        long timeleft = 120000 - millis;
        if (countdownView != null) {
            if (timeleft < 0) {
                timeleft = 0;
            }
            String newTimeText = DateFormatter.formatDuration(timeleft);
            countdownView.setText(newTimeText);
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; CountdownTask posts itself
     * here again on each run.
     */
    Handler handler = new Handler();

    /**
     * 0 means the countdown is not running; startCountdown checks it so that a running countdown
     * is not started again.
     */
    long startTime = 0;
    Runnable countdownTask = new CountdownTask(this);

    public void stopCountdown() {
        handler.removeCallbacks(countdownTask);
        startTime = 0;
    }

    /**
     * A call while the countdown is running does nothing, so the start time and the remaining time
     * are kept. Pending posts are removed before the first post, 100 ms later, so only one chain
     * of CountdownTask runs.
     */
    public void startCountdown() {
        if (startTime == 0L) {
            startTime = SystemClock.uptimeMillis();
            handler.removeCallbacks(countdownTask);
            handler.postDelayed(countdownTask, 100);
        }
    }

    /**
     * Builds a file Uri from path. On Gingerbread and later only NEW_TASK is set; older versions
     * also add SINGLE_TOP. When no app handles the type, a short message is shown to the user.
     */
    private void openWithMimeType(String mimeType) {
        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        try {
            getActivity().startActivity(openIntent);
        } catch (ActivityNotFoundException anfe) {
            String error = getString(R.string.no_activity_found);

            Notifier.from(getActivity()).show(error, Toast.LENGTH_SHORT);
        }
    }

    /* inflates the layout and looks up its views */
    @Override
    public View onCreateView(LayoutInflater inflater
            , ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_open_as, null);
        messageView = (TextView) rootView.findViewById(R.id.open_as_message);
        titleView = (TextView) rootView.findViewById(R.id.open_as_title);
        textButton = (Button) rootView.findViewById(R.id.radio_opa_text);
        imageButton = (Button) rootView.findViewById(R.id.radio_opa_image);
        audioButton = (Button) rootView.findViewById(R.id.radio_opa_audio);
        videoButton = (Button) rootView.findViewById(R.id.radio_opa_video);
        countdownView = (TextView) rootView.findViewById(R.id.count_down);
        return rootView;
    }

    /* reads the arguments */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required here; a null bundle throws. A missing "dTitle" or "message"
        // leaves null, and a null dialogTitle fails in onActivityCreated.
        Bundle args = getArguments();
        dialogTitle = args.getString("dTitle");
        menuTitle = args.getString("mTitle");
        path = args.getString("path");
        message = args.getString("message");

    }

    /**
     * Allow clients to set a click event for
     * buttons. if this is never called,
     * everything is handled from here...
     *
     * @param clickListener the click listener
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /* sets up the views once the activity exists */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /* add the listeners */
        textButton.setOnClickListener(this);
        imageButton.setOnClickListener(this);
        audioButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);

        /* allow the fragment to set it's own dialog attributes
        * if it's a dialog
        */
        if (getShowsDialog()) {
            if (dialogTitle.length() > 0) {
                getDialog().setTitle(dialogTitle);
            }
            getDialog().setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);
        }

        /* add the texts */
        titleView.setText(menuTitle);
        messageView.setText(message);
    }

    @Override
    public void onClick(View v) {

        String mimeType = "";

        // Maps each button to a MIME type; the image, audio and video types are wildcards, so any
        // viewer of that kind can match.
        switch (v.getId()) {
            case R.id.radio_opa_text:
                mimeType = "text/plain";
                break;
            case R.id.radio_opa_image:
                mimeType = "image/*";
                break;
            case R.id.radio_opa_audio:
                mimeType = "audio/*";
                break;
            case R.id.radio_opa_video:
                mimeType = "video/*";
                break;
            default:
                break;

        }
        openWithMimeType(mimeType);
        // As a dialog it closes after each choice, whether or not a listener is set.
        if (getShowsDialog()) {
            dismiss();
        }
        if (clickListener != null) {
            clickListener.onClick(v);
        }

    }

    /* starts the countdown when resumed */
    @Override
    public void onResume() {
        super.onResume();
        // onPause resets startTime to 0, so each resume begins a fresh two-minute window.
        startCountdown();
    }

    /* stops the countdown when paused */
    @Override
    public void onPause() {
        super.onPause();
        // Removing the pending post here keeps CountdownTask from closing the fragment while it is
        // paused.
        stopCountdown();
    }
}
