/*
 * Lets the user pick audio files from folders listed through a ComputerNavigationClass for the
 * host passed in str_DESTINATION_IP, and collects them into a MusicPlayList for the caller. Folder
 * state lives in that navigation object. GetDirectoryMap fills its name and full-path lists off
 * the UI thread, then populateList shows them. Tapping a folder pushes the current address onto
 * lstBackDirs before fetching, and Back pops it, so the two stay paired. A single tap adds one
 * file through AddToList, select-all adds every audio file of the folder through AddItemsPlaylist,
 * and save returns the list only when it has entries.
 */
package com.TorveNex;

import adapters.AddPlaylistItemsAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welneren.pro.GlobalVars;
import com.welneren.pro.R;
import com.welneren.pro.classes.ComputerNavigationClass;
import com.welneren.pro.classes.Objects.MusicFile;
import com.welneren.pro.classes.Objects.MusicPlayList;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;

import java.util.ArrayList;

import uk.me.lewisdeane.ldialogs.CustomDialog;

public class AddPlayListItems extends Activity implements AdapterView.OnItemClickListener
{
	private ComputerNavigationClass navigation;
	private ListView listView;
	private MusicPlayList playList;
	private String host;
	private Context context;
	/**
	 * Id for each file added by a single tap. It starts at 0 for every new activity instance and
	 * rises by one per add.
	 */
	private Integer fileCounter=0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_play_list_items);

		try
		{

			// If the extra is absent, playList stays null; AddToList or AddItemsPlaylist creates
			// one on the first add.
			playList=(MusicPlayList)getIntent().getSerializableExtra(GlobalVars.str_CURRENT_PLAYLIST);

			listView=(ListView)findViewById(R.id.add_playlist_item_listview);
			context=this;
			host=getIntent().getStringExtra(GlobalVars.str_DESTINATION_IP);

			// Later fetches, taps and back steps all read and change this navigation object's
			// lists.
			navigation=new ComputerNavigationClass(host);

			listView.setOnItemClickListener(this);

			// -1 is the index passed for the first listing. With no path set, doInBackground hands
			// it to getDirectoryContent(int).
			new GetDirectoryMap().execute(-1);
		}
		catch(Exception e)
		{
			// A failure during setup is shown as a dialog with the exception text, and the
			// activity stays open.
			new AlertDialog.Builder(this)
				.setMessage(e.toString())
				.show();
		}


	}

	private void populateList()
	{
		// Rows come from navigation.lstComputerDirs as it stands after the fetch. Their positions
		// are the indexes that onItemClick and AddToList use against both navigation lists.
		AddPlaylistItemsAdapter adapter=new AddPlaylistItemsAdapter(context,navigation.lstComputerDirs);

		AlphaInAnimationAdapter aAdapter=new AlphaInAnimationAdapter(adapter);

		aAdapter.setAbsListView(listView);

		listView.setAdapter(aAdapter);
	}

	public class GetDirectoryMap extends AsyncTask<Integer,Integer,ArrayList<String>>
	{
		private String path;

		public GetDirectoryMap(){}

		/**
		 * Used for going back. The caller passes the last entry of lstBackDirs and this
		 * constructor removes it, on the calling thread before execute, so each Back press pops
		 * one level.
		 */
		public GetDirectoryMap(String Path)
		{
			path=Path;
			navigation.lstBackDirs.remove(navigation.lstBackDirs.size()-1);
		}

		@Override
		protected ArrayList<String> doInBackground(Integer... integers)
		{
			// A path from the back constructor takes priority. Otherwise the first integer is the
			// row index to open, or -1 at start.
			if(path!=null)
				return navigation.getDirectoryContent(path);
			else
				return navigation.getDirectoryContent(integers[0]);
		}

		@Override
		protected void onPostExecute(ArrayList<String> Result)
		{
			// Removing ".." from both lists together keeps each name at the same index as its full
			// path, which AddToList relies on. Moving up is left to the Back key.
			navigation.lstComputerDirs.remove("..");
			navigation.lstComputerFullPath.remove("..");

			populateList();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_play_list_items, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled=true;
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		try
		{

			if (id == R.id.add_playlist_item_cancel)
			{
				// Cancel ends without setResult, so no playlist goes back to the caller.
				finish();
			}
			else if (id == R.id.add_playlist_item_save)
			{

				// A null or empty playlist is not returned. The user gets a notice instead and
				// stays on this screen.
				if(playList!=null && playList.getPlayList().size()!=0)
				{
					Intent intent =new Intent();

					intent.putExtra(GlobalVars.str_CURRENT_PLAYLIST, playList);

					setResult(GlobalVars.int_CURRENT_PLAYLIST,intent);

					finish();
				}
				else
				{
					CustomDialog dialog=new CustomDialog(context,getString(R.string.app_name),getString(R.string.str_list_empty),getString(R.string.str_OK));

					dialog.show();

				}

			}
			else if (id == R.id.add_playlist_item_select_all)
			{

				// Select-all is refused while CurrentAddress is null or "-1".
				if(navigation.CurrentAddress!=null && !navigation.CurrentAddress.equals("-1"))
				{
					try
					{
						// The constructor runs here on the UI thread, showing the progress toast
						// and creating the playlist if needed, before the loop starts in the
						// background.
						new AddItemsPlaylist(this).execute();
					}
					catch(Exception e)
					{
						new AlertDialog.Builder(context)
								.setMessage(e.toString())
								.show();
					}
				}
				else
				{
					CustomDialog dialog=new CustomDialog(context,getString(R.string.app_name),getString(R.string.str_not_allowed),getString(R.string.str_OK));

					dialog.setClickListener(new CustomDialog.ClickListener()
					{
						@Override
						public void onConfirmClick()
						{

						}

						@Override
						public void onCancelClick()
						{

						}
					});

					dialog.show();
				}

			}
			else
				handled= super.onOptionsItemSelected(item);
		}
		catch(Exception e)
		{
			new AlertDialog.Builder(context)
				.setMessage(e.toString())
				.show();
			// After a failure the item also goes to the base class, whose answer becomes the
			// return value.
			handled= super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onBackPressed()
	{
		// With no saved address, Back closes the screen without a result. Otherwise the last
		// address is read here and popped by the GetDirectoryMap constructor.
		if (navigation.lstBackDirs.size() == 0)
		{
			finish();
		}
		else
		{
			new GetDirectoryMap(navigation.lstBackDirs.get(navigation.lstBackDirs.size() - 1)).execute();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
	{

		// Names ending in a backslash are folders. The current address is saved before the fetch
		// so Back can return to it.
		if (navigation.lstComputerDirs.get(i).endsWith("\\"))
		{
			navigation.lstBackDirs.add(navigation.CurrentAddress);
			new GetDirectoryMap().execute(i);
		}
		else
		{
			// AddToList reads the row index from a view's tag, so a throwaway view carries
			// position i.
			View tmpView=new View(context);
			tmpView.setTag(i);

			AddToList(tmpView);
		}
	}

	public void AddToList(View view)
	{
		SuperCardToast toast=new SuperCardToast(this, SuperToast.Type.STANDARD);
		toast.setDuration(SuperToast.Duration.LONG);

		// The tag is turned into text and parsed, so it must hold an integer.
		Integer position=Integer.valueOf(view.getTag().toString());


		if(playList==null)
		playList=new MusicPlayList();

		String filePath=navigation.lstComputerDirs.get(position);

		// Only these four extensions are added, and the match is case sensitive: "a.mp3" is added,
		// "A.MP3" is not. Other files add nothing.
		if(filePath.endsWith(".mp3") || filePath.endsWith(".flac") || filePath.endsWith(".ogg") || filePath.endsWith(".wav"))
		{
			// Name and full path come from the same index of the two navigation lists. Example:
			// with fileCounter at 2, this file gets id 2 and the counter moves to 3.
			MusicFile file=new MusicFile(navigation.lstComputerDirs.get(position),navigation.lstComputerFullPath.get(position),fileCounter++);

			playList.AddToPlaylist(file);

			toast.setText(getString(R.string.str_added_item) + " " + file.getTitle());

		}
		else if (filePath.endsWith("\\"))
		{
			toast.setText(getString(R.string.str_cannot_add_folders));
		}

		toast.show();


	}

	public class AddItemsPlaylist extends AsyncTask<ArrayList<String>,Integer,Boolean>
	{
		private Activity activity;
		private SuperCardToast progressToast;
		private String progressMessage;

		public AddItemsPlaylist(Activity activity)
		{
			this.activity=activity;
			progressToast=new SuperCardToast(activity,SuperToast.Type.PROGRESS_HORIZONTAL);

			progressMessage=getString(R.string.str_adding_item);

			progressToast.setText(progressMessage);
			progressToast.show();

			if(playList==null)
				playList=new MusicPlayList();
		}

		@Override
		protected Boolean doInBackground(ArrayList<String>... arrayLists)
		{
			Boolean result;

			try
			{

				SuperCardToast toast = new SuperCardToast(activity, SuperToast.Type.PROGRESS_HORIZONTAL);

				toast.setMaxProgress(navigation.lstComputerDirs.size());

				for(int i=0;i<navigation.lstComputerDirs.size();i++)
				{
					String filePath=navigation.lstComputerDirs.get(i);

					if(filePath.endsWith(".mp3") || filePath.endsWith(".flac") || filePath.endsWith(".ogg") || filePath.endsWith(".wav"))
					{
						// Here the id is the row index i, and fileCounter is left unchanged.
						MusicFile file=new MusicFile(navigation.lstComputerDirs.get(i),navigation.lstComputerFullPath.get(i),i);

						playList.AddToPlaylist(file);

						// Progress is posted only for audio rows, as row index and row count.
						publishProgress(i,navigation.lstComputerDirs.size());
					}
				}

				result=true;

			}
			catch(Exception e)
			{
				// Any exception in the loop gives false. Files added before it stay in the
				// playlist.
				result=false;
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			// Example: with message M, row 3 of 10 reads "M3 / 10", with no space inserted after
			// the message.
			progressToast.setText(progressMessage + values[0] + " / " + values[1]);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			progressToast.dismiss();
			SuperCardToast toast = new SuperCardToast(activity, SuperToast.Type.STANDARD);

			if (result)
			{
				toast.setText(getString(R.string.str_items_added));
			}
			else
			{
				toast.setText(getString(R.string.str_failed_to_add));
			}

			toast.show();
		}
	}
}
