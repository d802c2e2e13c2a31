/*
 * Runs the main browsing screen: a navigation drawer switches between a remote-computer fragment
 * and a local-storage fragment, and a second drawer page lists saved favorite folders. Favorites
 * come from DatabaseHandler's parallel title and path lists and are shown through
 * FavoritesApdapter. Tapping a favorite fetches that folder's listing on a worker thread and posts
 * a MyListAdapter onto the computer fragment's list. A per-row overflow menu on the computer list
 * streams media, adds favorites and calls SendOrView. Most shared state sits in
 * computerFragment.comp, whose index-aligned name, full-path and back-stack lists are read by the
 * menus, back handling and state saving.
 */
package com.welneren.pro;

import Classes.ConfigKrzysiek;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.TorveNex.CreateNewDialog;
import com.TorveNex.MediaPlayerActivity;
import com.welneren.pro.classes.Objects.MusicFile;
import com.welneren.pro.classes.Objects.MusicPlayList;
import com.welneren.pro.classes.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.ikimuhendis.ldrawer.ActionBarDrawerToggle;
import com.ikimuhendis.ldrawer.DrawerArrowDrawable;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.changer.audiowife.AudioWife;

import uk.me.lewisdeane.ldialogs.CustomDialog;

public class DrawerActivity extends FragmentActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private DrawerLayout drawerLayout;
	private TextView titleText;
	private ActionBarDrawerToggle drawerToggle;
	private SharedPreferences preferences;
	private Context context;
	/**
	 * Rebuilt as a new instance on every showTab(1), so it always points at the fragment currently
	 * holding the computer tab, or at the last one shown if the local tab is open.
	 */
	private MainActivity computerFragment = null;
	private ViewFlipper viewFlipper;
	private FavoritesApdapter favoritesAdapter;
	private DatabaseHandler database;
	private ListView favoritesListView;
	private ProgressDialog progressDialog;
	private LinearLayout drawerContainer;

	private Button computerButton, androidButton, backButton, settingsButton,
			favoritesButton, aboutButton, feedbackButton, payButton, moreProductsButton;
	
	/**
	 * 1 means the computer tab is on screen and 0 the local tab; the drawer callbacks, back press,
	 * activity results and onResume branch on it. It starts at 1 to match the showTab(1) call in
	 * onCreate.
	 */
	private int displayedTab = 1;
	private AndroidBrowserActivity androidFragment = null;
	
	private DrawerArrowDrawable drawerArrow;

	/**
	 * Read once in onCreate; the value "0" makes onDestroy wipe the temp folder.
	 */
	private String deleteOption;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.SetTheme(this);
		setContentView(R.layout.drawer_activity);
		Utils.ApplyTint(this);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		context = this;
		
		// The default "0" means temp cleanup is on unless the user has stored another value.
		deleteOption = preferences.getString("tempdeleteoptions", "0");
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
		
		viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
		
		drawerContainer = (LinearLayout) findViewById(R.id.lstDrawerLayout);
		
		// isLayoutRtl is forced to false so the arrow always animates as in a left-to-right
		// layout, whatever the device locale.
		drawerArrow = new DrawerArrowDrawable(this) {
			@Override
			public boolean isLayoutRtl() {
				return false;
			}
		};
		
		Typeface font = Typeface.createFromAsset(getResources().getAssets(), "Roboto-Medium.ttf");
		
		aboutButton = (Button) findViewById(R.id.Drawer_btnAbout);
		computerButton = (Button) findViewById(R.id.Drawer_btnComputer);
		androidButton = (Button) findViewById(R.id.Drawer_btnAndroid);
		backButton = (Button) findViewById(R.id.drawer_btnBack);
		settingsButton = (Button) findViewById(R.id.drawer_btnSettings);
		favoritesButton = (Button) findViewById(R.id.drawer_btnFavorites);
		feedbackButton = (Button) findViewById(R.id.drawer_btnfeedback);
		payButton = (Button) findViewById(R.id.drawer_btnPay);
		moreProductsButton = (Button) findViewById(R.id.drawer_btnmoreproducts);
		titleText = (TextView) findViewById(R.id.drawer_activity_title);
		titleText.setTypeface(font);
		
		
		// Must be set before showTab(1) below, because showTab copies it into the new fragment's
		// arguments. The field initializer near onActivityResult runs at construction, so this
		// overwrites its empty string, possibly with null if the extra is missing.
		startDirectory = getIntent().getStringExtra(GlobalVars.str_DESTINATION_IP);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Both drawer callbacks restore the title from whichever fragment displayedTab says is
		// shown: the action bar title for the local tab, the fragment's own txtTitle for the
		// computer tab.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, drawerArrow, R.string.drawer_open, R.string.drawer_close) {
			
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (displayedTab == 0) {
					getActionBar().setTitle(androidFragment.ActionTitle);
				}else{
					computerFragment.txtTitle.setText(computerFragment.ActionTitle);
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (displayedTab == 0) {
					getActionBar().setTitle(androidFragment.ActionTitle);
				}else{
					computerFragment.txtTitle.setText(computerFragment.ActionTitle);
				}
			}
		};
		
		drawerLayout.setDrawerListener(drawerToggle);
		// Called only after drawerLayout and drawerContainer are assigned, since showTab closes
		// the drawer at its end.
		showTab(1);
		computerButton.setTypeface(null, Typeface.BOLD);
		
		// In the about dialog the confirm button does nothing; the second button, labelled with
		// the open source license text, comes back through onCancelClick and opens
		// LicenseAcitivity.
		aboutButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				CustomDialog customDialog = new CustomDialog(context, getResources().getString(R.string.title_activity_about), 
						getResources().getString(R.string.about_app_description) + "\n\n" + getResources().getString(R.string.about_created_and_developed) + "\n\n" + getResources().getString(R.string.about_copyright),
						getResources().getString(R.string.str_OK), getResources().getString(R.string.about_open_source_license));
				customDialog.setClickListener(new CustomDialog.ClickListener() {
					
					@Override
					public void onConfirmClick() {
						
					}
					
					@Override
					public void onCancelClick() {
						Intent license = new Intent(context, LicenseAcitivity.class);
						startActivity(license);
					}
				});
				
				customDialog.show();
				drawerLayout.closeDrawer(drawerContainer);
			}
		});
		computerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTab(1);
				androidButton.setTypeface(null, Typeface.NORMAL);
				computerButton.setTypeface(null, Typeface.BOLD);
			}
		});
		
		androidButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showTab(0);
				androidButton.setTypeface(null, Typeface.BOLD);
				computerButton.setTypeface(null, Typeface.NORMAL);
			}
		});
		
		// The back button and the favorites button both call flipDrawerPage, which toggles between
		// the drawer's menu page and its favorites page.
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				flipDrawerPage();
			}
		});
		
		settingsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SettingsActivity.class);
				startActivity(intent);
				drawerLayout.closeDrawer(drawerContainer);
			}
		});
		
		favoritesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				flipDrawerPage();
			}
		});
		
		// Opens a mail composer through an ACTION_VIEW mailto URI with a fixed subject.
		feedbackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent feedback = new Intent(Intent.ACTION_VIEW,
			              Uri.parse("mailto:tickets@support.example")); 

				feedback.putExtra(Intent.EXTRA_SUBJECT, "Feedback"); 
				startActivity(feedback);
			}
		});
		
		payButton.setText(getString(R.string.str_get_pro));
		payButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
					            .parse("market://details?id=" + "com.welneren.pro.pro"));
					    startActivity(goToMarket);
			}
		});
		
		moreProductsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.products.example"));
				startActivity(intent);
			}
		});


		// createDataBase runs before openDataBase. Any failure is only logged, and onCreate still
		// goes on to loadFavorites with whatever state database is in.
		try {
			database = new DatabaseHandler(context);
			database.createDataBase();
			database.openDataBase();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("CREATING_DATABASE", e.toString());
		}
		
		// The favorites list reports taps to onItemClick (open) and long presses to
		// onItemLongClick (delete with confirmation).
		favoritesListView = (ListView) findViewById(R.id.drawer_listview);
		favoritesListView.setOnItemClickListener(this);
		favoritesListView.setOnItemLongClickListener(this);
		loadFavorites();
		
		
	}
	
	/**
	 * Rereads the favorites from the database, refreshing lstFavorites (titles) and
	 * lstFavoritesPath (paths), and rebuilds the adapter over the titles. It is rerun after every
	 * add and delete, so the list position always matches both database lists.
	 */
	private void loadFavorites(){
		database.ReadFavorites();
		favoritesAdapter = new FavoritesApdapter(context, database.lstFavorites);
		AlphaInAnimationAdapter animationAdapter = new AlphaInAnimationAdapter(favoritesAdapter);
		favoritesListView.setAdapter(animationAdapter);
		animationAdapter.setAbsListView(favoritesListView);
		favoritesListView.setAdapter(favoritesAdapter);
	}
	
	  @Override
	  public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		openFavorite(arg2);
	}
	  
	  /**
	   * Flips the drawer back to its menu page first, then lists the favorite's folder off the UI
	   * thread, because getDirectoryContent may block. The Handler is created on the calling UI
	   * thread, so the posted Runnable updates the views there.
	   */
	  private void openFavorite(final int position){
		  
		  final Handler handler = new Handler();
		  flipDrawerPage();

		  new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					// position indexes lstFavoritesPath, which runs in parallel with the
					// lstFavorites titles shown in the list.
					final ArrayList<String> directoryContent = computerFragment.comp.getDirectoryContent(database.lstFavoritesPath.get(position));
					// ".." is removed from the returned listing and from comp's name and path
					// lists, so the displayed rows stay index-aligned with lstComputerDirs and
					// lstComputerFullPath, which getComputerItemPosition and the overflow menu
					// rely on.
					directoryContent.remove("..");
					computerFragment.comp.lstComputerFullPath.remove("..");
					computerFragment.comp.lstComputerDirs.remove("..");
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							
							drawerLayout.closeDrawer(drawerContainer);
							MyListAdapter adap = new MyListAdapter(context, directoryContent);
							AlphaInAnimationAdapter animationAdapter = new AlphaInAnimationAdapter(adap);
							animationAdapter.setAbsListView(computerFragment.lstViewMain);
							computerFragment.lstViewMain.setAdapter(adap);
							
						}
					});
				}
			}).start();
	  }
	  /**
	   * Depth-first: children are deleted before their parent because File.delete fails on a
	   * non-empty directory. Each file's name is printed with the boolean result of its delete.
	   */
	  private void deleteRecursively(File file) 
	  {
	         
	        if(file.isDirectory()) 
	        {
	                File[] files = file.listFiles();
	                for(File temp : files) 
	                {
	                    //recursive delete
	                    deleteRecursively(temp);
	                }
	            
	        }

	        System.out.println("Deleting: " + file.getName()+" --- "+file.delete());
	  }
	  
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwarded so the drawer toggle can update its indicator after rotation or other
		// configuration changes.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the indicator with the drawer's restored open or closed state once the activity
		// has finished setting up.
		drawerToggle.syncState();
	}

	/**
	 * Back is always handed to the displayed fragment's GoBack; super.onBackPressed is never
	 * called here.
	 */
	@Override
	public void onBackPressed() {
		if (displayedTab == 1) {
			computerFragment.GoBack();
		}else{
			androidFragment.GoBack();
		}
	}
	
	/**
	 * Saves comp's three lists as string arrays plus startDirectory, only when a computer fragment
	 * exists; any exception is printed and the rest is skipped.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		try {
			if (computerFragment != null) {
				savedInstanceState.putStringArray(GlobalVars.str_COMPUTER_DIRS, computerFragment.comp.lstComputerDirs
						.toArray(new String[computerFragment.comp.lstComputerDirs.size()]));
				savedInstanceState.putStringArray(GlobalVars.str_COMPUTER_PATHS, computerFragment.comp.lstComputerFullPath
						.toArray(new String[computerFragment.comp.lstComputerFullPath.size()]));
				savedInstanceState.putStringArray(GlobalVars.str_COMPUTER_BACK, computerFragment.comp.lstBackDirs
						.toArray(new String[computerFragment.comp.lstBackDirs.size()]));
				savedInstanceState.putString(GlobalVars.str_DESTINATION_IP, startDirectory);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the back list, the names and the full paths into fresh ArrayLists on
	 * computerFragment.comp. A missing key yields a null array, which makes Collections.addAll
	 * throw; the catch prints it and skips the remaining lists.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try {
			ArrayList<String> myList = new ArrayList<String>();
			String myStringArray[] = savedInstanceState
					.getStringArray(GlobalVars.str_COMPUTER_BACK);
			Collections.addAll(myList, myStringArray);
			computerFragment.comp.lstBackDirs = myList;

			// Computer
			ArrayList<String> myComputerList = new ArrayList<String>();
			String myStringComputerPath[] = savedInstanceState
					.getStringArray(GlobalVars.str_COMPUTER_DIRS);
			Collections.addAll(myComputerList, myStringComputerPath);
			computerFragment.comp.lstComputerDirs = myComputerList;
			
			ArrayList<String> myStringFullPaths = new ArrayList<String>();
			String myStringComputerFullPath[] = savedInstanceState
					.getStringArray(GlobalVars.str_COMPUTER_PATHS);
			Collections.addAll(myStringFullPaths, myStringComputerFullPath);
			computerFragment.comp.lstComputerFullPath = myStringFullPaths;

			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Each call creates a new fragment, passes startDirectory to it, replaces content_frame, sets
	 * the title and records displayedTab. An unknown tab value only closes the drawer.
	 */
	@SuppressWarnings("deprecation")
	private void showTab(int tab) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		switch (tab) {
		case 0:
			// The favorites button is disabled on the local tab because opening a favorite works
			// through computerFragment.
			favoritesButton.setEnabled(false);
			androidFragment = new AndroidBrowserActivity();
			Bundle androidBundle = new Bundle();
			androidBundle.putString(GlobalVars.str_DESTINATION_IP, startDirectory);
			androidFragment.setArguments(androidBundle);
			fragmentManager.beginTransaction()
			.replace(R.id.content_frame, androidFragment).commit();
			getActionBar().setTitle("SD Card");
			displayedTab = 0;
			break;
		case 1:
			favoritesButton.setEnabled(true);
			computerFragment = new MainActivity();
			Bundle computerBundle = new Bundle();
			// The computer fragment receives the value under GlobalVars.str_DestinationIP, while
			// the local fragment gets it under str_DESTINATION_IP.
			computerBundle.putString(GlobalVars.str_DestinationIP, startDirectory);
			computerFragment.setArguments(computerBundle);
			fragmentManager.beginTransaction()
			.replace(R.id.content_frame, computerFragment).commit();
			getActionBar().setTitle("Computer");
			displayedTab = 1;
			break;
		}
		drawerLayout.closeDrawer(drawerContainer);
	}


	   @Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// The toggle handles the home button to open or close the drawer; other items fall
			// through to the default handling.
			if (drawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

	   private String startDirectory = "";
	   
	   /**
	    * Dispatch mostly follows the result code, not the request code. Selected-file results go
	    * to the fragment on screen, send-to-computer results always go to androidFragment, and
	    * playlist results, as from the player started in OverFlow_Navigation, always go to
	    * computerFragment.
	    */
	   @Override
		public void onActivityResult(int RequestCode, int ResultCode, Intent data) {
		// Ako je rezultat dobiven i sa ovog dijala i sa vise dijalogova u MAIN ACTIVITY-ju prvi prioritet ima taj u ovom dijalogu
			if (RequestCode == GlobalVars.int_FAVORITDIALOG && ResultCode == GlobalVars.int_FAVORITDIALOG_OK) {
				
			}else if (ResultCode == GlobalVars.int_SEND_TO_COMPUTER) {
				androidFragment.serveActivityResult(RequestCode, ResultCode, data);
			}else if (ResultCode == GlobalVars.int_SELECTED_FILE) {
				if (displayedTab == 1) {
					computerFragment.ServeResult(data);
				}else{
					androidFragment.serveActivityResult(RequestCode, ResultCode, data);
				}
			}else if (ResultCode == GlobalVars.int_CURRENT_PLAYLIST) {
				computerFragment.ServeMusicResult(data);
			}
		}

	/**
	 * Called when a view has been clicked.
	 * 
	 * @param v The view that was clicked.
	 */
	public void OverFlow_Favorites(View v) {
		
			// Deletes immediately, without the confirmation that the long-press path shows.
			deleteFavorite(v);
	}
	
	/**
	 * The row is found by its title text. If that title is not in the adapter, position is -1, the
	 * list get throws, and the catch shows the failure toast.
	 */
	private void deleteFavorite(View view){
		int position = getFavoritePosition(view);
		try {
			database.DeleteFavorit(database.lstFavorites.get(position), database.lstFavoritesPath.get(position));
			Toast.makeText(context, getResources().getText(R.string.delete_success), Toast.LENGTH_LONG).show();
			loadFavorites();
		}catch (Exception e) {
			Toast.makeText(context, getResources().getText(R.string.delete_fail), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Menu items are taken by index (0 compress, 1 extract, 2 copy, 3 stream), so reordering
	 * file_menu changes which action each entry runs.
	 */
	public void OverFlow_Navigation(final View view) {
		PopupMenu overflow = new PopupMenu(context, view);
		overflow.getMenuInflater().inflate(R.menu.file_menu, overflow.getMenu());
		MenuItem copy = overflow.getMenu().getItem(2);
		MenuItem compress = overflow.getMenu().getItem(0);
		MenuItem extract = overflow.getMenu().getItem(1);
		MenuItem stream = overflow.getMenu().getItem(3);

		String fileName = computerFragment.comp.lstComputerDirs.get(getComputerItemPosition(view));
		// Enables streaming only for these extensions. The check is case-sensitive, so a name
		// ending in ".MP4" leaves the item in its state from the menu resource.
		if (fileName.endsWith(".mp4") || fileName.endsWith(".mp3") || fileName.endsWith(".avi") || fileName.endsWith(".mov") || fileName.endsWith(".3gp") || fileName.endsWith(".mpeg") || fileName.endsWith(".wma")) {
			stream.setEnabled(true);
		}
	    // Created on the UI thread, so Runnables the worker thread posts to it run on the UI
	    // thread.
	    final Handler handler = new Handler();

		
		stream.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				// The worker first posts the progress dialog, then makes the blocking
				// RequestStream call with the request "st;" followed by the full path.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								progressDialog = new ProgressDialog(context);
								progressDialog.setMessage("Connecting ...");
								progressDialog.show();
							}
						});
					
						String fullPath = computerFragment.comp.lstComputerFullPath.get(getComputerItemPosition(view));
						final String serverPort = computerFragment.comp.RequestStream("st;"+fullPath);
						System.out.println(serverPort);
						// A reply starting with "80", such as "8080", is taken as the stream port;
						// any other reply is shown as a message in a dialog.
						if (serverPort.startsWith("80")) {
							try {
								ConfigKrzysiek con = new ConfigKrzysiek();
								
									int index = startDirectory.indexOf(" - ") + 3;
									con.path = "http://"  + startDirectory.substring(index) + ":" + serverPort  + "/";
								System.out.println(con.path);
									// Stops and releases the shared AudioWife player before new
									// playback starts.
									AudioWife.getInstance().pause();
								   AudioWife.getInstance().release();
									
									// Video goes to any external viewer with a MIME type guessed
									// from the extension. Other media goes to the in-app
									// MediaPlayerActivity with a one-item playlist, under request
									// code int_CURRENT_PLAYLIST.
									if (fullPath.endsWith(".mp4") || fullPath.endsWith(".mov") || fullPath.endsWith(".avi")) {
										Intent intent = new Intent();
										    intent.setAction(android.content.Intent.ACTION_VIEW);
										    File file = new File(fullPath);
										    MimeTypeMap mime = MimeTypeMap.getSingleton();
										    // The extension is taken after the last dot and
										    // lowercased, so "clip.MP4" looks up "mp4".
										    String type = mime.getMimeTypeFromExtension(file.getName().substring(file.getName().lastIndexOf(".")+1).toLowerCase());
										    intent.setDataAndType(Uri.parse(con.path), type);
										
										handler.post(new Runnable() {
											
											@Override
											public void run() {
												progressDialog.hide();												
											}
										});
										
									    startActivityForResult(intent, 0);
									}else{
										Intent intent = new Intent(context,  MediaPlayerActivity.class);
										intent.putExtra(GlobalVars.str_DESTINATION_IP, con.path);
										MusicPlayList playlist = new MusicPlayList();
										playlist.AddToPlaylist(new MusicFile(computerFragment.comp.lstComputerDirs.get(getComputerItemPosition(view)), computerFragment.comp.lstComputerFullPath.get(getComputerItemPosition(view)), 1));
										// The playlist travels under the extra key "3".
										intent.putExtra("3", playlist);
										handler.post(new Runnable() {
											
											@Override
											public void run() {
												progressDialog.hide();
											}
										});
										startActivityForResult(intent, GlobalVars.int_CURRENT_PLAYLIST);
									}
								
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
								// No app plays this video type.
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(context, getResources().getText(R.string.str_error_open), Toast.LENGTH_LONG).show();
									}
								});
							}
						}else{
						    handler.post(new Runnable() {
								
								@Override
								public void run() { 
									progressDialog.hide();
									CustomDialog dialog = new CustomDialog(context, getString(R.string.app_name), serverPort,
											getString(R.string.str_OK));
									dialog.setClickListener(new CustomDialog.ClickListener() {
										
										@Override
										public void onConfirmClick() {
										}
										
										@Override
										public void onCancelClick() {
										}
									});
									dialog.show();
								}
							});
						}
						
					}
				}).start();
				
				return false;
			}
		});
		
		// Item 2 adds a favorite. It stores the row's full path in comp.FavoritesPath, which the
		// dialog callback in AddToFavroites reads later.
		copy.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				int pos = getComputerItemPosition(view);
				computerFragment.comp.FavoritesPath = computerFragment.comp.lstComputerFullPath.get(pos);
				
				AddToFavroites();
				
				return false;
			}
		});
		
		// Items 0 and 1 both call SendOrView for the row; only the boolean differs (true here,
		// false for item 1).
		compress.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				int position = getComputerItemPosition(view);
				computerFragment.SendOrView(position, true);
				return false;
			}
		});
		
		extract.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int position = getComputerItemPosition(view);
				computerFragment.SendOrView(position, false);
				return false;
			}
		});
		overflow.show();
	}
	
	/**
	 * Assumes the tapped view's parent is a LinearLayout whose child 1 is the name TextView. The
	 * name is looked up in lstComputerDirs, so duplicate names resolve to the first match and an
	 * unknown name gives -1.
	 */
	private int getComputerItemPosition(View view ){
		LinearLayout parentLayout = (LinearLayout) view.getParent();
		TextView textView = (TextView) parentLayout.getChildAt(1);

		String text = textView.getText().toString();
		int position = computerFragment.comp.lstComputerDirs.indexOf(text);
		
		return position;
	}
	
	/**
	 * Same layout assumption as getComputerItemPosition, matched against the favorites adapter's
	 * titles.
	 */
	private int getFavoritePosition(View view){
		LinearLayout parentLayout = (LinearLayout) view.getParent();
		TextView textView = (TextView) parentLayout.getChildAt(1);
		String text = textView.getText().toString();
		int position = favoritesAdapter.indexOf(text);
		
		return position;
	}
	
	/**
	 * Titles that are empty or only whitespace are ignored. A saved favorite pairs the title with
	 * comp.FavoritesPath, so callers must set that field before showing the dialog.
	 */
	public void AddToFavroites(){
		CreateNewDialog dialog = new CreateNewDialog(context).setClickListener(new CreateNewDialog.ClickListener() {
			
			@Override
			public void onConfirmClick(String Title) {
				if (Title.trim().length() != 0) {
					database.AddFavorite(Title, computerFragment.comp.FavoritesPath);
					loadFavorites();
				}
			}
			
			@Override
			public void onCancelClick() {
			}
		});
		dialog.setTitle(getResources().getString(R.string.str_favorit_add));
		dialog.show();
	}
	
	/**
	 * The tag holds the row position; MyListAdapter sets it on row_Icon. It is forwarded only
	 * while the computer tab is displayed.
	 */
	public void OnItemSelected(View v){
		int position = Integer.valueOf(v.getTag().toString());
		if (computerFragment != null && displayedTab == 1) {
			computerFragment.OnItemSelected(position, v);
		}
	}
	 
    /**
     * Rows reuse convertView when one is given, so every field set in getView must be set again
     * for each position. The library ArrayAdapter takes only the list, so the context is kept here
     * for inflating.
     */
    public class FavoritesApdapter extends ArrayAdapter<String> {
        private Context context;
        public FavoritesApdapter(Context context, List<String> appsList) {
        	super(appsList);
            this.context = context;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                row = inflater.inflate(R.layout.favroites_listview_item, parent, false);
            }

            TextView item_title = (TextView) row.findViewById(R.id.favorites_fav_title);
            ImageView overflow_button = (ImageView) row.findViewById(R.id.favorites_row_Icon_right);
            
            // getResources resolves to the enclosing activity because this is a non-static inner
            // class.
            overflow_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_delete_black));
            item_title.setText(getItem(position));
            
            return row;
        }
    }

	/**
	 * When deleteOption is "0", removes the app's Temp folder under external storage with
	 * everything in it and shows a toast; any exception is ignored. SecurityService is stopped
	 * either way.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (deleteOption.equals("0")) {
				File dir = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "Droid Manager Pro" + File.separator + "Temp");
				deleteRecursively(dir);
				Toast.makeText(context, getResources().getText(R.string.str_deleted_temp_dir), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
		}
		stopService(new Intent(DrawerActivity.this, SecurityService.class));
	} 
    
	/**
	 * Asks for confirmation, then deletes by the list position arg2, which matches lstFavorites
	 * and lstFavoritesPath because loadFavorites rebuilt the adapter from them. Returning true
	 * consumes the press, so no click follows it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int arg2,
			long arg3) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
		.setTitle(getResources().getText(R.string.app_name))
		.setMessage(getResources().getText(R.string.str_favorit_delete))
		.setPositiveButton(getResources().getText(R.string.str_yes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				try {
					database.DeleteFavorit(database.lstFavorites.get(arg2), database.lstFavoritesPath.get(arg2));
					Toast.makeText(context, getResources().getText(R.string.delete_success), Toast.LENGTH_LONG).show();
					loadFavorites();
				}catch (Exception e) {
					Toast.makeText(context, getResources().getText(R.string.delete_fail), Toast.LENGTH_LONG).show();
				}				
			}
		})
		.setNegativeButton(getResources().getText(R.string.str_no), null);
		builder.show();
		return true;
	}
	
	/**
	 * From child 0 it moves forward with left-entry animations; from any other child it moves back
	 * with right-entry animations.
	 */
	public void flipDrawerPage() {
		if(viewFlipper.getDisplayedChild() == 0) {
			   viewFlipper.setInAnimation(this, R.anim.in_from_left);
			   viewFlipper.setOutAnimation(this, R.anim.out_to_right);
			   viewFlipper.showNext();
			  }
			   else {        
			     viewFlipper.setInAnimation(this, R.anim.in_from_right);
			     viewFlipper.setOutAnimation(this, R.anim.out_to_left);
			     viewFlipper.showPrevious();     
			  }
			 }
	
	/**
	 * Repositions the floating button of whichever fragment is on screen, then reapplies the
	 * chosen language.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (computerFragment != null && displayedTab == 1) {
			computerFragment.SetFloatingButtonLocation();
		}
		if (androidFragment != null && displayedTab == 0) {
			androidFragment.SetFloatingButtonLocation();
		}
		
		Utils.SetDefaultLanguage(this);
	}
	
	@Override
	public void onStart() {
		
		// Language is set before super.onStart so it is in place before the activity becomes
		// visible.
		Utils.SetDefaultLanguage(this);
		super.onStart();
	}

    @Override
    public void onConnectionFailed(ConnectionResult result) {

        // Called whenever the API client fails to connect.
        
        if (!result.hasResolution()) {
            // show the localized error dialog.
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
            return;
        }
        // The failure has a resolution. Resolve it.
        // Called typically when the app is not yet authorized, and an  authorization
        // dialog is displayed to the user.
        try {
            // The resolution result returns through onActivityResult with
            // int_RESOLVE_CONNECTION_REQUEST_CODE; a failure to send it is ignored.
            result.startResolutionForResult(this, GlobalVars.int_RESOLVE_CONNECTION_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {

        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
    	
    	Toast.makeText(context, getResources().getText(R.string.str_connected_to) + " Google Drive", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }
    
    /**
     * Picks a row icon from the file name. Branches are tried in order and the first match wins;
     * folder names are those ending in a backslash.
     */
    public class MyListAdapter extends ArrayAdapter<String> {
		private Context context;

		public MyListAdapter(Context context, ArrayList<String> lstFiles) {
			super(lstFiles);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			if (row == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				row = inflater.inflate(R.layout.row_folders, parent, false);
			}

			ImageView imageIcon = (ImageView) row.findViewById(R.id.row_Icon);
			// The position tag is what OnItemSelected parses back when the icon is tapped.
			imageIcon.setTag(position);
			TextView textView = (TextView) row.findViewById(R.id.txtDirNames);
			ImageView overflow_button = (ImageView) row.findViewById(R.id.row_Icon_right);
			// The overflow icon is loaded only when the "tabsForComputer" preference is false.
			if (!preferences.getBoolean("tabsForComputer", false)) {
				Picasso.with(context).load(R.drawable.ic_overflow_icon).into(overflow_button);
			}

			String fileName = getItem(position);

			// The folder test is exact, while the extension tests compare a lowercased copy, so
			// "A.ZIP" gets the archive icon.
			if (fileName.endsWith("\\")) {
				Picasso.with(context).load(R.drawable.ic_folder).into(imageIcon);
			}else if (fileName.toLowerCase().endsWith(".rar") || fileName.toLowerCase().endsWith(".zip") ||
					fileName.toLowerCase().endsWith(".7zip") || fileName.toLowerCase().endsWith(".tgz") ||
					fileName.toLowerCase().endsWith(".tar")) {
				Picasso.with(context).load(R.drawable.ic_zip).into(imageIcon);
			}else if (fileName.toLowerCase().endsWith(".mp3") || fileName.toLowerCase().endsWith(".wma") || 
					fileName.toLowerCase().endsWith(".ogg") || fileName.toLowerCase().endsWith(".wav")) {
				Picasso.with(context).load(R.drawable.ic_musicfile).into(imageIcon);
			}else if (fileName.toLowerCase().endsWith(".avi") || fileName.toLowerCase().endsWith(".mov") || 
					fileName.toLowerCase().endsWith(".mpeg") || fileName.toLowerCase().endsWith(".mp4")) {
				Picasso.with(context).load(R.drawable.ic_video).into(imageIcon);
			}else if (fileName.toLowerCase().endsWith(".png") || fileName.toLowerCase().endsWith(".jpg") || 
					fileName.toLowerCase().endsWith(".gif")) {
				Picasso.with(context).load(R.drawable.ic_images).into(imageIcon);
			}else if (fileName.toLowerCase().endsWith(".txt")) {
				Picasso.with(context).load(R.drawable.ic_textfiles).into(imageIcon);
			}else if (fileName.toLowerCase().endsWith(".html")) {
				Picasso.with(context).load(R.drawable.ic_harddisk).into(imageIcon);
			}else if (fileName.toLowerCase().endsWith(".xml")) {
				Picasso.with(context).load(R.drawable.ic_xml).into(imageIcon);
			}else if (fileName.toLowerCase().endsWith(".rc")) {
				Picasso.with(context).load(R.drawable.ic_rc).into(imageIcon);
			}else if (fileName.toLowerCase().endsWith(".sh")) {
				Picasso.with(context).load(R.drawable.ic_shellscripts).into(imageIcon);
			}else if (fileName.toLowerCase().endsWith(".prop")) {
				Picasso.with(context).load(R.drawable.ic_prop).into(imageIcon);
			}else if (fileName.toLowerCase().endsWith(".doc") || fileName.toLowerCase().endsWith(".docx")) {
				Picasso.with(context).load(R.drawable.ic_word).into(imageIcon);
			}else if (fileName.toLowerCase().endsWith(".pdf")) {
				Picasso.with(context).load(R.drawable.ic_pdf).into(imageIcon);
			}else if (fileName.equals("..")) {
				// The ".." entry gets the back icon and its overflow image is cleared, so it shows
				// no menu button.
				Picasso.with(context).load(R.drawable.ic_icon_back).into(imageIcon);
				overflow_button.setImageDrawable(null);
			}else{
				Picasso.with(context).load(R.drawable.ic_file).into(imageIcon);
			}
			textView.setText(fileName);
			return row;
		}
	}
}
