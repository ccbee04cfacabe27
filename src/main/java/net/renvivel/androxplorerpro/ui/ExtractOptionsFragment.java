package net.renvivel.androxplorerpro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import net.renvivel.androxplorerbase.ui.Notifier;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.R;
import net.renvivel.androxplorerpro.util.ArchiveUtils;
import net.renvivel.androxplorerpro.progress.ArchiveExtractTask;
import net.renvivel.androxplorerpro.progress.AXProgressArchiveExtractAll;

/**
 * Dialog offering where to extract an archive: the current folder, the second and third folders
 * passed in, or a named folder. Each button queues one extraction and shows a notice.
 */
public class ExtractOptionsFragment extends android.support.v4.app.DialogFragment implements View.OnClickListener {

    Button firstViewButton;
    Button secondViewButton;
    Button thirdViewButton;
    Button extractToFolderButton;
    TextView messageView;
    ViewGroup rootView;
    String currentFolder;
    String secondFolder;
    String thirdFolder;
    String message;
    String title;
    String extractToFolder;
    String archiveFilePath;

    private AndroXplorerApp app;

    View.OnClickListener clickListener = null;

    /**
     * Only one branch runs per click. The default branch leaves message empty, yet the notice is
     * still shown with that empty text.
     */
    private void handleOptionClick(View v) {
        String message = "";
        switch (v.getId()) {
            case R.id.extract_to_first_view:
                // The first button extracts to currentFolder, the folder its label shows.
                extractArchiveTo(currentFolder);
                message = app.getString(R.string.archive_queue_extract_to_folder, currentFolder);
                break;
            case R.id.extract_to_second_view:
                extractArchiveTo(secondFolder);
                message = app.getString(R.string.archive_queue_extract_to_folder, secondFolder);
                break;
            case R.id.extract_to_third_view:
                extractArchiveTo(thirdFolder);
                message = app.getString(R.string.archive_queue_extract_to_folder, thirdFolder);
                break;
            case R.id.extract_to_folder:
                extractArchiveTo(extractToFolder);
                message = app.getString(R.string.archive_queue_extract_to_folder, extractToFolder);
                break;
            default:
                /* should never go here, but it's better to be safe... */
                break;

        }
        Notifier.from(app.getCurrentActivity()).show(message, Toast.LENGTH_LONG);
        // With no client listener this fragment owns the dialog and closes itself; with one,
        // closing is left to the client.
        if(clickListener==null){
            dismiss();
        }

    }
    private void extractArchiveTo(String extractTo) {

        // Multi-volume archives go through ArchiveExtractTask and all others through
        // AXProgressArchiveExtractAll. Both get the same (target, archive) argument order.
        if (ArchiveUtils.isMultiVolume(archiveFilePath)) {

            ArchiveExtractTask extractTask = new ArchiveExtractTask(app, app.getFileManager().getProgressListener());
            extractTask.execute(extractTo, archiveFilePath);

        } else {
            AXProgressArchiveExtractAll extractTask = new AXProgressArchiveExtractAll(app, app.getFileManager().getProgressListener());
            extractTask.execute(extractTo, archiveFilePath);
        }


    }

    /* inflates the layout and looks up its views */
    @Override
    public View onCreateView(LayoutInflater inflater
            , ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the layout's own root layout params are not applied
        // against a container.
        rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_extract_options, null);
        extractToFolderButton = (Button) rootView.findViewById(R.id.extract_to_folder);
        firstViewButton = (Button) rootView.findViewById(R.id.extract_to_first_view);
        secondViewButton = (Button) rootView.findViewById(R.id.extract_to_second_view);
        thirdViewButton = (Button) rootView.findViewById(R.id.extract_to_third_view);
        messageView = (TextView) rootView.findViewById(R.id.extract_options_message);


        return rootView;
    }

    /* reads the arguments */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments every String field stays null, and onActivityCreated then fails on the first
        // length() call.
        Bundle args = getArguments();

        if (args != null) {

            title = args.getString("dTitle");
            extractToFolder = args.getString("dExtractToFolder");
            message = args.getString("dMessage");
            currentFolder = args.getString("dCurrentFolder");
            secondFolder = args.getString("dSecondFolder");
            thirdFolder = args.getString("dThirdFolder");
            archiveFilePath = args.getString("dArchiveFilePath");
        }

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
        extractToFolderButton.setOnClickListener(this);
        firstViewButton.setOnClickListener(this);
        secondViewButton.setOnClickListener(this);
        thirdViewButton.setOnClickListener(this);

        // message, extractToFolder, currentFolder, secondFolder and thirdFolder must be non-null;
        // an empty string keeps the layout's default text.
        if (message.length() > 0) {
            messageView.setText(message);
        }

        // Title and cancel behaviour are set only in self-handled mode, where getDialog() is expected to
        // return this dialog.
        if(clickListener==null) {
            getDialog().setTitle(title);
            getDialog().setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);
        }
        if(extractToFolder.length() > 0) {
            extractToFolderButton.setText(extractToFolder);
        }
        if (currentFolder.length() > 0) {
            firstViewButton.setText(currentFolder);
        }
        // An empty second or third folder hides its button, so only the views that exist are
        // offered.
        if (secondFolder.length() > 0) {
            secondViewButton.setText(secondFolder);
        } else {
            /* if there is no second view, hide the button */
            secondViewButton.setVisibility(View.GONE);
        }
        if (thirdFolder.length() > 0) {
            thirdViewButton.setText(thirdFolder);
        } else {
            /* if there is no third view, hide the button */
            thirdViewButton.setVisibility(View.GONE);
        }

        // app is assigned only here, at the end of onActivityCreated. Clicks can arrive only after the listeners
        // set above, so handleOptionClick sees a non-null app.
        this.app = (AndroXplorerApp) getActivity().getApplicationContext();
    }

    @Override
    public void onClick(View v) {

        // Only the four extract buttons start work. Any click is still passed on to the client
        // listener afterwards.
        switch (v.getId()) {

            case R.id.extract_to_first_view:
            case R.id.extract_to_second_view:
            case R.id.extract_to_third_view:
            case R.id.extract_to_folder:

                handleOptionClick(v);
                break;
            default:
                break;

        }
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }
}
