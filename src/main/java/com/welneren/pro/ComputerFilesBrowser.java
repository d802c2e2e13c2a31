/*
 * Lets the user walk the directory tree of the computer whose IP address comes in the intent, and
 * returns the directory being shown when Select is pressed. Navigation state lives in the shared
 * ComputerNavigationClass instance comp: its current address (where "-1" means the drive list),
 * its listing lstComputerDirs and its back stack lstBackDirs. Tapping a folder pushes the current
 * address onto the back stack and runs a DirectoryLoadTask. That task lists the tapped index in
 * the background and rebuilds the adapter. Tapping ".." pops the back stack on a plain thread and
 * rebuilds the adapter through handler. Both paths lock comp while they change it.
 */
package com.welneren.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welneren.pro.classes.ComputerNavigationClass;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ComputerFilesBrowser extends Activity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private int selectedIndex;
	public ComputerNavigationClass comp = null;
	private Context context;
	private Button cancelButton, selectButton;
	private ListView listView;
	private String startAddress;
	private Handler handler;
	private Typeface typeface;
	private CheckBox rememberCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_computer_files_browser);
		
		// The window takes the full width and 80% of the screen height, for example 1536 pixels on
		// a screen 1920 pixels tall.
		int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.8);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
		setTitle(getResources().getText(R.string.str_computer_destination));
		
		
		context = this;
		handler = new Handler();
		typeface = Typeface.createFromAsset(getResources().getAssets(), "Roboto-Medium.ttf");
		TextView title = (TextView) findViewById(R.id.pc_file_browser_dialog_custom_title);
		title.setTypeface(typeface);
		startAddress = getIntent().getStringExtra(GlobalVars.str_DESTINATION_IP);
		cancelButton = (Button) findViewById(R.id.ComputerFileBrowser_cancel);
		selectButton = (Button) findViewById(R.id.ComputerFileBrowser_select);
		selectButton.setTypeface(typeface);
		cancelButton.setTypeface(typeface);
		rememberCheckBox = (CheckBox) findViewById(R.id.computer_destination_remember);
		rememberCheckBox.setTypeface(typeface);
		
		comp = new ComputerNavigationClass(startAddress);
		
		selectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				Intent intent = new Intent();
				// The directory goes back under key "5", the key that AndroidToPCDialog reads as
				// its remote directory.
				intent.putExtra("5", comp.CurrentAddress);
				if(rememberCheckBox.isChecked())
				{
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = settings.edit();
					// When Remember is ticked, the directory is also saved as
					// defaultRemoteDirectory; commit writes it before the activity finishes.
					editor.putString("defaultRemoteDirectory", comp.CurrentAddress);
					editor.commit();
				}
				// Select answers with int_SEND_TO_COMPUTER and Cancel answers with RESULT_OK, so
				// the result code tells the caller which button was pressed.
				setResult(GlobalVars.int_SEND_TO_COMPUTER, intent);
				finish();
				
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				setResult(RESULT_OK);
				finish();
				
			}
		});
		
		listView = (ListView) findViewById(R.id.computer_destination_listview);

		// -1 means no entry has been chosen yet, so the first load passes -1, the same value the
		// ".." handler passes to list the drives.
		selectedIndex = -1;

		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		loadDirectory();

	}

	private void loadDirectory() {
		DirectoryLoadTask task = new DirectoryLoadTask();
		task.execute();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {

		// Returning false leaves long presses unconsumed.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		ArrayList<String> entries = comp.lstComputerDirs;
		selectedIndex = arg2;

		// Entries ending in a backslash are folders; loadDirectory then lists the tapped index,
		// which DirectoryLoadTask reads from selectedIndex.
		if (entries.get(arg2).endsWith("\\")) {
			selectedIndex = arg2;

			// comp is locked while a "..", run off this thread, reads and pops the back stack.
			synchronized (comp) {
				if (!comp.CurrentAddress.equals("-1")) {
					comp.lstBackDirs.add(comp.CurrentAddress);
				}
			}

			loadDirectory();
		} else if (comp.lstComputerDirs.get(arg2).equals("..")) {

			// Go back to the previous directory, or to the drive list when there is none
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The last back entry is loaded before it is removed, so the stack shrinks by
					// one per "..". comp is locked meanwhile, so a second tap waits and goes back
					// one more level.
					synchronized (comp) {
						if (comp.lstBackDirs.size() > 0) {
							comp.CurrentAddress = comp.lstBackDirs
									.get(comp.lstBackDirs.size() - 1);
							comp.getDirectoryContent(comp.CurrentAddress);
							comp.lstBackDirs.remove(comp.lstBackDirs.size() - 1);
						} else {

							comp.flag = GlobalVars.FLAG_MYCOMPUTER;
							comp.CurrentAddress = "-1";
							comp.getDirectoryContent(-1);
						}
					}

					// The adapter must be replaced on the UI thread, so the update goes through
					// handler, which was created on the main thread in onCreate.
					handler.post(new Runnable() {

						@Override
						public void run() {

							FileListAdapter dataAdapter = new FileListAdapter(
									context, comp.lstComputerDirs);

							AlphaInAnimationAdapter animAdapter = new AlphaInAnimationAdapter(
									dataAdapter);

							animAdapter.setAbsListView(listView);

							listView.setAdapter(animAdapter);

						}
					});

				}
			}).start();
		}

	}

	/**
	 * Renders each entry as a row with an icon chosen from the entry's text; it wraps the
	 * ArrayList it is given, so rows follow that list's order.
	 */
	private class FileListAdapter extends
			ArrayAdapter<String> {

		private Context context;

		public FileListAdapter(Context context, ArrayList<String> datalist) {
			super(datalist);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Row views are inflated only when the list has none to recycle.
			if (convertView == null) {

				LayoutInflater mInflater = LayoutInflater.from(context);

				convertView = mInflater.inflate(R.layout.android_file_browser_row, parent, false);
			}
			
			ImageView imgView = (ImageView) convertView.findViewById(R.id.row_Icon);
			TextView txtView = (TextView) convertView.findViewById(R.id.txtDirNames);

			String textString = getItem(position);

			// This test comes before the folder test because a three-character drive entry such as
			// "C:\" also ends in a backslash and would otherwise get the folder icon.
			if (comp.CurrentAddress.equals("-1") && textString.length() == 3) {
				Picasso.with(context).load(R.drawable.ic_harddisk).into(imgView);
			}

			else if (textString.endsWith("\\")) {
				Picasso.with(context).load(R.drawable.ic_folder).into(imgView);
			}

			else if (textString.toLowerCase().endsWith(".rar")
					|| textString.toLowerCase().endsWith(".zip")
					|| textString.toLowerCase().endsWith(".7zip")
					|| textString.toLowerCase().endsWith(".tgz")
					|| textString.toLowerCase().endsWith(".tar")) {
				// The checks lower-case the name first, so "DATA.ZIP" matches as well as
				// "data.zip".
				Picasso.with(context).load(R.drawable.ic_zip).into(imgView);
			} 
			else if (textString.toLowerCase().endsWith(".mp3")
					|| textString.toLowerCase().endsWith(".wma")
					|| textString.toLowerCase().endsWith(".ogg")
					|| textString.toLowerCase().endsWith(".wav")) {
				Picasso.with(context).load(R.drawable.ic_musicfile).into(imgView);
			} 
			else if (textString.toLowerCase().endsWith(".avi")
					|| textString.toLowerCase().endsWith(".mov")
					|| textString.toLowerCase().endsWith(".mpeg")
					|| textString.toLowerCase().endsWith(".mp4")) {
				Picasso.with(context).load(R.drawable.ic_video).into(imgView);
			} 
			else if (textString.toLowerCase().endsWith(".png")
					|| textString.toLowerCase().endsWith(".jpg")
					|| textString.toLowerCase().endsWith(".gif")) {
				Picasso.with(context).load(R.drawable.ic_images).into(imgView);
			}

			else if (textString.equals("..")) {
				Picasso.with(context).load(R.drawable.ic_icon_back).into(imgView);
			}

			else {
				Picasso.with(context).load(R.drawable.ic_file).into(imgView);
			}

			txtView.setText(textString);

			return convertView;
		}
	}

	private class DirectoryLoadTask extends AsyncTask<String, Object, String> {
		ArrayList<String> entries = null;

		@Override
		protected String doInBackground(String... params) {
			return loadDirectoryContent(params);
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread, so populateList can touch listView directly.
			populateList(result);
		}

		protected String loadDirectoryContent(String... params) {
			// comp is rebuilt from startAddress if it was cleared, so the task never locks a null
			// object.
			if (comp == null) {
				comp = new ComputerNavigationClass(startAddress);
			}

			synchronized (comp) {
				// Locking comp keeps this listing from running while a ".." thread is changing
				// CurrentAddress or the back stack.
				entries = comp.getDirectoryContent(selectedIndex);
			}

			return null;
		}

		protected void populateList(String str) {
			// A listing with a single entry is treated as an empty folder: a toast says so, and
			// the list is still set.
			if (entries.size() == 1) {
				SuperCardToast.create(ComputerFilesBrowser.this,
						getString(R.string.str_empty_folder), SuperToast.Duration.LONG).show();
			}

			FileListAdapter dataAdapter = new FileListAdapter(
					ComputerFilesBrowser.this.context, entries);

			AlphaInAnimationAdapter animAdapter = new AlphaInAnimationAdapter(
					dataAdapter);

			animAdapter.setAbsListView(listView);

			listView.setAdapter(animAdapter);

		}
	}

}
