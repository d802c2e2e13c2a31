/*
 * Lets the user browse a remote SMB share described by the LanClient passed in the starting
 * intent. GetLanFolder fetches each folder listing off the UI thread and shows it through an
 * animated adapter. Tapping a directory or pressing back changes the client's current address and
 * reloads, with folderHistory acting as a stack of parent addresses. Row popups download or stream
 * a file through the local Streamer, and the floating button creates files or folders or starts an
 * upload. The transfer tasks report back through ProgressUpdated and LanDownloadComplete, which
 * share the toast fields and the downloading and uploading flags.
 */
package com.welneren.pro;

import Classes.Config;
import Classes.ConfigKrzysiek;
import Classes.JCIFSLan;
import Classes.Streamer;

import adapters.LanFilesAdapter;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.TorveNex.AddRemoteConnection;
import com.TorveNex.AndroidFileChooser;
import com.TorveNex.CreateNewDialog;
import com.welneren.pro.classes.Interfaces.OnDownloadProgress;
import com.welneren.pro.classes.Interfaces.OnLanDownloadComplete;
import com.welneren.pro.classes.Objects.LanClient;
import com.welneren.pro.classes.Objects.LanFiles;
import com.welneren.pro.classes.Utils;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.melnykov.fab.FloatingActionButton;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;

import uk.me.lewisdeane.ldialogs.CustomDialog;
import uk.me.lewisdeane.ldialogs.CustomListDialog;

/**
 * onCreate registers it as click listener for the floating button and item listener for the list,
 * and it is also passed as an argument to the JCIFSLan download and upload tasks.
 */
public class LanFilesBrowserActivity extends Activity implements View.OnClickListener , AdapterView.OnItemClickListener , OnDownloadProgress , OnLanDownloadComplete {

    private ListView fileList;
    /**
     * Stack of addresses of the folders above the one shown. The last entry is where back returns
     * to, and an empty list means the client's starting folder is on screen.
     */
    private ArrayList<String> folderHistory;
    private Context context;
    private TextView titleView;

    /**
     * Its current address is the folder being shown. Navigation changes it in place, and
     * GetLanFolder, the stream path and the file tasks all read it from this field.
     */
    public LanClient lanClient;
    private FloatingActionButton fab;


    /**
     * Carries credentials and the smb path from the stream menu handler to the thread started by
     * startStreaming, which reads them after the handler has returned.
     */
    Config config = new ConfigKrzysiek();
    Streamer streamer;
    NtlmPasswordAuthentication authentication;


    private SearchView searchView;
    private SearchManager searchManager;
    private MenuItem searchMenuItem;
    /**
     * Last complete listing from GetLanFolder. StartSearch builds its matches in a separate list
     * and never overwrites this one, so clearing the query brings back every entry.
     */
    private ArrayList<LanFiles> files;

    /**
     * The progress toast exists only between the first ProgressUpdated and the next
     * LanDownloadComplete. resultToast is cleared when a new transfer reports progress, so a fresh
     * result toast is built.
     */
    private SuperCardToast progressToast = null;
    private SuperCardToast resultToast = null;

    /**
     * Name of the row whose popup was opened last; it is the download target and appears in the
     * progress toast text.
     */
    private String currentFileName = "";
    /**
     * Running sum of the increments received in ProgressUpdated; reset to zero on completion.
     */
    private Integer progress = 0;
    private Integer uploadCount  = 0;
    /**
     * progressStarted marks that the maximum has been set for the current transfer. Starting a
     * task raises downloading or uploading, and LanDownloadComplete clears both.
     */
    private boolean progressStarted = false;
    private boolean downloading = false;
    private boolean uploading = false;


    /**
     * Loads one folder listing for a client in the background and installs it in the list on the
     * UI thread. A new instance is made for each load because an AsyncTask can be executed only
     * once.
     */
    public class GetLanFolder extends AsyncTask<LanClient,Integer,ArrayList<LanFiles>>
    {

        private Context context;
        private ListView listView;
        private ArrayList<LanFiles> result;




        public GetLanFolder(Context mCont, ListView lstView)
        {
            super();
            this.context = mCont;
            this.listView = lstView;


        }

        /**
         * Only the first client is used. The listing goes into the result field and null is
         * returned, so onPostExecute reads the field, not its parameter; a null listing is the
         * failure signal.
         */
        protected ArrayList<LanFiles> doInBackground(LanClient...Client) {

            result =  JCIFSLan.getLanFolders(Client[0]);
            return null;

        }


        protected void onPostExecute(ArrayList<LanFiles> Result)
        {
            try
            {

                // A null listing means the folder could not be read: the dialog says so. The address
                // pushed before navigating is restored and popped, so the client points back at the
                // folder still on screen. On the first load the history is empty, so get(-1) throws
                // and the catch below swallows it.
                if (result == null)
                {
                    new CustomDialog(context, context.getResources().getString(R.string.app_name), context.getResources().getString(R.string.str_error_access_denied),context.getResources().getString(R.string.str_OK)).show();
                    lanClient.setCurrentAddress(folderHistory.get(folderHistory.size() - 1));
                    folderHistory.remove(folderHistory.size() - 1);
                }
                else
                {
                    // Stored as the base for searches before the adapter is set, so a search typed
                    // after this filters the new folder.
                    files = result;

                    // An empty folder still gets an empty adapter below, which replaces the
                    // previous folder's rows.
                    if (files.size() == 0)
                    {
                        SuperCardToast toast = new SuperCardToast(LanFilesBrowserActivity.this, SuperToast.Type.STANDARD);
                        toast.setDuration(4500);
                        toast.setText(Html.fromHtml("<b><i>" + getResources().getString(R.string.str_empty_folder) + "</i></b"));
                        toast.setTextSize(16);
                        toast.show();
                    }

                    // Built from the full listing, which also drops any filter left over from a
                    // search in the previous folder.
                    LanFilesAdapter adapter = new LanFilesAdapter(context, result);
                    AlphaInAnimationAdapter alphaInAnimationAdapter =new AlphaInAnimationAdapter(adapter);
                    alphaInAnimationAdapter.setAbsListView(listView);
                    listView.setAdapter(alphaInAnimationAdapter);

                }
            }catch (Exception ome){}
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lan_files_browser);
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#26a69a")));
        Utils.ApplyTint(this, "#009688");
        getActionBar().setDisplayShowTitleEnabled(false);
        fileList = (ListView)findViewById(R.id.lan_fileslist);
        fab = (FloatingActionButton)findViewById(R.id.button_floating_action);
        fab.setOnClickListener(this);
        fileList.setOnItemClickListener(this);


        titleView = (TextView)findViewById(R.id.lan_files_browser_title);
        Typeface tf = Typeface.createFromAsset(getResources().getAssets(),"Roboto-Medium.ttf");
        titleView.setTypeface(tf);

        folderHistory = new ArrayList<String>();

        // The starting intent must carry the client under str_LAN_CLIENT, since getDisplayName is
        // called on it at once.
        lanClient = (LanClient)getIntent().getSerializableExtra(GlobalVars.str_LAN_CLIENT);
        titleView.setText(lanClient.getDisplayName());
        context = this;
        // The listing arrives in onPostExecute, which also sets files; the UI thread does not wait for it.
        GetLanFolder task = new GetLanFolder(context,fileList);
        task.execute(lanClient);


        getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_action_drawer));

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.lan_files_browser, menu);

        // The search view is wired lazily. Searchable info and the query listener are attached
        // only when the search icon is clicked, and each click replaces the listener.
        searchMenuItem = menu.findItem(R.id.lan_searchmenu);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchManager = (SearchManager)context.getSystemService(Context.SEARCH_SERVICE);
        searchView.setQueryHint(Html.fromHtml("<font color = #fafafa>"+"<i>"+getResources().getText(R.string.str_search) +"</i></font>"));
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Submitting also filters, then returns false, which leaves SearchView
                        // free to run its default submit handling.
                        StartSearch(query);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Filtering runs on every change of the text, always against the full
                        // listing in files.
                        StartSearch(newText);
                        return true;
                    }

                });
            }
        });

        searchView.setIconifiedByDefault(true);
        return true;
    }


    /**
     * Case-insensitive substring match over the names in the current listing, rebuilding the
     * adapter from the matches. For example, the query "Doc" matches "mydocs.txt" because both are
     * lowercased first. An empty query matches every entry and restores the full list. Before the
     * first listing arrives, files is null and the list is left as it is.
     */
    public void StartSearch(String SearchQuery)
    {
        ArrayList<LanFiles> Results = new ArrayList<LanFiles>();

        if (files != null)
        {
            for (LanFiles item : files)
            {
                if (item.getFileName().toLowerCase().contains(SearchQuery.toLowerCase()))
                {
                    Results.add(item);
                }
            }

            LanFilesAdapter adapter = new LanFilesAdapter(context,Results);
            AlphaInAnimationAdapter alphaInAnimationAdapter = new AlphaInAnimationAdapter(adapter);
            alphaInAnimationAdapter.setAbsListView(fileList);
            fileList.setAdapter(alphaInAnimationAdapter);


        }

    }



    /**
     * Builds the menu for the row containing V: item 0 downloads the file, and item 1 streams it.
     * The download task is created when the menu opens, so one popup holds one task, and a second
     * execute of it throws into the catch below.
     */
    public void OverFlow_Navigation(final View V)
    {

        PopupMenu popupMenu = new PopupMenu(context,V);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.lan_file_menu, popupMenu.getMenu());

        // Kept in a field so ProgressUpdated can name the file in its toast.
        currentFileName = getFileNameFromView(V);
        final JCIFSLan.DownloadFiles downloadTask = new JCIFSLan.DownloadFiles(this,currentFileName,this);



        popupMenu.getMenu().getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {

                try
                {
                    // The toast only informs the user; execution goes on to start this task.
                    if (downloading)
                    {
                        SuperCardToast toast = new SuperCardToast(LanFilesBrowserActivity.this, SuperToast.Type.STANDARD);
                        toast.setDuration(SuperToast.Duration.LONG);
                        toast.setText(getResources().getString(R.string.str_wait_for_lan_download)+" "+getResources().getString(R.string.str_before_starting_new));
                        toast.show();
                    }

                    downloading = true;
                    // If execute throws, the catch lowers the flag so it does not stay raised.
                    downloadTask.execute(lanClient);
                }catch (Exception ome)
                {
                    downloading = false;
                }



                return false;
            }
        });




        String FileNameWithExtension = getFileNameFromView(V);
        // Matching is case-sensitive: "clip.MP4" does not end with ".mp4", so streaming stays
        // disabled for it.
        if (FileNameWithExtension.endsWith(".mp4")
             ||  FileNameWithExtension.endsWith(".mp3")
             || FileNameWithExtension.endsWith(".avi")
             || FileNameWithExtension.endsWith(".mov")
             || FileNameWithExtension.endsWith(".wmv")
             || FileNameWithExtension.endsWith(".wma")
             || FileNameWithExtension.endsWith(".mpeg")
             || FileNameWithExtension.endsWith(".3gp")
             || FileNameWithExtension.endsWith(".flv")
        )

        {
            popupMenu.getMenu().getItem(1).setEnabled(true);
        }
        else
        {
            popupMenu.getMenu().getItem(1).setEnabled(false);
        }
        popupMenu.getMenu().getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {

                     // Credentials and path are copied into config for the streaming thread to
                     // read.
                     config.username = lanClient.getUsername();
                     config.password = lanClient.getPassword();
                    config.path = "smb://"+lanClient.getHostAddress() + "/" + lanClient.getCurrentAddress() +  getFileNameFromView(V);
                    startStreaming();

                return false;
            }
        });
        popupMenu.show();

    }



    private void startStreaming()
    {
        streamer = Streamer.getInstance();
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    System.out.println("Path Is: " + config.path);

                        authentication = new NtlmPasswordAuthentication("",config.username,config.password);

                        SmbFile file = new SmbFile(config.path, authentication);



                    // Called before the viewer intent is posted, so the stream source is in place
                    // first.
                    streamer.setStreamSrc(file,null);

                    LanFilesBrowserActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Uri uri = Uri.parse("http://127.0.0.1:" + Streamer.PORT
                                        + Uri.fromFile(new File(Uri.parse(config.path).getPath())).getEncodedPath());
                                Intent vlcIntent = new Intent(Intent.ACTION_VIEW);
                                vlcIntent.setDataAndType(uri, config.mime);
                                startActivity(vlcIntent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();

                            }

                        }});

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }



    /**
     * Depends on the row layout: V's parent must be a LinearLayout whose second child is the
     * TextView holding the file name; otherwise the casts or the text lookup fail.
     */
    private String getFileNameFromView(View V)
    {
        LinearLayout layout = (LinearLayout)V.getParent();
        TextView Fname = (TextView)(layout.getChildAt(1));
        return Fname.getText().toString();
    }

    /**
     * Back goes up one level: the last saved address becomes current again and the folder is
     * reloaded. The title shows the client's display name once the history is empty again, and the
     * raw address otherwise. With an empty history the activity finishes.
     */
    @Override
    public void onBackPressed()
    {
        if (folderHistory.size() > 0)
        {
            if (downloading)
            {
                SuperCardToast toast = new SuperCardToast(this, SuperToast.Type.STANDARD);
                toast.setDuration(2750);
                toast.setText(getResources().getString(R.string.str_wait_for_lan_download));
                toast.show();
            }

            lanClient.setCurrentAddress(folderHistory.get(folderHistory.size() -1));
            folderHistory.remove(folderHistory.size() -1);
            if (folderHistory.size() == 0)
            {
                titleView.setText(lanClient.getDisplayName());
            }
            else
            {
                titleView.setText(lanClient.getCurrentAddress());
            }


            GetLanFolder task = new GetLanFolder(context,fileList);
            task.execute(lanClient);
        }
        else
        {
            finish();
        }
    }

    /**
     * Edit hands the client to AddRemoteConnection and waits for its result in onActivityResult.
     * Forget returns the client to the caller with result code int_LAN_DELETE_CLIENT (18) and
     * closes. End session just closes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.lan_action_edit_client)
        {
            Intent editIntent = new Intent(context,AddRemoteConnection.class);
            editIntent.putExtra(GlobalVars.str_LAN_CLIENT,lanClient);
            System.out.println("EDITING CLIENT" + lanClient.toString());
            startActivityForResult(editIntent, GlobalVars.int_LAN_EDIT_CLIENT);
            return true;
        }
        else if (id == R.id.lan_action_forget_client)
        {
            Intent deleteIntent = new Intent();
            deleteIntent.putExtra(GlobalVars.str_LAN_CLIENT,lanClient);
            setResult(GlobalVars.int_LAN_DELETE_CLIENT,deleteIntent);
            finish();
        }

        else if (id == R.id.lan_action_end_session)
        {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Taps on files do nothing; only directories navigate. The current address is pushed before it
     * is extended, so back and the failure path in GetLanFolder can restore it. For example,
     * "share/" plus folder "docs/" becomes "share/docs/", with "share/" pushed.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {

        if (downloading)
        {
            SuperCardToast toast = new SuperCardToast(this, SuperToast.Type.STANDARD);
            toast.setDuration(2750);
            toast.setText(getResources().getString(R.string.str_wait_for_lan_download));
            toast.show();
        }

        // Taken from the adapter, so after a search the position refers to the filtered list.
        LanFiles theFolder = (LanFiles)parent.getItemAtPosition(position);
        if (!theFolder.isDirectory())
            return;
        folderHistory.add(lanClient.getCurrentAddress());
        lanClient.setCurrentAddress(lanClient.getCurrentAddress() + theFolder.getFileName());
        titleView.setText(theFolder.getFileName());
        GetLanFolder task = new GetLanFolder(this,fileList);
        task.execute(lanClient);
    }

    /**
     * Handles two results. A successful edit replaces lanClient with the returned copy and writes
     * it to the database. A file picked in AndroidFileChooser starts an upload task given the
     * chosen file name and the client.
     */
    @Override
    public void onActivityResult(int RequestCode, int ResultCode, Intent ResultData)
    {
        if (RequestCode == GlobalVars.int_LAN_EDIT_CLIENT && ResultCode == GlobalVars.int_NEW_LAN_SERVER_SUCCESS)
        {
            DatabaseHandler handler = new DatabaseHandler(context);
            handler.openDataBase();
            // The returned object replaces the old one, so its current address is whatever the
            // edit screen sent back.
            lanClient = (LanClient)ResultData.getSerializableExtra(GlobalVars.str_LAN_CLIENT);
            System.out.println("Received Client: " + lanClient.toString());
            handler.EditLanClient(lanClient);
        }
        else if (RequestCode == GlobalVars.int_SELECT_FILE && ResultCode == GlobalVars.int_SELECTED_FILE)
        {

            if (uploading || downloading)
            {
                SuperCardToast toast = new SuperCardToast(this, SuperToast.Type.STANDARD);
                toast.setDuration(2750);
                toast.setText(getResources().getString(R.string.str_waiting_for_upload));
                toast.show();
            }

            // Set before execute so ProgressUpdated and LanDownloadComplete choose the upload
            // texts.
            uploading = true;
            JCIFSLan.UploadFiles Uploader = new JCIFSLan.UploadFiles(this,
                    ResultData.getStringExtra(GlobalVars.str_FILENAME), this);
            Uploader.execute(lanClient);
        }
    }

    /**
     * The floating button opens a three-entry list: position 0 creates a file, 1 creates a folder,
     * and 2 opens the file chooser for an upload. The create calls run directly in the confirm
     * callback. They return "0" on success, which triggers a reload, and any other string is shown
     * as the error text.
     */
    @Override
    public void onClick(View v) {

        final ArrayList<String> Items = new ArrayList<String>();
        Items.add(getResources().getString(R.string.str_download_progress_file));
        Items.add(getResources().getString(R.string.str_download_progress_folder));
        Items.add(getResources().getString(R.string.str_upload));

        CustomListDialog listDialog = new CustomListDialog(this, getResources().getString(R.string.str_add_new),Items);
        listDialog.setCanceledOnTouchOutside(false);
        listDialog.setListClickListener(new CustomListDialog.ListClickListener() {
            @Override
            public void onListItemSelected(int position, ArrayList<String> items, String item) {
                if (position == 1)
                {
                    CreateNewDialog createNewFolder = new CreateNewDialog(context)
                            .setClickListener(new CreateNewDialog.ClickListener() {
                                @Override
                                public void onConfirmClick(String Title) {
                                    String completed = JCIFSLan.CreateFolder(lanClient,Title);
                                    if (completed.equals("0"))
                                    {
                                        GetLanFolder task = new GetLanFolder(context,fileList);
                                        task.execute(lanClient);
                                    }
                                    else
                                    {
                                        new CustomDialog(context, getResources().getString(R.string.str_add_new),completed, getResources().getString(R.string.str_OK)).show();
                                    }

                                }

                                @Override
                                public void onCancelClick() {

                                }
                            });
                    createNewFolder.show();
                }
                else if (position == 0)
                {
                    CreateNewDialog createNewFolder = new CreateNewDialog(context)
                            .setClickListener(new CreateNewDialog.ClickListener() {
                                @Override
                                public void onConfirmClick(String Title) {
                                    String completed = JCIFSLan.CreateFile(lanClient,Title);
                                    if (completed.equals("0"))
                                    {
                                        GetLanFolder task = new GetLanFolder(context,fileList);
                                        task.execute(lanClient);
                                    }
                                    else
                                    {
                                        new CustomDialog(context, getResources().getString(R.string.str_add_new),completed, getResources().getString(R.string.str_OK)).show();
                                    }

                                }

                                @Override
                                public void onCancelClick() {

                                }
                            });
                    createNewFolder.show();
                }
                else if (position == 2)
                {
                    Intent mIntent = new Intent(context,AndroidFileChooser.class);
                    startActivityForResult(mIntent, GlobalVars.int_SELECT_FILE);
                }
            }
        }
        );
        listDialog.show();

    }

    /**
     * Each call adds value[0] to the running total. value[1] is read as the maximum only on the
     * first call after a reset, so calls (200, 1000) then (300, 1000) show 500 of 1000. The toast
     * is built lazily, and its text is chosen once from the uploading flag. The debug print shows
     * the total before this increment.
     */
    @Override
    public void ProgressUpdated(Integer... value)
    {

        System.out.println("Received: " + progress);
        progress += value[0];

        if (progressToast == null)
        {
            progressToast = new SuperCardToast(this, SuperToast.Type.PROGRESS_HORIZONTAL);
            progressToast.setIndeterminate(true);

            if (!uploading)
            {
                progressToast.setText(getResources().getString(R.string.str_warning)+" " + currentFileName);
            }
            else
            {
                progressToast.setText(getResources().getString(R.string.str_uploading));
            }

            progressToast.show();
        }

        if (!progressStarted)
        {
            progressToast.setMaxProgress(value[1]);
            progressStarted = true;
            // Cleared so that LanDownloadComplete builds a fresh result toast for this transfer.
            resultToast = null;

        }

        progressToast.setProgress(progress);


    }

    /**
     * Ends a transfer: dismisses and resets the progress toast, then shows a result toast chosen
     * by the uploading flag, and finally clears both flags and the upload count. The download
     * toast's button opens the file at FileAddress with a viewer picked by MIME type.
     */
    @Override
    public void LanDownloadComplete(final String FileAddress)
    {
        if ( progressToast != null)
        {
            progressToast.dismiss();
            progressStarted = false;
            progress = 0;
            progressToast = null;
        }

        if (resultToast == null)
        {
            if (!uploading)
            {
                resultToast = new SuperCardToast(this, SuperToast.Type.BUTTON);
                resultToast.setButtonIcon(SuperToast.Icon.Dark.INFO);
                resultToast.setText(getResources().getString(R.string.str_download_complete));
                resultToast.setButtonText(getResources().getString(R.string.str_open));
                final OnClickWrapper onClickWrapper = new OnClickWrapper("supercardtoast", new SuperToast.OnClickListener() {
                    @Override
                    public void onClick(View view, Parcelable token) {

                        try
                        {
                            Intent openNewDirectIntent = new Intent();
                            openNewDirectIntent.setAction(android.content.Intent.ACTION_VIEW);

                            File file = new File(FileAddress);
                            // The extension is the text after the last dot, lowercased for lookup:
                            // "Report.PDF" gives "pdf". With no dot, lastIndexOf returns -1, so
                            // the whole name is looked up, and the type is null when the map has
                            // no entry.
                            String extension = file.getName().substring(file.getName().lastIndexOf(".")+1);
                            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

                            openNewDirectIntent.setDataAndType(Uri.fromFile(file), type);
                            startActivityForResult(openNewDirectIntent, 0);

                        }catch (Exception ome)
                        {
                            ome.printStackTrace();
                            // Any failure to build or start the viewer intent is reported in a
                            // dialog instead.
                            new CustomDialog(context,getResources().getString(R.string.app_name),getResources().getString(R.string.str_error_open),getResources().getString(R.string.str_OK)).show();
                        }
                    }
                });

                resultToast.setOnClickWrapper(onClickWrapper);
            }
            else
            {
                resultToast = new SuperCardToast(this,SuperToast.Type.STANDARD);
                resultToast.setText(getResources().getString(R.string.str_upload_complete));
                // Only this branch clears uploading before the shared reset at the end.
                uploading = false;

            }


            resultToast.setDuration(SuperToast.Duration.LONG);
        }

        try
        {
            // If the toast cannot be shown, a dialog with the upload-complete text appears
            // instead.
            resultToast.show();
        }catch (Exception ome)
        {
            new CustomDialog(context,getString(R.string.app_name), getResources().getString(R.string.str_upload_complete),getString(R.string.str_OK)).show();
        }


        // Reset last, after the toast logic has read the uploading flag.
        downloading = false;
        uploading = false;
        uploadCount = 0;
    }
}
