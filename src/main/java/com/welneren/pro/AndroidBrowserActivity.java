/*
 * A fragment that lists either the device's external storage or a removable volume and lets the
 * user walk its folders, open files in other apps, send a long-pressed file to a computer at
 * remoteIpAddress and download a remote file into the current folder. onActivityCreated finds the
 * views, picks the storage root from the phoneMemory preference and calls loadDirectory, which
 * fills the parallel entryNames and entryPaths lists that the adapter and the click handlers all
 * index by position. Opening a folder pushes the current path onto arr_UpDirectories, and going up
 * pops it. Uploads run through SendFiles and downloads through DownloadFiles, and their callbacks
 * drive card toasts and the shared flags uploadInProgress, IsDownloading and progressStarted.
 */
package com.welneren.pro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.TorveNex.ComputerFileChooser;
import com.welneren.pro.classes.Interfaces.OnDownloadProgress;
import com.welneren.pro.classes.Interfaces.OnLanDownloadComplete;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.melnykov.fab.FloatingActionButton;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * Browse android file system and send files to pc
 */
public class AndroidBrowserActivity extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, OnDownloadProgress, OnLanDownloadComplete {
	// Full paths of the directories traversed, used to go back up
	public ArrayList<String> arr_UpDirectories;

	/**
	 * Belongs to the hosting activity's layout, not this fragment's view, and is looked up again
	 * on every loadDirectory call.
	 */
	public FloatingActionButton floatingActionButton;
	private Context context;
	public TextView txtTitle;
	// The listview which shows all the files
	public ListView lstViewMain;
	// Names and paths of all entries shown in the listview (folders first)
	private ArrayList<String> entryNames;
	/**
	 * Same order and length as entryNames, so position n in the list view maps to
	 * entryPaths.get(n).
	 */
	private ArrayList<String> entryPaths;
	// Names and paths of the plain files, merged after the folders
	private ArrayList<String> fileNames;
	private ArrayList<String> filePaths;
	private View rootView;
	private Spinner memorySpinner;

	/**
	 * Set on the first download progress callback and cleared on completion; a new download
	 * started while it is true shows a wait warning first.
	 */
	public boolean IsDownloading = false;

	public String ActionTitle;

	/**
	 * Absolute path of the folder now shown; it is pushed onto arr_UpDirectories when a subfolder
	 * is opened, and downloads are saved into it.
	 */
	private String currentDirectory = "";
	private String remoteIpAddress = "";
	private String remoteDirectory = "";
	/**
	 * Position of the long-pressed entry, read later by the activity-result handlers to pick the
	 * file to send.
	 */
	private int selectedIndex;
	/**
	 * Lets the history list and preferences be created once per fragment instance, so they survive
	 * the view being rebuilt.
	 */
	private boolean firstRun = true;
	private SharedPreferences preferences = null;
	private SuperCardToast progressToast = null;

	private SuperCardToast completeToast = null;

	private SuperCardToast lanDownloadToast = null;
	private SuperCardToast downloadCompleteToast = null;

	private String progressMessage = "";

	/**
	 * Shared by upload and download progress; while false, the next progress callback sets the
	 * toast's maximum before setting progress.
	 */
	private boolean progressStarted = false;

	private SendFiles sendFiles;

	private boolean uploadInProgress = false;

	private String transferFileName = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The root view is inflated once and reused when the fragment view is recreated. On reuse
		// it is detached from its old parent first if it still has one, because a view with a
		// parent cannot be added again.
		if (rootView == null) {

			rootView = inflater.inflate(R.layout.activity_android_browser,
					container, false);

		} else if (rootView.getParent() != null) {

			((ViewGroup) rootView.getParent()).removeView(rootView);
		}

		this.setHasOptionsMenu(true);

		try {
			// On first creation preferences and floatingActionButton are still null until
			// onActivityCreated runs, so this call fails and the failure is swallowed;
			// onActivityCreated calls it again at its end.
			SetFloatingButtonLocation();
		} catch (Exception e) {
		}
		return rootView;

	}

	// Load preferences and set the selected item for floating action button
	public void SetFloatingButtonLocation() {

		// The floating_button preference picks the layout: "0" places a mini button top-left, "1"
		// a mini button top-right, "2" a normal button bottom-right that is tied to the list
		// view's scrolling; any other value leaves the button as it is.
		if (preferences.getString("floating_button", "0").equals("0")) {
			floatingActionButton.setType(FloatingActionButton.TYPE_MINI);
			FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) floatingActionButton
					.getLayoutParams());
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

			floatingActionButton.setLayoutParams(layoutParams);
		} else if (preferences.getString("floating_button", "0").equals("1")) {
			floatingActionButton.setType(FloatingActionButton.TYPE_MINI);
			FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) floatingActionButton
					.getLayoutParams());
			layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;

			floatingActionButton.setLayoutParams(layoutParams);
		} else if (preferences.getString("floating_button", "0").equals("2")) {
			floatingActionButton.setType(FloatingActionButton.TYPE_NORMAL);
			FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) floatingActionButton
					.getLayoutParams());
			layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;

			floatingActionButton.setLayoutParams(layoutParams);
			floatingActionButton.attachToListView(lstViewMain);
		}

	}

	/**
	 * Update the content of list view according to new path of files
	 * 
	 * @param newPath directory to list
	 */
	private void loadDirectory(String newPath) {
		// update the path name to the global variable
		currentDirectory = newPath;
		// These will store the names and paths of the entries in the new directory
		entryNames = new ArrayList<String>();

		// Fresh lists on each load, so nothing from the previous folder is kept.
		entryPaths = new ArrayList<String>();

		filePaths = new ArrayList<String>();

		fileNames = new ArrayList<String>();

		File currentDirectory = new File(newPath);

		if (arr_UpDirectories.size() != 0) {
			// An empty history means this is the storage root, so the app name is used as the
			// title instead of the folder name.
			ActionTitle = currentDirectory.getName();
		} else {
			ActionTitle = getString(R.string.app_name);
		}

		File[] files = currentDirectory.listFiles();
		// A folder that cannot be read, or storage that is not mounted, lists as empty.
		if (files == null) {
			files = new File[0];
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// create a list of names of folders first to sort them
				entryNames.add(file.getName());
				entryPaths.add(file.getPath());
			} else {
				// create a list of names of files to sort them
				fileNames.add(file.getName());
				filePaths.add(file.getPath());
			}
		}
		// Folders and files are sorted separately, each in plain string order, and the files are
		// then appended, so all folders come before all files.
		Collections.sort(entryPaths);
		Collections.sort(entryNames);
		Collections.sort(filePaths);
		Collections.sort(fileNames);

		for (String string : filePaths) {
			entryPaths.add(string);
		}
		for (String string : fileNames) {
			entryNames.add(string);
		}
		// An empty folder still gets an empty adapter below, so the list is cleared instead of
		// showing the previous folder.
		if (entryNames.size() == 0) {
			SuperToast superToast = new SuperToast(context);
			superToast.setDuration(SuperToast.Duration.LONG);
			superToast.setText(getString(R.string.str_empty_folder));
			superToast.setIcon(SuperToast.Icon.Dark.INFO,
					SuperToast.IconPosition.LEFT);
			superToast.show();
		}
		FileListAdapter fileAdapter = new FileListAdapter(context, entryNames);

		AlphaInAnimationAdapter animAdapter = new AlphaInAnimationAdapter(
				fileAdapter);
		animAdapter.setAbsListView(lstViewMain);
		lstViewMain.setAdapter(animAdapter);
		txtTitle.setText(ActionTitle);
		// The button is re-fetched and its listener reset on each load; a tap opens
		// ComputerFileChooser for the current remote address.
		floatingActionButton = (FloatingActionButton) this.getActivity()
				.findViewById(R.id.drawer_activity_floating_action);
		floatingActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context, ComputerFileChooser.class);
				intent.putExtra(GlobalVars.str_DESTINATION_IP, remoteIpAddress);
				startActivityForResult(intent, GlobalVars.int_SELECT_FILE);
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Preferences are created only on the first run and reused afterwards.
		super.onCreate(savedInstanceState);
		context = this.getActivity();
		lstViewMain = (ListView) getActivity().findViewById(
				R.id.androidbrowser_listview);

		lstViewMain.setOnItemClickListener(this);
		lstViewMain.setOnItemLongClickListener(this);
		txtTitle = (TextView) getActivity().findViewById(
				R.id.android_file_browser_title);
		Typeface typeface = Typeface.createFromAsset(getResources().getAssets(),
				"Roboto-Medium.ttf");
		this.txtTitle.setTypeface(typeface);

		// Array list to keep track of the directories traversed. It will
		// contain full path of those directories
		if (firstRun) {
			arr_UpDirectories = new ArrayList<String>();
			firstRun = false;
			preferences = PreferenceManager.getDefaultSharedPreferences(context);

		}
		// The phoneMemory preference defaults to true; when it is false and getRemovableStorage
		// finds nothing, phone memory is used anyway.
		if (preferences.getBoolean("phoneMemory", true)) {
			this.currentDirectory = Environment.getExternalStorageDirectory()
					.toString();
		} else {
			// Removable storage, or phone memory when there is none.
			File removable = getRemovableStorage();
			this.currentDirectory = (removable != null ? removable : Environment.getExternalStorageDirectory())
					.toString();
		}

		loadDirectory(this.currentDirectory);
		// A stored value of "-1" stands for having no default remote folder.
		remoteDirectory = preferences.getString("defaultRemoteDirectory", "-1");
		// Fragment arguments are used when there is no saved state, so the address passed in at
		// creation is read on first display.
		if (savedInstanceState == null)
			savedInstanceState = getArguments();
		if (savedInstanceState != null) {
			try {
				remoteIpAddress = savedInstanceState
						.getString(GlobalVars.str_DESTINATION_IP);
				remoteIpAddress = remoteIpAddress.substring(
						remoteIpAddress.lastIndexOf(" ") + 1);
				remoteIpAddress = remoteIpAddress.replace(" - ", "");
			} catch (Exception e) {
			}
		} else {
			remoteIpAddress = preferences.getString("defaultIPAddress",
					"127.0.0.1");
		}

		SetFloatingButtonLocation();
	}

	/**
	 * Renders one row per entry name, with an icon chosen from the folder state of entryPaths at
	 * the same position or from the name's extension.
	 */
	private class FileListAdapter extends
			ArrayAdapter<String> {
		private Context context;

		public FileListAdapter(Context context, ArrayList<String> objects) {
			super(objects);
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Rows are recycled, so every view inside is reset below instead of trusting what a
			// reused row showed before.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(this.context);
				convertView = inflater.inflate(
						R.layout.android_file_browser_row, parent, false);
			}

			ImageView imgIcon = (ImageView) convertView
					.findViewById(R.id.row_Icon);
			ImageView imgFileInfo = (ImageView) convertView
					.findViewById(R.id.row_Icon_right);
			// Clears any click listener a recycled row may carry.
			imgFileInfo.setOnClickListener(null);
			TextView txtTitle = (TextView) convertView
					.findViewById(R.id.txtDirNames);

			// This is the entry's display name, not its path; extension checks run on the name.
			String filePath = getItem(position);
			if (filePath.equals("..")) {

				Picasso.with(context).load(R.drawable.ic_icon_back)
						.into(imgIcon);

			} else {

				if (new File(entryPaths.get(position)).isDirectory()) {
					Picasso.with(context).load(R.drawable.ic_folder)
							.into(imgIcon);
				} else {
					// Extensions are compared after lowercasing, so "Song.MP3" becomes "song.mp3"
					// and gets the music icon; the first matching branch wins.
					if (filePath.toLowerCase(Locale.getDefault())
							.endsWith(".rar")
							|| filePath.toLowerCase(Locale.getDefault())
									.endsWith(".zip")
							|| filePath.toLowerCase(Locale.getDefault())
									.endsWith(".7zip")
							|| filePath.toLowerCase(Locale.getDefault())
									.endsWith(".tgz")
							|| filePath.toLowerCase(Locale.getDefault())
									.endsWith(".tar")) {

						Picasso.with(context).load(R.drawable.ic_zip)
								.into(imgIcon);

					} else if (filePath.toLowerCase(Locale.getDefault())
							.endsWith(".mp3")
							|| filePath.toLowerCase(Locale.getDefault())
									.endsWith(".wma")
							|| filePath.toLowerCase(Locale.getDefault())
									.endsWith(".ogg")
							|| filePath.toLowerCase(Locale.getDefault())
									.endsWith(".wav")) {

						Picasso.with(context).load(R.drawable.ic_musicfile)
								.into(imgIcon);

					} else if (filePath.toLowerCase(Locale.getDefault())
							.endsWith(".avi")
							|| filePath.toLowerCase(Locale.getDefault())
									.endsWith(".mov")
							|| filePath.toLowerCase(Locale.getDefault())
									.endsWith(".mpeg")
							|| filePath.toLowerCase(Locale.getDefault())
									.endsWith(".mp4")) {

						Picasso.with(context).load(R.drawable.ic_video)
								.into(imgIcon);

					} else if (filePath.toLowerCase(Locale.getDefault())
							.endsWith(".png")
							|| filePath.toLowerCase(Locale.getDefault())
									.endsWith(".jpg")
							|| filePath.toLowerCase(Locale.getDefault())
									.endsWith(".gif")) {

						// Images show a 50 by 50 center-cropped thumbnail loaded from the file
						// itself rather than a fixed icon.
						Picasso.with(context)
								.load(new File(entryPaths.get(position)))
								.resize(50, 50).centerCrop().into(imgIcon);

					} else if (filePath.toLowerCase(Locale.getDefault())
							.endsWith(".txt")) {
						Picasso.with(context).load(R.drawable.ic_textfiles)
								.into(imgIcon);
					} else if (filePath.toLowerCase(Locale.getDefault())
							.endsWith(".html")) {
						Picasso.with(context).load(R.drawable.ic_harddisk)
								.into(imgIcon);
					} else if (filePath.toLowerCase(Locale.getDefault())
							.endsWith(".xml")) {
						Picasso.with(context).load(R.drawable.ic_xml)
								.into(imgIcon);
					} else if (filePath.toLowerCase(Locale.getDefault())
							.endsWith(".rc")) {
						Picasso.with(context).load(R.drawable.ic_rc)
								.into(imgIcon);
					} else if (filePath.toLowerCase(Locale.getDefault())
							.endsWith(".sh")) {
						Picasso.with(context).load(R.drawable.ic_shellscripts)
								.into(imgIcon);
					} else if (filePath.toLowerCase(Locale.getDefault())
							.endsWith(".prop")) {
						Picasso.with(context).load(R.drawable.ic_prop)
								.into(imgIcon);
					} else if (filePath.toLowerCase(Locale.getDefault())
							.endsWith(".doc")
							|| filePath.toLowerCase(Locale.getDefault())
									.endsWith(".docx")) {
						Picasso.with(context).load(R.drawable.ic_word)
								.into(imgIcon);
					} else if (filePath.toLowerCase(Locale.getDefault())
							.endsWith(".pdf")) {
						Picasso.with(context).load(R.drawable.ic_pdf)
								.into(imgIcon);
					} else {
						Picasso.with(context).load(R.drawable.ic_file)
								.into(imgIcon);
					}
				}
			}

			txtTitle.setText(getItem(position));

			return convertView;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {

		// Stored because the send may only start later, after a remote folder is chosen in another
		// activity.
		selectedIndex = position;
		// Re-read on each long press so a default folder changed in settings applies at once.
		remoteDirectory = preferences.getString("defaultRemoteDirectory", "-1");
		// A new SendFiles is made for each long press; onActivityResult with result code int_SAVE
		// sends through this same object.
		sendFiles = new SendFiles(AndroidBrowserActivity.this, this, context);
		new CustomDialog(context,
				getResources().getString(R.string.app_name), getResources()
						.getString(R.string.str_file_click),
				getResources().getString(R.string.str_send), getResources()
						.getString(R.string.str_cancel))
				.setClickListener(new CustomDialog.ClickListener() {

					@Override
					public void onConfirmClick() {
						if (remoteDirectory.equals("-1")) {
							// No default remote directory: let the user pick one
							Intent intent = new Intent(context,
									ComputerFilesBrowser.class);
							intent.putExtra(GlobalVars.str_DESTINATION_IP,
									remoteIpAddress);
							startActivityForResult(intent,
									GlobalVars.int_OPEN);
						} else {
							if (uploadInProgress) {

								SuperCardToast superCardToast = new SuperCardToast(
										getActivity(), SuperToast.Type.STANDARD);
								superCardToast.setDuration(SuperToast.Duration.LONG);
								superCardToast
										.setText(getResources()
												.getString(
														R.string.str_wait_for_lan_upload)
												+ " "
												+ getResources()
														.getString(
																R.string.str_before_starting_new));
								superCardToast.show();
							}
							// Marked before execute so the progress callbacks label the toast as
							// an upload.
							uploadInProgress = true;
							transferFileName = entryNames.get(selectedIndex);
							sendFiles.execute(new String[] { remoteIpAddress,
									entryPaths.get(selectedIndex),
									remoteDirectory });
						}
					}

					@Override
					public void onCancelClick() {
					}
				}).show();

		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}

	public static File getRemovableStorage() {
		// SECONDARY_STORAGE holds colon-separated mount paths; for "/storage/sdcard1:/storage/usb"
		// the first one that exists as a directory is returned. An unset or empty variable, or no
		// existing directory, gives null.
		String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
		if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
			String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(":");
			for (String rawSecondaryStorage : rawSecondaryStorages) {
				File file = new File(rawSecondaryStorage);
				if (file.isDirectory()) {
					return file;
				}
			}
		}
		return null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.android_file_browser_menu, menu);
		// The memory chooser is the action view of the first menu item; its position 0 means phone
		// memory and 1 means removable storage.
		memorySpinner = (Spinner) menu.getItem(0).getActionView();
		// The menu can be built before onActivityCreated has loaded preferences, so they are
		// fetched here when still null.
		if (this.preferences == null)
			this.preferences = PreferenceManager
					.getDefaultSharedPreferences(this.context);
		if (this.preferences.getBoolean("phoneMemory", true)) {
			memorySpinner.setSelection(0);
		} else {
			memorySpinner.setSelection(1);
		}

		memorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {

				SharedPreferences.Editor editor = preferences.edit();
				// The choice is saved before the removable path is checked, so it is written even
				// when the fallback below applies.
				editor.putBoolean("phoneMemory", position == 0);
				editor.commit();

				try {
					// getRemovableStorage returns null when there is no removable volume, so
					// getPath throws NullPointerException and the catch below handles that case.
					currentDirectory = (position == 0) ? Environment
							.getExternalStorageDirectory().getPath()
							: getRemovableStorage().getPath();
				} catch (NullPointerException e) {
					// No removable storage found: fall back to phone memory
					currentDirectory = Environment.getExternalStorageDirectory()
							.getPath();
					memorySpinner.setSelection(0);
					SuperToast.create(context,
							getString(R.string.str_no_sdcard), SuperToast.Duration.LONG,
							SuperToast.Animations.POPUP).show();
				}

				// The other storage's root starts a new history.
				arr_UpDirectories.clear();
				loadDirectory(currentDirectory);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Called from outside to handle back navigation: it pops one history level or, at the root,
	 * asks whether to end the app.
	 */
	public void GoBack() {

		// 0 array size means the current directory is the root directory
		if (arr_UpDirectories.size() != 0) {
			File parentDirectory = new File(
					arr_UpDirectories.get(arr_UpDirectories.size() - 1));

			// If the stored parent is no longer a directory, nothing is popped and the view stays
			// where it is.
			if (parentDirectory.isDirectory()) {
				/*
				 * The current directory is not the root. Remove the last
				 * directory from Array List as we are going up Directory
				 */
				arr_UpDirectories.remove(arr_UpDirectories.size() - 1);
				/*
				 * This is the name of the parent directory. passing it to
				 * loadDirectory method will load the parent directory.
				 */

				loadDirectory(parentDirectory.getPath());
			}
		} else {
			// Exit application
			new CustomDialog(
					context,
					getResources().getString(R.string.app_name),
					getResources().getString(R.string.str_exit_confirmation),
					getResources().getString(R.string.str_yes),
					getString(R.string.str_no))
					.setClickListener(new CustomDialog.ClickListener() {

						@Override
						public void onConfirmClick() {
							// Confirming ends the whole process rather than only finishing the
							// activity.
							android.os.Process.killProcess(android.os.Process
									.myPid());
						}

						@Override
						public void onCancelClick() {
						}
					}).show();

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		try {

			// The outer try around this handler swallows any exception, such as a position outside
			// entryPaths.
			String selectedFileName = entryPaths.get(position);

			if (selectedFileName.equals("..")) {
				// If selected filename is .. means go up

				File parentDirectory = new File(
						arr_UpDirectories.get(arr_UpDirectories.size() - 1));

				if (parentDirectory.isDirectory()) {
					/*
					 * The current directory is not the root. Remove the last
					 * directory from Array List as we are going up Directory
					 */
					arr_UpDirectories.remove(arr_UpDirectories.size() - 1);
					/*
					 * This is the name of the parent directory. passing it to
					 * loadDirectory method will load the parent directory.
					 */

					loadDirectory(parentDirectory.getPath());
				}
			} else {
				File clickedFile = new File(entryPaths.get(position));

				if (clickedFile.isDirectory()) {
					// if clicked item is a folder
					// add the currently occupied path in up directory array
					// list.
					// that will enable us to go back

					arr_UpDirectories.add(this.currentDirectory);

					loadDirectory(entryPaths.get(position));

				} else {
					try {
						Intent i = new Intent();
						i.setAction(android.content.Intent.ACTION_VIEW);
						String fileName = clickedFile.getName();
						// The MIME type comes from the text after the last dot, lowercased, so
						// "Report.PDF" looks up "pdf". A name without a dot uses the whole name as
						// the extension.
						String myMime = MimeTypeMap.getSingleton()
								.getMimeTypeFromExtension(fileName.substring(
										fileName.lastIndexOf(".") + 1).toLowerCase());
						i.setDataAndType(Uri.fromFile(clickedFile), myMime);
						startActivityForResult(i, 0);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(
								context,
								getResources().getText(
										R.string.str_error_open),
								Toast.LENGTH_LONG).show();
					}
				}
			}

		} catch (Exception e) {
		}
	}

	@Override
	public void ProgressUpdated(Integer... values) {

		// values[2] is the total number of files to be transferred
		if (values.length > 4 && values[4] == 1)
			this.progressStarted = false;
		// The toast is created only on the first callback of a transfer, and its message is fixed
		// then from uploadInProgress and transferFileName.
		if (this.progressToast == null) {
			this.IsDownloading = true;
			this.progressToast = new SuperCardToast(getActivity(),
					SuperToast.Type.PROGRESS_HORIZONTAL);
			this.progressToast.setIndeterminate(true);
			if (!uploadInProgress) {
				String string = transferFileName;
				// An empty transferFileName falls back to the title that SendFiles reports.
				if (string == null || string.length() == 0)
					string = sendFiles.FileTitle;

				progressMessage = getResources().getString(R.string.str_warning)
						+ ": " + string;
				progressToast.setText(progressMessage);

			}

			else {
				progressMessage = getResources().getString(
						R.string.str_uploading) + ": " + transferFileName;
				this.progressToast.setText(progressMessage);
			}
			this.progressToast.show();
		}

		if (!this.progressStarted) {
			// values[0] is the maximum and values[1] the current progress.
			this.progressToast.setMaxProgress(values[0]);
			progressStarted = true;
			this.completeToast = null;
		}

		this.progressToast.setProgress(values[1]);
		if (values[2] == 1) {
			this.progressToast.setText(progressMessage);
		} else {
			// With several files the text adds a counter such as "2 / 5", where the first number
			// is SendFiles.FilePosition and the second is values[2].
			this.progressToast.setText(progressMessage + "\n"
					+ getString(R.string.str_file_count) + " "
					+ sendFiles.FilePosition + " / " + values[2]);
		}

	}

	@Override
	public void LanDownloadComplete(String FileAddress) {
		if (this.progressToast != null) {
			this.progressToast.dismiss();

			this.progressStarted = false;
			this.progressToast = null;
		}

		// completeToast is cleared when progress starts, so it is always rebuilt here; both
		// branches set the same text.
		if (this.completeToast == null) {
			if (!uploadInProgress) {
				this.completeToast = new SuperCardToast(this.getActivity(),
						SuperToast.Type.STANDARD);
				this.completeToast.setText(getResources().getString(
						R.string.str_upload_complete));

			} else {
				this.completeToast = new SuperCardToast(this.getActivity(),
						SuperToast.Type.STANDARD);
				this.completeToast.setText(getResources().getString(
						R.string.str_upload_complete));
				uploadInProgress = false;
			}
			completeToast.setDuration(SuperToast.Duration.LONG);
		}
		this.completeToast.show();
		this.completeToast = null;
		this.IsDownloading = false;
		this.uploadInProgress = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onActivityCreated, so the chosen computer survives the fragment being
		// recreated.
		outState.putString(GlobalVars.str_DESTINATION_IP, remoteIpAddress);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Handles the folder picked after a long press with no default remote folder; the folder
		// name is taken from extra "5" when present, otherwise from extra "3".
		if (resultCode == GlobalVars.int_SAVE) {

			String remoteFolder = "";
			if (data.hasExtra("5"))
				remoteFolder = data.getStringExtra("5");
			else
				remoteFolder = data.getStringExtra("3");
			// The warning does not stop the send that follows.
			if (uploadInProgress) {

				SuperCardToast superCardToast = new SuperCardToast(
						getActivity(), SuperToast.Type.STANDARD);
				superCardToast.setDuration(SuperToast.Duration.LONG);
				superCardToast.setText(getResources().getString(
						R.string.str_wait_for_lan_upload)
						+ " "
						+ getResources().getString(
								R.string.str_before_starting_new));
				superCardToast.show();
			}
			sendFiles.execute(new String[] { remoteIpAddress,
					entryPaths.get(selectedIndex), remoteFolder });
		}

	}

	/**
	 * Takes the same arguments as onActivityResult and is public, so other code can forward
	 * results to this fragment.
	 */
	public void serveActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == GlobalVars.int_SEND_TO_COMPUTER) {
			// The name is taken before the send starts, so the progress toast can label the
			// upload.
			transferFileName = this.entryNames.get(this.selectedIndex);

			String remoteFolder = data.getStringExtra("5");
			if (uploadInProgress) {

				SuperCardToast superCardToast = new SuperCardToast(
						getActivity(), SuperToast.Type.STANDARD);
				superCardToast.setDuration(SuperToast.Duration.LONG);
				superCardToast.setText(getResources().getString(
						R.string.str_wait_for_lan_upload)
						+ " "
						+ getResources().getString(
								R.string.str_before_starting_new));
				superCardToast.show();
			}
			uploadInProgress = true;
			(sendFiles = new SendFiles(AndroidBrowserActivity.this,
					AndroidBrowserActivity.this, context)).execute(new String[] {
					remoteIpAddress, entryPaths.get(selectedIndex),
					remoteFolder });
		} else if (resultCode == GlobalVars.int_SELECTED_FILE) {
			String selectedPath = data.getStringExtra(GlobalVars.str_FILENAME);

			if (IsDownloading) {

				SuperCardToast superCardToast = new SuperCardToast(
						getActivity(), SuperToast.Type.STANDARD);
				superCardToast.setDuration(SuperToast.Duration.LONG);
				superCardToast.setText(getResources().getString(
						R.string.str_wait_for_lan_download)
						+ " "
						+ getResources().getString(
								R.string.str_before_starting_new));
				superCardToast.show();
			}
			// The remote path uses backslashes, so the text after the last one is the file name:
			// "C:\Docs\a.txt" gives "a.txt".
			transferFileName = selectedPath.substring(selectedPath
					.lastIndexOf("\\") + 1);

			System.out.println("Current Directory Is: " + selectedPath);
			// Downloads into currentDirectory; the two listeners below drive their own toast,
			// separate from the upload toast.
			DownloadFiles downloadFiles = new DownloadFiles(
					new OnLanDownloadComplete() {

						@Override
						public void LanDownloadComplete(String FileAddress) {
							if (lanDownloadToast != null) {
								lanDownloadToast.dismiss();

								progressStarted = false;
								lanDownloadToast = null;
							}

							if (downloadCompleteToast == null) {

								downloadCompleteToast = new SuperCardToast(getActivity(),
										SuperToast.Type.STANDARD);
								// A failed download hands on "".
								downloadCompleteToast
										.setText(getResources().getString(FileAddress.length() == 0
												? R.string.str_download_failed
												: R.string.str_download_complete));

								downloadCompleteToast.setDuration(SuperToast.Duration.LONG);
							}
							downloadCompleteToast.show();
							downloadCompleteToast = null;
							IsDownloading = false;
							uploadInProgress = false;
							// The folder is reloaded so the downloaded file shows up in the list.
							loadDirectory(currentDirectory);

						}
					}, new OnDownloadProgress() {

						@Override
						public void ProgressUpdated(Integer... values) {

							try {
								// For downloads the index order differs from uploads: values[1] is
								// the maximum, values[0] the progress, and values[2] and values[3]
								// form the counter shown as "( 2 / 5 )".
								if (values[4] == 1)
									progressStarted = false;
								if (lanDownloadToast == null) {
									IsDownloading = true;
									lanDownloadToast = new SuperCardToast(
											getActivity(),
											SuperToast.Type.PROGRESS_HORIZONTAL);
									lanDownloadToast.setIndeterminate(true);

									progressMessage = getResources()
											.getString(R.string.str_warning)
											+ ": " + transferFileName;

									lanDownloadToast.setText(progressMessage
											+ " ( " + values[2] + " / "
											+ values[3] + " )");

									lanDownloadToast.show();
								}

								if (!progressStarted) {
									lanDownloadToast.setMaxProgress(values[1]);
									progressStarted = true;
									downloadCompleteToast = null;
								}

								lanDownloadToast.setProgress(values[0]);

								lanDownloadToast.setText(progressMessage
										+ " ( " + values[2] + " / "
										+ values[3] + " )");

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, context);
			// The arguments are the computer's address, the local folder to save into, and the
			// remote file path.
			downloadFiles.execute(new String[] { remoteIpAddress,
					currentDirectory, selectedPath });
		}

	}

}
