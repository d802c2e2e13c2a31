/*
 * Lets the user browse folders on the device's external storage and returns the path of the tapped
 * file. loadDirectory lists one folder into parallel name and path lists, folders first and files
 * after. FileRowAdapter draws one row per name and looks up the path at the same index to choose
 * an icon. onItemClick descends by pushing the current folder onto history and climbs back through
 * the ".." row by popping it. A tapped file finishes the chooser with its path under str_FILENAME
 * and result code int_SELECTED_FILE, while the cancel button closes without a result.
 */
package com.TorveNex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welneren.pro.GlobalVars;
import com.welneren.pro.R;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class AndroidFileChooser extends Activity implements AdapterView.OnItemClickListener
{
	private ListView fileList;
	private boolean firstLaunch = true;
	private ArrayList<String> dirNames;
	private ArrayList<String> fileNames;
	/**
	 * dirPaths first holds folder paths only. Once loadDirectory appends filePaths, it holds every
	 * row's path in the same order as dirNames.
	 */
	private ArrayList<String> dirPaths;
	private ArrayList<String> filePaths;
	/**
	 * Folder now shown. It is pushed onto history when the user descends.
	 */
	private String currentDir = "";
	/**
	 * Stack of parent folders, whose last entry is the one ".." returns to. It is empty at the
	 * starting folder.
	 */
	private ArrayList<String> history;
	private Context context;

	@Override
	public void onCreate(Bundle SavedInstanceState)
	{
		super.onCreate(SavedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);


		setContentView(R.layout.activity_android_file_chooser);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// 80% of the screen height, for example 1600 pixels on a 2000-pixel screen.
		int height = (int) (metrics.heightPixels * 0.8);

		this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);

		Button dialogbtnDismiss = (Button) findViewById(R.id.android_file_chooser_dialog_custom_cancel);

		Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "Roboto-Medium.ttf");

		dialogbtnDismiss.setTypeface(typeface);

		TextView dialogTitle = (TextView) findViewById(R.id.android_file_chooser_dialog_custom_title);

		dialogTitle.setTypeface(typeface);

		dialogbtnDismiss.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});

		context = this;

		fileList = (ListView) findViewById(R.id.android_file_chooser_list);
		fileList.setOnItemClickListener(this);

		if (firstLaunch)
		{
			history = new ArrayList<String>();
			// Browsing starts at the external storage directory with an empty history.
			loadDirectory(Environment.getExternalStorageDirectory().toString());
			firstLaunch = false;

		}
		else
		{
			loadDirectory(currentDir);
		}

	}

	private void loadDirectory(String path)
	{
		currentDir = path;
		dirNames = new ArrayList<String>();
		dirPaths = new ArrayList<String>();
		filePaths = new ArrayList<String>();
		fileNames = new ArrayList<String>();

		File directory = new File(path);

		// A folder that cannot be read, or storage that is not mounted, lists as empty.
		File[] listed = directory.listFiles();
		for (File file : listed != null ? listed : new File[0])
		{
			if (file.isDirectory())
			{
				dirNames.add(file.getName());
				dirPaths.add(file.getPath());
			}
			else
			{
				fileNames.add(file.getName());
				filePaths.add(file.getPath());
			}
		}

		// Names and paths are sorted separately. All paths here share the folder's prefix, so they
		// sort in the same order as the names, and index i still pairs a name with its path. The
		// order is case-sensitive String order: "Zeta" comes before "alpha".
		Collections.sort(dirPaths);
		Collections.sort(dirNames);
		Collections.sort(filePaths);
		Collections.sort(fileNames);

		// ".." is offered only below the starting folder, since history is empty there. It is put
		// first after the sort, which would place names such as "(Old)" before it.
		if (history.size() != 0)
		{
			dirNames.add(0, "..");
			dirPaths.add(0, "..");
		}

		// Files are appended after all folders, so the two lists become the row lists, folders
		// first and then files.
		for (String s : filePaths)
			dirPaths.add(s);
		for (String s : fileNames)
			dirNames.add(s);

		// The folder is empty when no row is left but "..", which the starting folder lacks.
		if(dirNames.size()==(history.size()!=0 ? 1 : 0))
		{
			SuperCardToast.create(this,getString(R.string.str_empty_folder),SuperToast.Duration.LONG).show();
		}

		// The adapter gets dirNames for display but reads the activity's dirPaths by position, so
		// both must be filled before this point.
		FileRowAdapter adapter=new FileRowAdapter(context,dirNames);

		AlphaInAnimationAdapter aAdapter=new AlphaInAnimationAdapter(adapter);

		aAdapter.setAbsListView(fileList);

		fileList.setAdapter(aAdapter);


	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		try
		{
			// The ".." row can only be at position 0, and it exists only when history has an
			// entry.
			if (dirPaths.get(position).equals(".."))
			{
				File upFile = new File(history.get(history.size() - 1));
				// The parent is popped and opened only if it is still a directory. Otherwise the
				// tap does nothing.
				if (upFile.isDirectory())
				{
					history.remove(history.size() - 1);
					loadDirectory(upFile.getPath());
				}
			}
			else
			{
				File file = new File(dirPaths.get(position));
				if (file.isDirectory())
				{
					// The folder being left is saved so ".." can return to it.
					history.add(currentDir);
					loadDirectory(dirPaths.get(position));
				}
				else
				{
					// The caller receives the file's full path, not just its name.
					Intent intent = new Intent();
					intent.putExtra(GlobalVars.str_FILENAME, file.getPath());

					setResult(GlobalVars.int_SELECTED_FILE, intent);

					finish();
				}
			}

		}

		catch (Exception e)
		{
		}

	}

	private class FileRowAdapter extends ArrayAdapter<String>
	{

		private Context context;

		public FileRowAdapter(Context context, ArrayList<String> items)
		{
			// The list passed in is dirNames from loadDirectory, one entry per row.
			super(items);
			this.context = context;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{

			// A recycled row view is reused; only its icon and text are set again below.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(context)
						.inflate(R.layout.android_file_browser_row, parent, false);
			}

			ImageView rowIcon = (ImageView) convertView.findViewById(R.id.row_Icon);
			TextView txtFileName = (TextView) convertView.findViewById(R.id.txtDirNames);

			// Branches below are tried in order and the first match wins. Extension checks use the
			// lowercased name, so "Song.MP3" gets the music icon.
			String fileName = getItem(position);

			if (fileName.equals(".."))
			{
				Picasso.with(context).load(R.drawable.ic_icon_back).into(rowIcon);
			}
			else if (new File(dirPaths.get(position)).isDirectory())
			{
				// Rows reach here when the path at the same position is a directory on disk.
				Picasso.with(context).load(R.drawable.ic_folder).into(rowIcon);
			}
			else if (fileName.toLowerCase().endsWith(".rar") || fileName.toLowerCase().endsWith(".zip") || fileName.toLowerCase()
					.endsWith(".7zip") || fileName.toLowerCase().endsWith(".tgz") || fileName.toLowerCase()
					.endsWith(".tar"))
			{
				Picasso.with(context).load(R.drawable.ic_zip).into(rowIcon);
			}
			else if (fileName.toLowerCase().endsWith(".mp3") || fileName.toLowerCase().endsWith(".wma") || fileName.toLowerCase()
					.endsWith(".ogg") || fileName.toLowerCase().endsWith(".wav"))
			{

				Picasso.with(context).load(R.drawable.ic_musicfile).into(rowIcon);
			}
			else if (fileName.toLowerCase().endsWith(".avi") || fileName.toLowerCase().endsWith(".mov") || fileName.toLowerCase()
					.endsWith(".mpeg") || fileName.toLowerCase().endsWith(".mp4"))
			{
				Picasso.with(context).load(R.drawable.ic_video).into(rowIcon);
			}
			else if (fileName.toLowerCase().endsWith(".png") || fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase()
					.endsWith(".gif"))
			{
				// Images show a thumbnail of the file itself, scaled and cropped to 50 by 50.
				Picasso.with(context).load(new File(dirPaths.get(position))).resize(50,50).centerCrop().into(rowIcon);
			}
			else if (fileName.toLowerCase().endsWith(".txt"))
			{
				Picasso.with(context).load(R.drawable.ic_textfiles).into(rowIcon);
			}
			else if (fileName.toLowerCase().endsWith(".html"))
			{
				Picasso.with(context).load(R.drawable.ic_harddisk).into(rowIcon);
			}
			else if (fileName.toLowerCase().endsWith(".xml"))
			{
				Picasso.with(context).load(R.drawable.ic_xml).into(rowIcon);
			}
			else if (fileName.toLowerCase().endsWith(".rc"))
			{
				Picasso.with(context).load(R.drawable.ic_rc).into(rowIcon);
			}
			else if (fileName.toLowerCase().endsWith(".sh"))
			{
				Picasso.with(context).load(R.drawable.ic_shellscripts).into(rowIcon);
			}
			else if (fileName.toLowerCase().endsWith(".prop"))
			{
				Picasso.with(context).load(R.drawable.ic_prop).into(rowIcon);
			}
			else if (fileName.toLowerCase().endsWith(".doc") || fileName.toLowerCase().endsWith(".docx"))
			{
				Picasso.with(context).load(R.drawable.ic_word).into(rowIcon);
			}
			else if (fileName.toLowerCase().endsWith(".pdf"))
			{
				Picasso.with(context).load(R.drawable.ic_pdf).into(rowIcon);
			}
			else
			{
				// Any other extension, or none, gets the generic file icon.
				Picasso.with(context).load(R.drawable.ic_file).into(rowIcon);
			}

			txtFileName.setText(getItem(position));



			return convertView;


		}

	}
}
