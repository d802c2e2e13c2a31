/*
 * Lets the user browse a remote computer's drives and folders in a list and move files to and from
 * it. LoadFolderTask fills the shared navigation object comp off the main thread, and
 * MyListAdapter draws each name with an icon picked by drive letter, trailing backslash or
 * extension. A tap opens a folder, steps back through comp's back stack, or starts a download
 * through DownloadFiles or a SecurityService request, while ServeResult sends a picked file with
 * SendFiles. Progress and results come back through the OnDownloadProgress and
 * OnLanDownloadComplete callbacks and are shown as card toasts. Worker threads lock comp while
 * they read or change its lists and post UI changes through handler, so onActivityCreated must run
 * before any click.
 */
package com.welneren.pro;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.TorveNex.AndroidFileChooser;
import com.TorveNex.MediaPlayerActivity;
import com.welneren.pro.classes.ComputerNavigationClass;
import com.welneren.pro.classes.Interfaces.OnDownloadProgress;
import com.welneren.pro.classes.Interfaces.OnLanDownloadComplete;
import com.welneren.pro.classes.Objects.MusicPlayList;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.github.johnpersano.supertoasts.util.OnDismissWrapper;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.melnykov.fab.FloatingActionButton;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import nl.changer.audiowife.AudioWife;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * Serves as its own list click and long-click listener and as the progress and completion listener
 * passed to each DownloadFiles task, so one instance holds all the toast state for transfers.
 */
public class MainActivity extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        OnDownloadProgress, OnLanDownloadComplete
{
    public ListView lstViewMain;
    public String ActionTitle;
    public TextView txtTitle;
    /**
     * Address of the remote computer, taken in onActivityCreated from the part of the host label
     * after " - ", or else from the defaultIPAddress preference; it is the first argument of every
     * transfer task and service request.
     */
    public String Destination_IP = "";
    /**
     * Created by the first LoadFolderTask and kept for the fragment's life; every thread that
     * walks or changes its lists also locks on it.
     */
    public ComputerNavigationClass comp = null;
    /**
     * Set when a download starts or its first progress arrives, and cleared in
     * LanDownloadComplete; while it is set, a further download request shows a wait toast before
     * its task is started.
     */
    public boolean IsDownloading = false;
    public FloatingActionButton floatingActionButton;
    int uploadedCount = 0;
    private Context context;
    private SearchView sv;
    private SearchManager sm;
    private SharedPreferences sharedPref;
    private MenuItem searchItem;
    //File Download Properties
    private DownloadFiles myDownloadTask;
    /**
     * Index into comp.lstComputerDirs of the folder LoadFolderTask lists next; -1 asks
     * getDirectoryContent for the top level, the same value the back paths pass to reach the drive
     * list.
     */
    private int currentDirIndex = -1;
    /**
     * Read again from the transferServiceOption preference before each file request: true runs a
     * DownloadFiles task, false hands the request to SecurityService.
     */
    private boolean useTransferService = true;
    /**
     * Stays true until the swipe hint has been shown once, on the first multi-selection.
     */
    private boolean selectionHintShown = true;
    //Managing the arrangement of views
    private boolean firstLoad = true;
    /**
     * Holds the inflated layout across view recreation, so onCreateView inflates it only once.
     */
    private View rootView = null;
    //Font of the list rows
    private Typeface typeface;
    //Handler
    private Handler handler;
    //File download progress
    private boolean progressMaxSet = false;
    private boolean isUploading = false;
    /**
     * Progress toast of the running download and the result toast built when it ends; both are
     * null while no download toast is pending.
     */
    private SuperCardToast downloadToast = null, downloadCompleteToast = null;
    /**
     * Text of the running transfer toast, kept so each progress update can add the file counter to
     * it; downloads and uploads share it.
     */
    private String toastMessage = "";
    //File upload progress
    private SuperCardToast uploadToast = null, uploadCompleteToast = null;
    // For multiple selection
    private SuperCardToast selectionToast = null;
    /**
     * Positions marked in multi-select; every new MyListAdapter replaces it with an empty list,
     * and so does clearSelection while a selection toast exists.
     */
    private ArrayList<Integer> selectedPositions;
    /**
     * Playlist returned by the music player through ServeMusicResult and handed back to the player
     * while audio is still playing.
     */
    private MusicPlayList playList;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A view can have only one parent, so a reused layout is detached from its old container
        // before it is returned again.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.activity_main, container, false);
        }
        else
        {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        // Every new view resets the title string to the top level name; the TextView only shows it
        // on the first load in onActivityCreated.
        ActionTitle = "Computer";
        // Needed so onCreateOptionsMenu is called and the search, player and exit items are added.
        setHasOptionsMenu(true);
        // On the first call sharedPref is still null, so this throws; the exception is dropped and
        // onActivityCreated places the button again.
        try
        {
            SetFloatingButtonLocation();
        } catch (Exception ignored)
        {
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created on the main thread, so runnables that GoBack and the ".." branch post from
        // worker threads run on the UI thread.
        handler = new Handler();
        // Loaded once and set on every row by MyListAdapter.
        typeface = Typeface.createFromAsset(getResources().getAssets(), "Roboto-Regular.ttf");
        context = getActivity();
        // Starts empty; MyListAdapter replaces it again whenever a list is shown.
        selectedPositions = new ArrayList<>();
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context); // Gets reference to default shared preference file.
        // Key "4" of the saved state, or else of the arguments DrawerActivity hands on, holds the
        // host label "<name> - <address>", not the bare address.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey(GlobalVars.str_DestinationIP))
            {
                // Fetching IP Address information from the saved state
                Destination_IP = savedInstanceState.getString(GlobalVars.str_DestinationIP);
                // Keeps what follows the first " - ": the label "Desk - hostA" gives "hostA".
                // Without the separator, indexOf returns -1 and substring(2) drops the first two
                // characters.
                Destination_IP = Destination_IP.substring(Destination_IP.indexOf(" - ") + 3);
            }
        }
        //Fall back to the default IP address
        if (Destination_IP.length() == 0)
        {
            // getString throws ClassCastException when the key holds a value that is not a string;
            // the address then stays empty.
            try
            {
                // Used when no label was passed or nothing followed its separator; the
                // preference's own default is the loopback address.
                Destination_IP = sharedPref.getString("defaultIPAddress", "127.0.0.1");
            } catch (Exception e2)
            {
            }
        }
        // The title and list are looked up through the host activity, whose views exist by the
        // time this callback runs.
        txtTitle = (TextView) getActivity().findViewById(R.id.mainactivity_title);
        //Changing font of Activity Title
        Typeface typeFaceMedium = Typeface.createFromAsset(getResources().getAssets(), "Roboto-Medium.ttf");
        txtTitle.setTypeface(typeFaceMedium);
        lstViewMain = (ListView) getActivity().findViewById(R.id.mainactivity_listview);
        lstViewMain.setOnItemClickListener(this);
        lstViewMain.setOnItemLongClickListener(this);
        // Lets the list hold several checked rows; the fragment keeps its own marks in
        // selectedPositions through OnItemSelected.
        lstViewMain.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Only the first creation sets the title and loads the list, so a recreated view does not
        // send comp back to the top level.
        if (firstLoad)
        {
            txtTitle.setText(ActionTitle);
            // currentDirIndex is still -1 here, so the first listing is the drive list.
            loadFolderList();
            firstLoad = false;
        }
        // Placed again here because the call in onCreateView fails before sharedPref and
        // lstViewMain are set.
        SetFloatingButtonLocation();
    }

    /**
     * Wires the button to the file chooser and places it by the floating_button preference: "0" is
     * mini at top left, "1" mini at top right, "2" normal size at bottom right and tied to list
     * scrolling; any other value leaves the layout as it was. Needs sharedPref and lstViewMain to
     * be set.
     */
    public void SetFloatingButtonLocation()
    {
        floatingActionButton = (FloatingActionButton) getActivity().findViewById(R.id.drawer_activity_floating_action);
        floatingActionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent startActivity = new Intent(context, AndroidFileChooser.class);
                // ServeResult reads the chosen path from the result intent's str_FILENAME extra
                // and uploads it.
                startActivityForResult(startActivity, GlobalVars.int_SELECT_FILE);
            }
        });

        if (sharedPref.getString("floating_button", "0").equals("0"))
        {
            floatingActionButton.setType(FloatingActionButton.TYPE_MINI);
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) floatingActionButton.getLayoutParams();
            layout.gravity = Gravity.TOP | Gravity.LEFT;
            floatingActionButton.setLayoutParams(layout);
            // A top-corner button stays fixed, so any scroll listener that attachToListView left
            // under setting "2" is removed.
            lstViewMain.setOnScrollListener(null);
        }
        else if (sharedPref.getString("floating_button", "0").equals("1"))
        {
            floatingActionButton.setType(FloatingActionButton.TYPE_MINI);
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) floatingActionButton.getLayoutParams();
            layout.gravity = Gravity.TOP | Gravity.RIGHT;
            floatingActionButton.setLayoutParams(layout);
            lstViewMain.setOnScrollListener(null);
        }
        else if (sharedPref.getString("floating_button", "0").equals("2"))
        {
            floatingActionButton.setType(FloatingActionButton.TYPE_NORMAL);
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) floatingActionButton.getLayoutParams();
            layout.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            floatingActionButton.setLayoutParams(layout);
            // attachToListView lets the button hide and show again as the list scrolls.
            floatingActionButton.attachToListView(lstViewMain);
        }
    }

    /**
     * The list changes only when the task's onPostExecute runs, not when this returns.
     */
    private void loadFolderList()
    {
        new LoadFolderTask().execute();
    }

    /**
     * Routes a tap by the row's text: a name ending in a backslash opens that folder, ".." goes up
     * one level, and any other name is a file offered for open or save. The text, not the
     * position, is looked up in comp.lstComputerDirs, so taps still resolve after a search has
     * shortened the list.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
    {
        // A tap while rows are marked ends multi-select; dismissing the toast runs clearSelection
        // through its dismiss listener.
        if ((selectedPositions.size() > 0) && ((selectionToast != null) && selectionToast.isShowing()))
        {
            selectionToast.dismiss();
        }
        TextView txtDirNames = (TextView) arg1.findViewById(R.id.txtDirNames);
        // Closes any open search so the next list shows unfiltered; searchItem and sv are set in
        // onCreateOptionsMenu, which must have run first.
        searchItem.collapseActionView();
        sv.clearFocus();
        if (txtDirNames.getText().toString().endsWith("\\")) //New folder is getting open at first level
        {
            // The title is the matched entry itself, and currentDirIndex is the same indexOf
            // result, which LoadFolderTask hands to getDirectoryContent.
            ActionTitle = comp.lstComputerDirs.get(comp.lstComputerDirs.indexOf(txtDirNames.getText().toString()));
            txtTitle.setText(ActionTitle);
            currentDirIndex = comp.lstComputerDirs.indexOf(txtDirNames.getText().toString());
            //We do not want "-1" to be added to lstBackDirs
            // comp is locked while a ".." or Back, run off this thread, pops the back stack.
            synchronized (comp)
            {
                // Because the top level is never pushed, ".." from a first-level folder finds an
                // empty stack and takes the branch that rebuilds the drive list.
                if (!comp.CurrentAddress.equals("-1"))
                {
                    comp.lstBackDirs.add(comp.CurrentAddress);
                }
            }
            // The push comes before the load, so ".." or Back later returns to the folder being
            // left.
            loadFolderList();
        }
        else if (txtDirNames.getText().toString().equals(".."))
        {
            // Keeps getDirectoryContent off the main thread; list and title changes wait for
            // handler.post.
            new Thread(new Runnable()
            {
                public void run()
                {
                    // comp is locked meanwhile, so a second tap or back press waits and goes back
                    // one more level.
                    synchronized (comp)
                    {
                        if (comp.lstBackDirs.size() > 0) // Add condition to stop loading search result - as then lstBackDirs is empty - will throw IndexOutOfBoundException
                        {
                            // Reads the top of the back stack and lists it; the entry is popped
                            // only after the listing succeeds.
                            comp.CurrentAddress = comp.lstBackDirs.get(comp.lstBackDirs.size() - 1);
                            comp.getDirectoryContent(comp.CurrentAddress);
                            // Longer paths show their last segment plus a backslash:
                            // "C:\Users\Docs" gives "Docs\". A drive root such as "C:\" has three
                            // characters and is shown whole.
                            if (comp.CurrentAddress.length() > 3)
                            {
                                ActionTitle = comp.CurrentAddress.substring(comp.CurrentAddress.lastIndexOf("\\") + 1) + "\\";
                            }
                            else
                            {
                                ActionTitle = comp.CurrentAddress;
                            }
                            comp.lstBackDirs.remove(comp.lstBackDirs.size() - 1);
                        }
                        else
                        {
                            // An empty stack means the parent is the top level, so the flag, the
                            // "-1" marker and getDirectoryContent(-1) return comp to the drive
                            // list.
                            comp.flag = GlobalVars.FLAG_MYCOMPUTER;
                            comp.CurrentAddress = "-1";
                            comp.getDirectoryContent(-1);
                            ActionTitle = "Computer";
                        }
                    }
                    // refreshList reads comp.lstComputerDirs after the lock is released; unlike
                    // LoadFolderTask and GoBack, this path keeps the ".." row in the lists.
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            refreshList();
                            txtTitle.setText(ActionTitle);
                        }
                    });
                }
            }).start();
        }
        else
        {
            // Read at each tap so a changed preference applies to the next file.
            useTransferService = sharedPref.getBoolean("transferServiceOption", true);
            // Index into the unfiltered lists; lstComputerFullPath runs parallel to
            // lstComputerDirs, so the same index gives the file's full remote path.
            final int fileIndex = comp.lstComputerDirs.indexOf(txtDirNames.getText().toString());
            //Download File
            myDownloadTask = new DownloadFiles(MainActivity.this, MainActivity.this, context);
            // The confirm button is the open choice and the cancel button the save choice.
            CustomDialog dialog = new CustomDialog(context,
                    getResources().getString(R.string.app_name),
                    getResources().getString(R.string.str_file_click),
                    getResources().getString(R.string.str_file_open),
                    getResources().getString(R.string.str_file_save));
            dialog.setClickListener(new CustomDialog.ClickListener()
            {
                @Override
                public void onConfirmClick()
                {
                    if (useTransferService)
                    {
                        // A download already running only adds the wait toast; the new task is
                        // still started below.
                        if (IsDownloading)
                        {
                            SuperCardToast toast = new SuperCardToast(getActivity(),
                                    SuperToast.Type.STANDARD);
                            toast.setDuration(SuperToast.Duration.LONG);
                            toast.setText(getResources().getString(R.string.str_wait_for_lan_download)
                                    + " "
                                    + getResources().getString(R.string.str_before_starting_new));
                            toast.show();
                        }
                        IsDownloading = true;
                        // Task arguments: the remote address, a fixed local folder under external
                        // storage, and the remote full path.
                        myDownloadTask.execute(Destination_IP,
                                Environment.getExternalStorageDirectory() + File.separator + "Droid Manager Pro",
                                comp.lstComputerFullPath.get(fileIndex));
                    }
                    else
                    {
                        // Without the transfer service the request goes to SecurityService with
                        // the open flag; the save button differs only in int_SAVE.
                        Intent intentViewFile = new Intent(context, SecurityService.class);
                        Bundle b = new Bundle();
                        b.putString(GlobalVars.str_DESTINATION_IP, Destination_IP);
                        b.putInt(GlobalVars.str_OPENSAVEFLAG, GlobalVars.int_OPEN);
                        b.putString(GlobalVars.str_FILENAME, comp.lstComputerDirs.get(fileIndex));
                        b.putString(GlobalVars.str_REQUESTED_FILE, comp.lstComputerFullPath.get(fileIndex));
                        intentViewFile.putExtras(b);
                        context.startService(intentViewFile);
                    }
                }

                @Override
                public void onCancelClick()
                {
                    if (useTransferService)
                    {
                        if (IsDownloading)
                        {
                            SuperCardToast toast = new SuperCardToast(getActivity(),
                                    SuperToast.Type.STANDARD);
                            toast.setDuration(SuperToast.Duration.LONG);
                            toast.setText(getResources().getString(R.string.str_wait_for_lan_download)
                                    + " "
                                    + getResources().getString(R.string.str_before_starting_new));
                            toast.show();
                        }
                        // With the transfer service, save runs the same download as open;
                        // IsDownloading is then set by the first ProgressUpdated call.
                        myDownloadTask.execute(Destination_IP,
                                Environment.getExternalStorageDirectory() + File.separator + "Droid Manager Pro",
                                comp.lstComputerFullPath.get(fileIndex));
                    }
                    else
                    {
                        Intent intentSaveFile = new Intent(context, SecurityService.class);
                        Bundle b = new Bundle();
                        b.putString(GlobalVars.str_DESTINATION_IP, Destination_IP);
                        b.putInt(GlobalVars.str_OPENSAVEFLAG, GlobalVars.int_SAVE);
                        b.putString(GlobalVars.str_FILENAME, comp.lstComputerDirs.get(fileIndex));
                        b.putString(GlobalVars.str_REQUESTED_FILE, comp.lstComputerFullPath.get(fileIndex));
                        intentSaveFile.putExtras(b);
                        context.startService(intentSaveFile);
                    }
                }

            });
            dialog.show();
        }
    }

    /**
     * Offers the same open or save choice through SendOrView, but by list position arg2 instead of
     * by row text; returning true consumes the press so no click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3)
    {
        CustomDialog dialog = new CustomDialog(context,
                getResources().getString(R.string.app_name),
                getResources().getString(R.string.str_file_click),
                getResources().getString(R.string.str_file_open),
                getResources().getString(R.string.str_file_save));
        dialog.setClickListener(new CustomDialog.ClickListener()
        {
            @Override
            public void onConfirmClick()
            {
                SendOrView(arg2, true);
            }

            @Override
            public void onCancelClick()
            {
                SendOrView(arg2, false);
            }
        });
        dialog.show();
        return true;
    }

    /**
     * Back-button handling: pops one level as the ".." row does, returns to the drive list from a
     * first-level folder, or at the top level asks whether to exit.
     */
    public void GoBack()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                // Same back-stack pop as the ".." row, but the ".." entry returned by
                // getDirectoryContent is also dropped from both parallel lists.
                // comp is locked meanwhile, so a second back press waits and goes back one more
                // level.
                synchronized (comp)
                {
                    if ((comp.lstBackDirs != null) && (comp.lstBackDirs.size() > 0)) // Add condition to stop loading search result - as then lstBackDirs is empty - will throw IndexOutOfBoundException
                    {
                        comp.CurrentAddress = comp.lstBackDirs.get(comp.lstBackDirs.size() - 1);
                        comp.getDirectoryContent(comp.CurrentAddress);
                        if (comp.CurrentAddress.length() > 3)
                        {
                            ActionTitle = comp.CurrentAddress.substring(comp.CurrentAddress.lastIndexOf("\\") + 1) + "\\";
                        }
                        else
                        {
                            ActionTitle = comp.CurrentAddress;
                        }
                        comp.lstBackDirs.remove(comp.lstBackDirs.size() - 1);
                        // List.remove(Object) drops only the first matching ".." in each of the
                        // two lists.
                        comp.lstComputerDirs.remove("..");
                        comp.lstComputerFullPath.remove("..");

                    }
                    else
                    {
                        if (comp.CurrentAddress.equals("-1")) // when the user is on My Computer level & the lstBackDirs is empty, we will exit the application
                        {
                            // The exit dialog must be built on the UI thread, so it is posted; the
                            // list refresh below is still posted as well.
                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    CustomDialog exitDialog = new CustomDialog(context,
                                            getResources().getString(R.string.app_name),
                                            getResources().getString(R.string.str_exit_confirmation),
                                            getResources().getString(R.string.str_yes),
                                            getString(R.string.str_no));
                                    exitDialog.setClickListener(new CustomDialog.ClickListener()
                                    {
                                        @Override
                                        public void onConfirmClick()
                                        {
                                            //Killing the process
                                            android.os.Process.killProcess(android.os.Process.myPid());
                                        }

                                        @Override
                                        public void onCancelClick()
                                        {
                                        }

                                    });
                                    exitDialog.show();
                                }
                            });

                        }
                        else
                        {
                            // Stack empty but not at the top, such as inside a first-level folder:
                            // return to the drive list.
                            comp.flag = GlobalVars.FLAG_MYCOMPUTER;
                            comp.CurrentAddress = "-1";
                            comp.getDirectoryContent(-1);
                            ActionTitle = "Computer";
                        }
                    }
                }
                // Posted in every case once the lock is released; at the top level it redraws the
                // unchanged list.
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        refreshList();
                        txtTitle.setText(ActionTitle);
                    }
                });
            }
        }).start();
    }

    /**
     * Starts the open action (ViewFile true) or the save action for the entry at position arg2 of
     * comp's lists, as a DownloadFiles task or a SecurityService request. Any exception, such as a
     * position past the end of the lists, is printed and the action is dropped.
     */
    public void SendOrView(int arg2, boolean ViewFile)
    {
        try
        {
            useTransferService = sharedPref.getBoolean("transferServiceOption", true);
            myDownloadTask = new DownloadFiles(MainActivity.this, MainActivity.this, context);
            if (ViewFile)
            {
                if (useTransferService)
                {
                    if (IsDownloading)
                    {
                        SuperCardToast toast = new SuperCardToast(getActivity(), SuperToast.Type.STANDARD);
                        toast.setDuration(SuperToast.Duration.LONG);
                        toast.setText(getResources().getString(R.string.str_wait_for_lan_download) + " " + getResources().getString(R.string.str_before_starting_new));
                        toast.show();
                    }
                    // With the transfer service, open and save both run the same download; only
                    // the SecurityService path passes a different flag.
                    myDownloadTask.execute(Destination_IP, Environment.getExternalStorageDirectory() + File.separator + "Droid Manager Pro", comp.lstComputerFullPath.get(arg2));
                }
                else
                {
                    Intent intentViewFile = new Intent(context, SecurityService.class);
                    Bundle b = new Bundle();
                    b.putString(GlobalVars.str_DESTINATION_IP, Destination_IP);
                    b.putInt(GlobalVars.str_OPENSAVEFLAG, GlobalVars.int_OPEN);
                    b.putString(GlobalVars.str_FILENAME, comp.lstComputerDirs.get(arg2));
                    b.putString(GlobalVars.str_REQUESTED_FILE, comp.lstComputerFullPath.get(arg2));
                    intentViewFile.putExtras(b);
                    context.startService(intentViewFile);
                }
            }
            else
            {
                if (useTransferService)
                {
                    if (IsDownloading)
                    {
                        SuperCardToast toast = new SuperCardToast(getActivity(), SuperToast.Type.STANDARD);
                        toast.setDuration(SuperToast.Duration.LONG);
                        toast.setText(getResources().getString(R.string.str_wait_for_lan_download) + " " + getResources().getString(R.string.str_before_starting_new));
                        toast.show();
                    }
                    myDownloadTask.execute(Destination_IP, Environment.getExternalStorageDirectory() + File.separator + "Droid Manager Pro", comp.lstComputerFullPath.get(arg2));
                }
                else
                {
                    Intent intentSaveFile = new Intent(context, SecurityService.class);
                    Bundle b = new Bundle();
                    b.putString(GlobalVars.str_DESTINATION_IP, Destination_IP);
                    b.putInt(GlobalVars.str_OPENSAVEFLAG, GlobalVars.int_SAVE);
                    b.putString(GlobalVars.str_FILENAME, comp.lstComputerDirs.get(arg2));
                    b.putString(GlobalVars.str_REQUESTED_FILE, comp.lstComputerFullPath.get(arg2));
                    intentSaveFile.putExtras(b);
                    context.startService(intentSaveFile);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Receives download progress with value[0] as the current amount and value[1] as the maximum.
     * The first call builds the progress toast and marks a download running; the maximum is set
     * only once per transfer, since LanDownloadComplete clears progressMaxSet.
     */
    @Override
    public void ProgressUpdated(Integer... value)
    {
        if (downloadToast == null)
        {
            this.IsDownloading = true;
            downloadToast = new SuperCardToast(getActivity(), SuperToast.Type.PROGRESS_HORIZONTAL);
            downloadToast.setIndeterminate(true);
            if (!isUploading)
            {
                // Names the file of myDownloadTask, the task most recently created.
                toastMessage = getResources().getString(R.string.str_warning) + ": " + myDownloadTask.FileToDownload;
                downloadToast.setText(toastMessage);
            }
            else
            {
                downloadToast.setText(getResources().getString(R.string.str_uploading));
            }
            downloadToast.show();
        }
        // Updates (0, 5000, ...) then (2500, 5000, ...) set the maximum to 5000 once and move the
        // bar to half.
        if (!progressMaxSet)
        {
            System.out.println("Progress Max is: " + value[1]);
            downloadToast.setMaxProgress(value[1]);
            progressMaxSet = true;
            // Clearing it makes LanDownloadComplete build a fresh result toast for this transfer.
            downloadCompleteToast = null;
        }
        downloadToast.setProgress(value[0]);
        // With several files the text adds a counter such as "3 / 5": value[2] is the file number
        // and value[3] the number of files (FilesCount is one more).
        if (myDownloadTask.FilesCount == 1)
        {
            downloadToast.setText(toastMessage);
        }
        else
        {
            downloadToast.setText(toastMessage + "\n" + getString(R.string.str_file_count) + " " + value[2] + " / " + value[3]);
        }
    }

    /**
     * Closes the progress toast, clears progressMaxSet for the next transfer, and shows a result:
     * failure text when FileAddress is empty, otherwise a toast with a button that opens the saved
     * file.
     */
    @Override
    public void LanDownloadComplete(final String FileAddress)
    {
        if (downloadToast != null)
        {
            downloadToast.dismiss();
            progressMaxSet = false;
            downloadToast = null;
        }
        // downloadCompleteToast is reset to null once it is shown, so every finished transfer,
        // a failed one too, builds a toast of its own.
        if (downloadCompleteToast == null)
        {
            // DownloadFiles hands on "" when the download failed, so there is nothing to open.
            if (!isUploading && FileAddress.length() == 0)
            {
                downloadCompleteToast = new SuperCardToast(getActivity(), SuperToast.Type.STANDARD);
                downloadCompleteToast.setText(getResources().getString(R.string.str_download_failed));
            }
            else if (!isUploading)
            {
                downloadCompleteToast = new SuperCardToast(getActivity(), SuperToast.Type.BUTTON);
                downloadCompleteToast.setButtonIcon(SuperToast.Icon.Dark.INFO);
                downloadCompleteToast.setText(getResources().getString(R.string.str_download_complete));
                downloadCompleteToast.setButtonText(getResources().getString(R.string.str_open));
                OnClickWrapper onClickWrapper = new OnClickWrapper("supercardtoast", new SuperToast.OnClickListener()
                {
                    @Override
                    public void onClick(View view, Parcelable token)
                    {
                        try
                        {
                            Intent DownloadComplete = new Intent();
                            DownloadComplete.setAction(android.content.Intent.ACTION_VIEW);
                            File DownloadedFile = new File(FileAddress);
                            // Set File type
                            MimeTypeMap map = MimeTypeMap.getSingleton();
                            // The type comes from the text after the last dot, lower-cased, so
                            // "Report.PDF" looks up "pdf"; a name with no dot looks up the whole
                            // name, which usually yields null and an intent with no type.
                            String type = map.getMimeTypeFromExtension(
                                    DownloadedFile.getName().substring(DownloadedFile.getName().lastIndexOf(".") + 1).toLowerCase()
                            );
                            // Open File
                            DownloadComplete.setDataAndType(Uri.fromFile(DownloadedFile), type);
                            // A failure to start a viewer, such as no app for the type, lands in
                            // the error dialog below.
                            startActivityForResult(DownloadComplete, 0);
                        } catch (Exception e2)
                        {
                            e2.printStackTrace();
                            CustomDialog dialog = new CustomDialog(context,
                                    getResources().getString(R.string.app_name),
                                    getResources().getString(R.string.str_error_open),
                                    getResources().getString(R.string.str_OK));
                            dialog.show();
                        }
                    }
                });
                downloadCompleteToast.setOnClickWrapper(onClickWrapper);
            }
            else
            {
                downloadCompleteToast = new SuperCardToast(getActivity(), SuperToast.Type.STANDARD);
                downloadCompleteToast.setText(getResources().getString(R.string.str_upload_complete));
                isUploading = false;
            }
            downloadCompleteToast.setDuration(SuperToast.Duration.LONG);
        }
        // If show() throws, the card container is emptied and the toast shown again; if that also
        // fails, a plain Toast is used.
        try
        {
            downloadCompleteToast.show();
        } catch (Exception e)
        {
            try
            {
                ((LinearLayout) getActivity().findViewById(R.id.card_container)).removeAllViews();
                downloadCompleteToast.show();
            }
            catch (Exception exception)
            {
                Toast.makeText(context, getActivity().getString(R.string.str_upload_complete), Toast.LENGTH_LONG).show();
            }
        }
        // Resetting all three leaves the next transfer to start with a new progress toast and
        // IsDownloading false.
        downloadCompleteToast = null;
        this.IsDownloading = false;
        this.isUploading = false;
    }

    /**
     * Shows the full, unfiltered comp.lstComputerDirs again after a search; the new adapter also
     * clears selectedPositions.
     */
    public void CancelSearch()
    {
        MyListAdapter adapter = new MyListAdapter(context, comp.lstComputerDirs);
        AlphaInAnimationAdapter animAdapter = new AlphaInAnimationAdapter(adapter);
        animAdapter.setAbsListView(lstViewMain);
        lstViewMain.setAdapter(animAdapter);
    }

    /**
     * Filters the current names by case-insensitive substring, so "doc" matches "MyDocs\"; an
     * empty query matches every name. comp's lists are left as they are, which is why clicks look
     * rows up by their text.
     */
    public void StartSearch(String SearchQuery)
    {
        ArrayList<String> lstSearchResults = new ArrayList<>();
        for (String str : comp.lstComputerDirs)
        {
            if (str.toLowerCase().contains(SearchQuery.toLowerCase()))
            {
                lstSearchResults.add(str);
            }
        }
        MyListAdapter adapter = new MyListAdapter(context, lstSearchResults);
        AlphaInAnimationAdapter animAdapter = new AlphaInAnimationAdapter(adapter);
        // Same 750 ms fade as LoadFolderTask; refreshList and CancelSearch keep the adapter's
        // default.
        animAdapter.setAnimationDurationMillis(750);
        animAdapter.setAbsListView(lstViewMain);
        lstViewMain.setAdapter(animAdapter);
    }

    /**
     * Toggles the mark on position arg2 and recolors the row through arg1's parent LinearLayout.
     * The selection toast is created with the first mark, shows the count while marks remain, and
     * is dismissed and dropped when the last one is removed.
     */
    public void OnItemSelected(int arg2, View arg1)
    {
        if (selectedPositions.contains(arg2))
        {
            ((LinearLayout)arg1.getParent()).setBackgroundColor(Color.TRANSPARENT);
            // remove(int) on an ArrayList<Integer> removes by index, so the index of the value is
            // looked up first.
            selectedPositions.remove(selectedPositions.indexOf(arg2));
        }
        else
        {
            ((LinearLayout)arg1.getParent()).setBackgroundColor(getResources().getColor(R.color.list_selected));
            selectedPositions.add(arg2);
        }

        if (selectionToast == null)
        {
            selectionToast = new SuperCardToast(getActivity(), SuperToast.Type.BUTTON);
            selectionToast.setIndeterminate(true);
            selectionToast.setButtonText(getString(R.string.str_download_all));
            selectionToast.setButtonIcon(android.R.drawable.stat_sys_download);
            selectionToast.setSwipeToDismiss(true);
            selectionToast.setOnClickWrapper(
                    new OnClickWrapper("download", new SuperToast.OnClickListener()
                    {
                        @Override
                        public void onClick(View view, Parcelable parcelable)
                        {
                            // One task per marked position; each position becomes the row's text
                            // through getItemAtPosition and then a full path through comp's lists,
                            // so it also works on a filtered list. All these tasks report to the
                            // same progress toasts.
                            for (int currentPosition : selectedPositions)
                            {
                                myDownloadTask = new DownloadFiles(MainActivity.this, MainActivity.this, context);
                                myDownloadTask.execute(Destination_IP, Environment.getExternalStorageDirectory() + File.separator + "Droid Manager Pro", comp.lstComputerFullPath.get(comp.lstComputerDirs.indexOf(lstViewMain.getItemAtPosition(currentPosition))));
                            }
                        }
                    })
            );

            // Swiping the toast away dismisses it, and the listener then clears the marks.
            selectionToast.setOnDismissWrapper(new OnDismissWrapper("dismiss", new SuperToast.OnDismissListener()
            {
                @Override
                public void onDismiss(View view)
                {
                    clearSelection();
                }
            }));

            selectionToast.show();

            if (selectionHintShown)
            {
                SuperCardToast toast = new SuperCardToast(getActivity(), SuperToast.Type.STANDARD);
                toast.setText("Swipe toast above to clear selection");
                toast.show();
                selectionHintShown = false;
            }
        }
        // Unmarking the last row dismisses the toast, whose dismiss listener also runs
        // clearSelection.
        if (selectedPositions.size() == 0)
        {
            selectionToast.dismiss();
            selectionToast = null;
        }
        else
        {
            selectionToast.setText(getString(R.string.str_items_selected) + " " + selectedPositions.size());
        }
    }

    /**
     * Clears the marked rows' backgrounds by child index; getChildAt returns null for an index
     * with no visible child, and the exception that follows is ignored.
     */
    private void clearSelection()
    {
        for (int i : selectedPositions)
        {
            try
            {
                lstViewMain.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
            } catch (Exception ignored)
            {
            }
        }
        // The list is replaced only while the toast exists, so the next OnItemSelected starts a
        // new toast and count.
        if (selectionToast != null)
        {
            selectedPositions = new ArrayList<>();
            selectionToast = null;
        }
    }

    /**
     * Adds the search, player and exit items and attaches their listeners; sv and searchItem are
     * set here and used later by onItemClick.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.main, menu);
        // Kept for onItemClick, which collapses it on every tap.
        searchItem = menu.findItem(R.id.main_action_search);
        //Exit application
        MenuItem stopServiceItem = menu.findItem(R.id.menu_exit);
        //Open Current Playing Audio
        MenuItem currentPlaylistItem = menu.findItem(R.id.action_start_music_player);
        currentPlaylistItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                Intent PlayListIntent = new Intent(context, MediaPlayerActivity.class);
                PlayListIntent.putExtra(GlobalVars.str_DESTINATION_IP, Destination_IP);
                // The playlist is sent only while AudioWife reports playback; ServeMusicResult
                // reads a returned playlist under the same key.
                if (AudioWife.getInstance().isPlaying())
                {
                    PlayListIntent.putExtra(GlobalVars.str_CURRENT_PLAYLIST, playList);
                }
                startActivityForResult(PlayListIntent, GlobalVars.int_CURRENT_PLAYLIST);
                return false;
            }
        });
        stopServiceItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                //Killing the process
                android.os.Process.killProcess(android.os.Process.myPid());
                return false;
            }
        });
        //Initiating search
        try
        {
            // The query listener is attached only once the search icon is pressed; from then on
            // each change to the text filters the list through StartSearch.
            sv = (SearchView) searchItem.getActionView();
            sm = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
            sv.setQueryHint(Html.fromHtml("<font color = #fafafa><i>" + getResources().getText(R.string.str_search) + "</i></font>"));
            sv.setOnSearchClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    sv.setSearchableInfo(sm.getSearchableInfo(getActivity().getComponentName()));
                    sv.setOnQueryTextListener(new SearchView.OnQueryTextListener()
                    {
                        public boolean onQueryTextSubmit(String query)
                        {
                            StartSearch(query);
                            return false;
                        }

                        public boolean onQueryTextChange(String newText)
                        {
                            // Returning true marks the change as handled; submit returns false, so
                            // the SearchView still runs its default submit action.
                            StartSearch(newText);
                            return true;
                        }
                    });
                }
            });
        } catch (Exception e)
        {
        }
        // Starts the search field collapsed to its icon.
        sv.setIconifiedByDefault(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Stores the playlist returned by the player so the next opening of the player can pass it
     * back.
     */
    public void ServeMusicResult(Intent data)
    {
        playList = (MusicPlayList) data.getSerializableExtra(GlobalVars.str_CURRENT_PLAYLIST);
    }

    /**
     * Uploads the chosen file into the folder now on screen, with its own progress and result
     * toasts. It shares progressMaxSet, toastMessage and IsDownloading with the download
     * callbacks.
     */
    public void ServeResult(Intent data)
    {
        // The task is executed with the address, this local path and comp.CurrentAddress; a
        // missing extra gives null, and new File(null) throws.
        String path = data.getStringExtra(GlobalVars.str_FILENAME);
        final File uploadFile = new File(path);
        (new SendFiles(new OnDownloadProgress()
        {
            @Override
            public void ProgressUpdated(Integer... value)
            {
                if (uploadToast == null)
                {
                    IsDownloading = true;
                    uploadToast = new SuperCardToast(getActivity(), SuperToast.Type.PROGRESS_HORIZONTAL);
                    uploadToast.setIndeterminate(true);
                    if (!isUploading)
                    {
                        toastMessage = getResources().getString(R.string.str_uploading) + ": " + uploadFile.getName();
                        uploadToast.setText(toastMessage);
                    }
                    else
                    {
                        uploadToast.setText(getResources().getString(R.string.str_uploading));
                    }
                    uploadToast.show();
                }
                //Set Max Progress
                if (!progressMaxSet)
                {
                    // Upload progress arrives in a different order from downloads: value[0] is the
                    // maximum, value[1] the current amount, value[2] the number of files and
                    // value[3] the file's number.
                    uploadToast.setMaxProgress(value[0]);
                    // Clearing it makes the completion callback build a fresh result toast.
                    progressMaxSet = true;
                    uploadCompleteToast = null;
                }
                //Set current progress
                uploadToast.setProgress(value[1]);
                //Set text
                if (value[2] == 1)
                {
                    // One file shows only its name; with value[2] = 3 and value[3] = 2 the text
                    // adds "2 / 3".
                    uploadToast.setText(toastMessage);
                }
                else
                {
                    uploadToast.setText(toastMessage + "\n" + getString(R.string.str_file_count) + " " + value[3] + " / " + value[2]);
                }
            }
        }, new OnLanDownloadComplete()
        {
            @Override
            public void LanDownloadComplete(String FileAddress)
            {
                if (uploadToast != null)
                {
                    uploadToast.dismiss();
                    progressMaxSet = false;
                    uploadToast = null;
                }
                // uploadCompleteToast is set back to null after it is shown, so each finished
                // upload builds a new toast.
                if (uploadCompleteToast == null)
                {
                    if (!isUploading)
                    {
                        uploadCompleteToast = new SuperCardToast(getActivity(), SuperToast.Type.STANDARD);
                        uploadCompleteToast.setText(getResources().getString(R.string.str_upload_complete));
                    }
                    else
                    {
                        uploadCompleteToast = new SuperCardToast(getActivity(), SuperToast.Type.STANDARD);
                        uploadCompleteToast.setText(getResources().getString(R.string.str_upload_complete));
                        isUploading = false;
                    }
                    uploadCompleteToast.setDuration(SuperToast.Duration.LONG);
                }
                uploadCompleteToast.show();
                uploadCompleteToast = null;
                IsDownloading = false;
                isUploading = false;
            }
        }, context)).execute(Destination_IP, path, comp.CurrentAddress);
    }

    /**
     * Shows comp.lstComputerDirs as it stands, unfiltered; it touches views, so the back paths
     * post it to the UI thread.
     */
    private void refreshList()
    {
        MyListAdapter adapter = new MyListAdapter(context, comp.lstComputerDirs);
        AlphaInAnimationAdapter animAdapter = new AlphaInAnimationAdapter(adapter);
        animAdapter.setAbsListView(lstViewMain);
        lstViewMain.setAdapter(animAdapter);
    }

    //AsyncTask to load folder list
    private class LoadFolderTask extends AsyncTask<String, Integer, String>
    {
        /**
         * Written in doInBackground and read in onPostExecute on the main thread.
         */
        ArrayList<String> folderItems;

        @Override
        protected void onPreExecute()
        {
            //Nothing to show here.
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                // comp is created on the first load from Destination_IP as set in
                // onActivityCreated; later click handlers lock on it and expect it to exist.
                if (comp == null)
                {
                    comp = new ComputerNavigationClass(Destination_IP);
                }
                synchronized (comp)
                {
                    // Lists the folder at currentDirIndex, -1 being the top level, and drops ".."
                    // from the result and from both of comp's lists, so a folder opened by a tap
                    // shows no ".." row.
                    folderItems = comp.getDirectoryContent(currentDirIndex);
                    folderItems.remove("..");
                    comp.lstComputerFullPath.remove("..");
                    comp.lstComputerDirs.remove("..");
                }
            } catch (Exception e)
            {
                // On any failure the list becomes empty, and onPostExecute shows the empty-folder
                // toast.
                folderItems = new ArrayList<>();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s)
        {
            try
            {
                MyListAdapter myListAdapter = new MyListAdapter(context, folderItems);
                // An empty result still replaces the adapter, so the previous folder's rows
                // disappear.
                if (folderItems.size() == 0)
                {
                    SuperToast toast = new SuperToast(context);
                    toast.setDuration(SuperToast.Duration.LONG);
                    toast.setText(getString(R.string.str_empty_folder));
                    toast.setIcon(SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
                    toast.show();
                }
                AlphaInAnimationAdapter animAdapter = new AlphaInAnimationAdapter(myListAdapter);
                animAdapter.setAbsListView(lstViewMain);
                animAdapter.setAnimationDurationMillis(750);
                lstViewMain.setAdapter(animAdapter);
            } catch (Exception e)
            {
                Log.e("POST_EXECUTE_MYLOAD", e.toString());
            }
        }


    }

    //Single row TextView + ImageView
    public class MyListAdapter extends ArrayAdapter<String>
    {
        private Context context;

        /**
         * Each new adapter clears selectedPositions, so every refresh, search or folder change
         * also drops any marks.
         */
        public MyListAdapter(Context cxt, ArrayList<String> list)
        {
            super(list);
            context = cxt;
            selectedPositions = new ArrayList<>();
        }

        /**
         * Return the view of an ImageView and TextView when called
         */
        @Override
        public View getView(int position, View convertView, final ViewGroup parent)
        {
            // Rows are recycled: a layout is inflated only when none is passed in, and every
            // property below is set again because a reused row keeps the previous item's icon, tag
            // and color.
            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.row_folders, parent, false);
            }
            // Marks are applied again from selectedPositions because a recycled row keeps its old
            // color.
            if (selectedPositions.contains(position))
            {
                convertView.setBackgroundColor(getResources().getColor(R.color.list_selected));
            }
            else
            {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
            final ImageView imgIcon = (ImageView) convertView.findViewById(R.id.row_Icon);
            imgIcon.setTag(position);
            ImageView imgMoreMenu = (ImageView) convertView.findViewById(R.id.row_Icon_right);
            // The overflow icon is loaded only while tabsForComputer is off; otherwise the row
            // keeps whatever image it already holds.
            if (!sharedPref.getBoolean("tabsForComputer", false))
            {
                Picasso.with(context).load(R.drawable.ic_overflow_icon).into(imgMoreMenu);
            }

            TextView txt = (TextView) convertView.findViewById(R.id.txtDirNames);
            txt.setTypeface(typeface);
            imgIcon.setTag(position);
            // Icons are picked in order: a second character ':' means a drive such as "D:\", a
            // trailing backslash means a folder, then extension tests on the lower-cased name;
            // anything left is ".." or a plain file. The length check keeps charAt(1) from
            // throwing on one-character names.
            String objectName = getItem(position);
            //Hard disk
            if (objectName.length() > 1 && objectName.charAt(1) == ':')
            {
                Picasso.with(context).load(R.drawable.ic_harddisk).into(imgIcon);
            }
            //Folder
            else if (objectName.endsWith("\\"))
            {
                Picasso.with(context).load(R.drawable.ic_folder).into(imgIcon);
            }
            //zip files
            else if (objectName.toLowerCase().endsWith(".rar")
                    || objectName.toLowerCase().endsWith(".zip")
                    || objectName.toLowerCase().endsWith(".7zip")
                    || objectName.toLowerCase().endsWith(".tgz")
                    || objectName.toLowerCase().endsWith(".tar"))
            {
                Picasso.with(context).load(R.drawable.ic_zip).into(imgIcon);
            }
            //Music files
            else if (objectName.toLowerCase().endsWith(".mp3")
                    || objectName.toLowerCase().endsWith(".wma")
                    || objectName.toLowerCase().endsWith(".ogg")
                    || objectName.toLowerCase().endsWith(".wav"))
            {
                Picasso.with(context).load(R.drawable.ic_musicfile).into(imgIcon);
            }
            //Video Files
            else if (objectName.toLowerCase().endsWith(".avi")
                    || objectName.toLowerCase().endsWith(".mov")
                    || objectName.toLowerCase().endsWith(".mpeg")
                    || objectName.toLowerCase().endsWith(".mp4"))
            {
                Picasso.with(context).load(R.drawable.ic_video).into(imgIcon);
            }
            //Image Files
            else if (objectName.toLowerCase().endsWith(".png")
                    || objectName.toLowerCase().endsWith(".jpg")
                    || objectName.toLowerCase().endsWith(".gif"))
            {
                Picasso.with(context).load(R.drawable.ic_images).into(imgIcon);
            }
            else if (objectName.toLowerCase().endsWith(".txt"))
            {
                Picasso.with(context).load(R.drawable.ic_textfiles).into(imgIcon);
            }
            else if (objectName.toLowerCase().endsWith(".html"))
            {
                Picasso.with(context).load(R.drawable.ic_harddisk).into(imgIcon);
            }
            else if (objectName.toLowerCase().endsWith(".xml"))
            {
                Picasso.with(context).load(R.drawable.ic_xml).into(imgIcon);
            }
            else if (objectName.toLowerCase().endsWith(".rc"))
            {
                Picasso.with(context).load(R.drawable.ic_rc).into(imgIcon);
            }
            else if (objectName.toLowerCase().endsWith(".sh"))
            {
                Picasso.with(context).load(R.drawable.ic_shellscripts).into(imgIcon);
            }
            else if (objectName.toLowerCase().endsWith(".prop"))
            {
                Picasso.with(context).load(R.drawable.ic_prop).into(imgIcon);
            }
            else if (objectName.toLowerCase().endsWith(".doc")
                    || objectName.toLowerCase().endsWith(".docx"))
            {
                Picasso.with(context).load(R.drawable.ic_word).into(imgIcon);
            }
            else if (objectName.toLowerCase().endsWith(".pdf"))
            {
                Picasso.with(context).load(R.drawable.ic_pdf).into(imgIcon);
            }

            //Unknown
            else
            {
                //Get back
                if (objectName.equals(".."))
                {

                    Picasso.with(context).load(R.drawable.ic_icon_back).into(imgIcon);
                    // The ".." row gets no overflow icon.
                    imgMoreMenu.setImageDrawable(null);
                }
                else
                {
                    Picasso.with(context).load(R.drawable.ic_file).into(imgIcon);
                }
            }
            txt.setText(objectName);
            return convertView;
        }
    }
}
