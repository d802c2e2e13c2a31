/*
 * Shows a folder of the device as a list and lets the user walk through it. onCreate picks the
 * start folder, loadDirectory fills two parallel lists of names and full paths and gives them to a
 * new LocalFilesAdapter, and every click handler ends in openItem. openItem reloads the list in
 * the same activity for a folder, or hands a file to another app. Both lists are replaced on every
 * load, and a row position indexes both.
 */
package com.welneren.pro;

import adapters.LocalFilesAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welneren.pro.classes.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Browses a folder of the device, extra "5" (external storage when missing), for example the one a
 * download went into. ".." goes up, a folder opens, a file opens with ACTION_VIEW.
 */
public class LocalFilesBrowserActivity extends Activity {

	private ListView fileList;
	private TextView titleText;
	/**
	 * Row labels, index-aligned with paths; the two are always rebuilt together.
	 */
	private ArrayList<String> names;
	private ArrayList<String> paths;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.SetTheme(this);
		setContentView(R.layout.local_files_activity);
		context = this;

		titleText = (TextView) findViewById(R.id.mainactivity_title);
		fileList = (ListView) findViewById(R.id.mainactivity_listview);
		fileList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openItem(position);
			}
		});

		String folder = getIntent().getStringExtra(GlobalVars.str_LocalDirectory);
		loadDirectory(folder == null ? Environment.getExternalStorageDirectory().getPath() : folder);
	}

	/** Lists ".." (when there is a parent), then the folders, then the files, each sorted by name. */
	private void loadDirectory(String path) {
		File dir = new File(path);
		ArrayList<String> dirNames = new ArrayList<String>();
		ArrayList<String> fileNames = new ArrayList<String>();
		names = new ArrayList<String>();
		paths = new ArrayList<String>();

		// listFiles returns null when the path is not a readable folder; the listing then holds at
		// most "..".
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory())
					dirNames.add(file.getName());
				else
					fileNames.add(file.getName());
			}
		}
		Collections.sort(dirNames);
		Collections.sort(fileNames);

		// A root has no parent, so no ".." row is added there.
		if (dir.getParent() != null) {
			names.add("..");
			paths.add(dir.getParent());
		}
		for (String s : dirNames) {
			names.add(s);
			paths.add(path + File.separator + s);
		}
		for (String s : fileNames) {
			names.add(s);
			paths.add(path + File.separator + s);
		}

		titleText.setText(dir.getName());
		fileList.setAdapter(new LocalFilesAdapter(context, names, paths));
	}

	private void openItem(int position) {
		// getPositionForView returns -1 for a view that is not in the list, and this check ignores
		// it.
		if (position < 0 || position >= paths.size())
			return;
		File file = new File(paths.get(position));
		if (file.isDirectory()) {
			loadDirectory(file.getPath());
		} else {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Text after the last dot; with no dot lastIndexOf gives -1, so the whole name is
				// used. For example "Report.PDF" gives "pdf" after lowercasing.
				String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
				intent.setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()));
				startActivity(intent);
			} catch (Exception e) {
				// Any failure to start a viewer, such as no app for the type, ends in a toast
				// instead of a crash.
				Toast.makeText(context, getResources().getText(R.string.str_error_open), Toast.LENGTH_LONG).show();
			}
		}
	}

	/** android:onClick of the row's overflow icon (row_folders): opens that row. */
	public void OverFlow_Navigation(View V) {
		openItem(fileList.getPositionForView(V));
	}

	/** android:onClick of the row's icon (row_folders): opens that row. */
	public void OnItemSelected(View V) {
		openItem(fileList.getPositionForView(V));
	}
}
