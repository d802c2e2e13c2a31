package com.TorveNex;

import adapters.ComputerFilesAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.welneren.pro.GlobalVars;
import com.welneren.pro.R;
import com.welneren.pro.classes.ComputerNavigationClass;
import com.github.johnpersano.supertoasts.SuperToast;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;

import java.util.ArrayList;

/**
 * Lists a computer's folders through ComputerNavigationClass. A folder click opens it, ".." goes
 * back, and a file click or OK returns a path under extra "3" with result code
 * GlobalVars.int_SELECTED_FILE.
 */
public class ComputerFileChooser extends Activity implements AdapterView.OnItemClickListener {
    //Context
    private Context context;
    private ListView listView;
    //Used to post UI updates from the background thread
    private Handler handler;
    private ComputerNavigationClass navigation;
    private Button cancelButton;
    private String host;
    private Button okButton;
    //Index of the clicked folder, passed to getDirectoryContent when loading
    private Integer pendingIndex;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_computer_file_browser);

        //Set size of activity based on device height
        double eightyPercent = getResources().getDisplayMetrics().heightPixels * 0.8;
        // The window takes 80% of the screen height and the full width. For example, a 1920 px
        // tall screen gives a 1536 px tall window.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, (int) eightyPercent);

        //Build Activity
        handler = new Handler();
        context = this;
        listView = (ListView) findViewById(R.id.computer_file_chooser_list);
        cancelButton = (Button) findViewById(R.id.computer_file_chooser_dialog_custom_cancel);
        // The computer's address comes from extra "0" and is null if the caller left it out.
        host = getIntent().getStringExtra(GlobalVars.str_DESTINATION_IP);
        okButton = (Button) findViewById(R.id.computer_file_chooser_dialog_ok);
        //Start this class on that computer
        navigation = new ComputerNavigationClass(host);
        // The first load passes -1 to getDirectoryContent, the same index the ".." branch passes
        // for the home listing.
        pendingIndex = -1;

        //Handles click actions
        listView.setOnItemClickListener(this);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When at home, CurrentAddress holds the "-1" marker set in the ".." branch, and
                // that marker is what gets returned.
                setResult(GlobalVars.int_SELECTED_FILE, new Intent().putExtra(GlobalVars.str_FILENAME, navigation.CurrentAddress));
                finish();
            }
        });
        //Load files on View
        DirectoryLoadTask task = new DirectoryLoadTask();
        // The argument is never read. The folder to load comes from pendingIndex.
        task.execute(new String[]{""});
    }

    /**
     * Entries ending in a backslash are folders and ".." goes up. Anything else is a file whose
     * full path sits at the same position in lstComputerFullPath.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // No further tap is taken until the listing it loads is shown, so one load runs at a time.
        listView.setEnabled(false);
        //if we click on folder
        if (navigation.lstComputerDirs.get(position).endsWith("\\")) {
            // The home marker is never pushed onto the back stack, so ".." from a top-level folder
            // empties the stack and reloads home.
            if (!navigation.CurrentAddress.equals("-1")) {
                //We put current address to list up folders
                navigation.lstBackDirs.add(navigation.CurrentAddress);
            }
            //set index for function
            pendingIndex = position;
            //execute to get file on new thread
            DirectoryLoadTask task = new DirectoryLoadTask();
            // pendingIndex is set before execute because loadEntries reads it in the background.
            task.execute(new String[]{""});
        } else if (navigation.lstComputerDirs.get(position).equals("..")) {
            //get Computer folders on new thread
            Thread thread = new Thread(new Runnable() {
                // Runs off the main thread, so the list is only touched inside handler.post. The
                // top back entry is read, loaded, and only then removed.
                public void run() {
                    //Check if previous directory is not home folder, so we get back folders from up folders list previousely saved
                    if (navigation.lstBackDirs.size() > 0) {
                        //set CurrentaAdress with last item on up folers list
                        navigation.CurrentAddress = navigation.lstBackDirs.get(navigation.lstBackDirs.size() - 1);
                        //simply get new Directory with our last item on up folders list
                        navigation.getDirectoryContent(navigation.CurrentAddress);
                        //then remove this item from list
                        navigation.lstBackDirs.remove(navigation.lstBackDirs.size() - 1);
                    } else {
                        //we are on Home directory, so pass home directory flag to navigation class
                        navigation.flag = GlobalVars.FLAG_MYCOMPUTER;
                        //Current address set to -1, this is our symbol to the Home directory
                        navigation.CurrentAddress = "-1";
                        //get home directory content
                        navigation.getDirectoryContent(-1);

                    }

                    //refresh our List View
                    handler.post(new Runnable() {
                        // The handler was created in onCreate, so this runs on the main thread.
                        public void run() {
                            //Build new List Adapter
                            ComputerFilesAdapter adapter = new ComputerFilesAdapter(context, navigation.lstComputerDirs);
                            //Apply animation on list view
                            AlphaInAnimationAdapter animAdapter = new AlphaInAnimationAdapter(adapter);
                            animAdapter.setAbsListView(listView);
                            //attach animated adapter to list view
                            listView.setAdapter(animAdapter);
                            listView.setEnabled(true);
                        }
                    });

                }
            });

            thread.start();
        } else {
            // lstComputerFullPath must stay index-aligned with lstComputerDirs, or the wrong file
            // is returned.
            setResult(GlobalVars.int_SELECTED_FILE, new Intent().putExtra(GlobalVars.str_FILENAME, navigation.lstComputerFullPath.get(position)));
            finish();
        }
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute runs on the main thread.
     */
    private class DirectoryLoadTask extends AsyncTask {

        @Override
        //Loads entries in the background
        protected Object doInBackground(Object[] params) {
            // The cast holds because every execute call here passes a String[].
            return loadEntries((String[]) params);
        }

        @Override
        //shows entries on our list UI
        protected void onPostExecute(Object result) {
            showEntries((ArrayList) result);
        }

        //create array list from files and folders... in current directory
        protected ArrayList<String> loadEntries(String... params) {
            //if navigation class is null, make new instance
            if (navigation == null) {
                navigation = new ComputerNavigationClass(host);
            }
            //get current directory content by position
            return navigation.getDirectoryContent(pendingIndex);
        }

        //everything is done, so build listview
        protected void showEntries(ArrayList<String> entriesToShow) {
            listView.setEnabled(true);
            // Any failure, including a null result, is printed and swallowed. The list then keeps
            // its previous adapter and no toast appears.
            try {
                //create folder path adapter
                ComputerFilesAdapter adapter = new ComputerFilesAdapter(context, entriesToShow);
                //if empty folder, just tell to user!
                if (entriesToShow.size() == 0) {
                    SuperToast EmptyToast = new SuperToast(context);
                    // The duration is in milliseconds, so 3.5 seconds.
                    EmptyToast.setDuration(SuperToast.Duration.LONG);
                    EmptyToast.setText(getString(R.string.str_empty_folder));
                    EmptyToast.setIcon(SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
                    EmptyToast.show();
                }
                //apply animation adapter on path adapter
                AlphaInAnimationAdapter animationAdapter = new AlphaInAnimationAdapter(adapter);
                animationAdapter.setAbsListView(listView);
                //attach animated adapter to list view
                listView.setAdapter(animationAdapter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


    }


}
