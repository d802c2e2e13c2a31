/*
 * Startup screen that looks for a desktop service on port 8002 and lists both found computers and
 * LAN shares. onCreate builds the views and either sends the user to a local password screen or
 * runs HostChecker straight away. HostChecker first tries the address saved under
 * defaultIPAddress; if that attempt throws, it probes the hosts of the device's own IPv4 subnet,
 * and each reply decides whether the host is listed, a remote login screen opens, or a dialog
 * appears. A second list holds LanClient entries loaded from DatabaseHandler and merged with
 * GetComputersLanAsync results through onTaskCompleted and OnListChanged. onActivityResult joins
 * the flows: login results restart or end the activity, and LAN results either connect through
 * ConnectToLanAsync or delete an entry.
 */
package com.welneren.pro;

import Classes.JCIFSLan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.TorveNex.AddRemoteConnection;
import com.welneren.pro.classes.GetComputersLanAsync;
import com.welneren.pro.classes.Interfaces.OnListChanged;
import com.welneren.pro.classes.Interfaces.OnListItemDeleted;
import com.welneren.pro.classes.Interfaces.OnTaskCompleted;
import com.welneren.pro.classes.Objects.LanClient;
import com.welneren.pro.classes.Utils;
import com.welneren.pro.settings.AutoBackupSettings;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * Serves as the listener for LAN list changes, deletions and scan completion, so background tasks
 * and child screens report back into the same lanClients list.
 */
public class StartUpActivity extends Activity implements OnListChanged,
		OnListItemDeleted, OnTaskCompleted {

	private LinearLayout layout;
	private ProgressBar progressBar;
	/**
	 * Gates clicks on the server list; until a host answers, taps on the placeholder entry do
	 * nothing.
	 */
	private boolean hostFound = false;
	private Handler handler;
	private Button cancelButton;
	private HostChecker hostChecker;
	private ListView serverListView;
	private ComputerListAdapter computersAdapter;
	private Context context;
	/**
	 * First address HostChecker tries, read from the defaultIPAddress preference and written back
	 * whenever a scan finds a logged-in host.
	 */
	private String lastIpAddress = "";
	/**
	 * Chooses between opening DrawerActivity and showing the authentication-failed dialog when a
	 * listed host is tapped.
	 */
	private boolean isRemoteLogin = false;
	/**
	 * Start index of the subnet scan; set to the host index where the scan stopped on a "true"
	 * reply or on a reply that opened the login screen.
	 */
	private Integer lastScannedHost = 1;
	private ArrayList<String> computerNames;
	private DatabaseHandler database;
	/**
	 * Once true, later finds append to computerNames instead of replacing it, so the placeholder
	 * entry is dropped exactly once.
	 */
	private boolean hasFoundHosts = false;
	private SlidingUpPanelLayout slidingLayout;
	/**
	 * Its isDone flag drives the scan item in the LAN menu, and it is replaced by a new task for
	 * each manual scan.
	 */
	private GetComputersLanAsync lanScanTask;
	private ArrayList<LanClient> lanClients;
	private ListView lanListView;
	private LanClient selectedLanClient;
	private SharedPreferences prefs;
	private PopupMenu lanPopupMenu;
	private ProgressDialog connectDialog;
	/**
	 * Built once in onCreate, shown and hidden through HostChecker progress codes, then dismissed
	 * and set to null when HostChecker finishes.
	 */
	private ProgressDialog loginDialog = null;
	
	/**
	 * Bundle key holding whether the sliding panel was expanded, which onCreate reads back as
	 * "action bar hidden".
	 */
	public final static String SAVED_STATE_ACTION_BAR_HIDDEN = "saved_state_action_bar_hidden";
	
	/**
	 * Walks every network interface and returns the first non-loopback address of the requested
	 * family, upper-cased; an IPv6 result loses its zone suffix, so "FE80::1%WLAN0" becomes
	 * "FE80::1".
	 */
	public static String getIPAddress(boolean useIPv4) {
		String sAddr = "";
		    try {
		        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
		        for (NetworkInterface intf : interfaces) {
		            List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
		            for (InetAddress addr : addrs) {
		                if (!addr.isLoopbackAddress()) {
		                    sAddr = addr.getHostAddress().toUpperCase();
		                    boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
		                    if (useIPv4) {
		                        if (isIPv4) 
		                            return sAddr;
		                    } else {
		                        if (!isIPv4) {
		                            int delim = sAddr.indexOf('%'); // drop IPv6 zone index
		                            return delim<0 ? sAddr : sAddr.substring(0, delim);
		                        }
		                    }
		                }
		            }
		        }

		    } catch (Exception ex) { } // eat exceptions
		    // Reached when no address of the requested family exists or when enumeration throws,
		    // so callers get an empty string rather than null.
		    return "";
		}

	@SuppressLint({ "NewApi", "InlinedApi" })
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or Android throws; the overlay
		// lets the action bar be slid over the content.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		
		Utils.SetDefaultLanguage(this);
		Utils.SetTheme(this);

		setContentView(R.layout.activity_start_up);
		Utils.ApplyTint(this);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);		
		context = this;

		layout = (LinearLayout) findViewById(R.id.StartActivity_LinearLayout);
		cancelButton = (Button) findViewById(R.id.StartActivity_ButtonCancel);
		progressBar = (ProgressBar) findViewById(R.id.StartActivity_ProgressBar);
		
		serverListView = (ListView) findViewById(R.id.StartAcitivity_ListView);
		
		slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		slidingLayout.setDragView(findViewById(R.id.child_view));
		slidingLayout.setEnableDragViewTouchEvents(true);
		// Only slide events are handled: each offset moves the action bar by the panel's current
		// parallax offset, so it slides up together with the panel.
		slidingLayout.setPanelSlideListener(new PanelSlideListener() {
			
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				
				setActionBarTranslation(slidingLayout.getCurrentParalaxOffset());
				
			}
			
			@Override
			public void onPanelHidden(View panel) {}
			
			@Override
			public void onPanelExpanded(View panel) {}
			
			@Override
			public void onPanelCollapsed(View panel) {}
			
			@Override
			public void onPanelAnchored(View panel) {}
		});

		// The same dialog is reused for every authentication wait; it cannot be dismissed by
		// touching outside it.
		loginDialog = new ProgressDialog(context);
		loginDialog.setMessage(getResources().getText(R.string.message_authenticating_remote).toString());
		loginDialog.setCanceledOnTouchOutside(false);
		
		// Fades the main layout from transparent to opaque over 750 ms, starting 500 ms after the
		// view is drawn.
		AlphaAnimation alpha = new AlphaAnimation(0.00F, 1.00F);
		alpha.setDuration(750);
		alpha.setStartOffset(500);
		
		lastIpAddress = prefs.getString("defaultIPAddress", "");
		System.out.println("PREVIOUS IP " + lastIpAddress);
		layout.setAnimation(alpha);

		try {
			// A maximum of 255 matches the scan loop, whose host index runs up to 254.
			progressBar.setMax(255);
		} catch (Exception e) {
		}

		// Created here but started only after the password gate passes, since an AsyncTask
		// instance can be executed just once.
		hostChecker = new HostChecker(progressBar, this);

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Cancels the host search and then kills the whole process, so the label and
				// disabled state are seen at most briefly.
				hostChecker.cancel(true);
				cancelButton.setText(getResources().getText(R.string.str_done));
				cancelButton.setEnabled(false);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		// Placeholder row shown until a host answers; the first find replaces this list, so the
		// placeholder never sits beside real hosts.
		computerNames = new ArrayList<String>();
		computerNames.add("No Computers Found");
		
		computersAdapter = new ComputerListAdapter(StartUpActivity.this, computerNames);
		AlphaInAnimationAdapter animationAdapter = new AlphaInAnimationAdapter(computersAdapter);
		animationAdapter.setAbsListView(serverListView);
		
		serverListView.setAdapter(animationAdapter);

		serverListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Each row's text is "hostname - address", and that whole string is passed as the
				// destination; both background tasks are cancelled before the activity finishes.
				if (hostFound) {
					if (isRemoteLogin) {
						Intent intent = new Intent(context, DrawerActivity.class);
						intent.putExtra(GlobalVars.str_DESTINATION_IP, computerNames.get(arg2));
						startActivity(intent);
						hostChecker.cancel(true);
						lanScanTask.cancel(true);
						finish();
					} else {
						new CustomDialog(context, getResources().getText(R.string.app_name).toString(), getResources().getText(R.string.str_authentication_failed).toString(), getResources().getText(R.string.str_OK).toString()).show();
					}
				}
			}
		});

		handler = new Handler();

		lanListView = (ListView) findViewById(R.id.startup_listview);
		lanListView.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				// An entry with a null or -1 ID has not been stored yet, so it is saved first and
				// takes the ID the database reports, which deletion later matches on.
				if ((((LanClient)arg0.getItemAtPosition(position)).getClientID() == null) || (((LanClient)arg0.getItemAtPosition(position)).getClientID().intValue() == -1)) {
					
					database.addLanConnection((LanClient)arg0.getItemAtPosition(position));
					((LanClient)arg0.getItemAtPosition(position)).setClientID(database.getLanClientID());
				}
				
				// Started with the LAN request code, so the browser's connect or delete result
				// comes back through onActivityResult.
				Intent intent = new Intent(context, LanFilesBrowserActivity.class);
				intent.putExtra(GlobalVars.str_LAN_CLIENT, (LanClient)arg0.getItemAtPosition(position));
				startActivityForResult(intent, GlobalVars.int_LAN_REQUEST_CODE);
			}
		});
		
		
		// A stored appPassword that is neither the "-1" default nor blank routes through LogIn
		// first; onActivityResult then starts hostChecker on success or finishes on failure.
		if(!prefs.getString("appPassword", "-1").equals("-1") && !(prefs.getString("appPassword", "-1").trim().length() == 0)){
			Intent logIntent = new Intent(this, LogIn.class);
			logIntent.putExtra("LOGINGREQUEST", "0");
			startActivityForResult(logIntent, GlobalVars.int_LOGIN_REQUEST);
		}			
		else{
			hostChecker.execute("");
		}
		
		// The activity is passed both as context and as the listener that receives scan results.
		lanScanTask = new GetComputersLanAsync(this, this);		
		
		database = new DatabaseHandler(this);
		database.openDataBase();		
		// Stored connections go through the same merge path as scan results; because lanClients is
		// still null here, this list is adopted as lanClients.
		onTaskCompleted(database.getLanConnections());
		
		// The thread-pool executor lets the LAN scan run alongside HostChecker instead of queuing
		// behind it on AsyncTask's default serial executor; with auto-scan off, the task is marked
		// done so the menu offers a manual scan.
		if (prefs.getBoolean(GlobalVars.LanSettingsKey, false))
			lanScanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			lanScanTask.isDone = true;
		
		boolean isActionBarHidden = false;
		if(savedInstanceState != null)
			isActionBarHidden = savedInstanceState.getBoolean(SAVED_STATE_ACTION_BAR_HIDDEN, false);
		// Moving the bar up by its full height puts it at the threshold where
		// setActionBarTranslation hides it.
		if(isActionBarHidden){
			setActionBarTranslation(-getActionBarHeight());
		}
		
		
	}
	
	/**
	 * Resolves the theme's actionBarSize into pixels for the current display, or 0 when the theme
	 * does not define it.
	 */
	private int getActionBarHeight(){
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)){
		    return TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());

		}
		return 0;
	}
	
	/**
	 * y runs from 0 (bar in place) down to minus the bar height; with a 112 px bar, y = -56 shifts
	 * it halfway up, and y = -112 or lower sets it to GONE.
	 */
	public void setActionBarTranslation(float y) {
		
		int actionBarHeight = getActionBarHeight();
	    // Go through all child views of the decor view and translate those that are
	    // fixed to the top of the activity (e.g. the action bar).
	    ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
	    // The content view's parent holds the content plus any siblings fixed above it, such as
	    // the action bar; every child other than the content is moved.
	    ViewGroup parent = (ViewGroup) content.getParent();
	    int children = parent.getChildCount();
	    for (int i = 0; i < children; i++) {
	        View child = parent.getChildAt(i);
	        if (child.getId() != android.R.id.content) {
	            if (y <= -actionBarHeight) {
	                child.setVisibility(View.GONE);
	            }
	            else {
	                child.setVisibility(View.VISIBLE);
	                // Translating up to previously hidden, fixed views.
	                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	                	child.setTranslationY(y);
	                else
	                	AnimatorProxy.wrap(child).setTranslationY(y);
	            }
	        }
	    }

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under the action-bar key because an expanded panel is what slides the bar fully
		// out of view.
		outState.putBoolean(SAVED_STATE_ACTION_BAR_HIDDEN, slidingLayout.isPanelExpanded());
	}
	
	@Override
	public void onBackPressed() {
		
		// An open panel is collapsed first, so back leaves the screen only once the panel is
		// closed.
		if (slidingLayout != null && slidingLayout.isPanelExpanded() || slidingLayout.isPanelAnchored()) {
	        slidingLayout.collapsePanel();
	    } else {
	        super.onBackPressed();
	    }
		
	}

	/**
	 * Gets the device info which is sent to the server.
	 * @return Device Serial number and Device Android Version code
	 */
	
	public String getDeviceInformation() {
		// Sent as the first message on every connection, for example "ABC123;4.4.2;", with a
		// trailing semicolon and no line break.
		return Build.SERIAL + ";" + Build.VERSION.RELEASE + ";";
	}
	
	/**
	 * Finds the desktop service in the background. The second progress value selects the UI
	 * action: 0 moves the bar to the host index in the first value, 1 shows the login dialog, 2
	 * hides it, and 3 shows the admin-password dialog.
	 */
	public class HostChecker extends AsyncTask<String, Integer, String> {

		private ProgressBar progressBar;
		private Context context;

		public HostChecker(ProgressBar prog, Context cont) {
			progressBar = prog;
			context = cont;
		}

		/**
		 * Runs on the UI thread after the search; results are read from the shared fields rather
		 * than from the returned value, and the service update check starts only when some host
		 * was found.
		 */
		protected void onPostExecute(String Result) {
			cancelButton.setEnabled(false);
			cancelButton.setText(getResources().getText(R.string.str_done));

			if (hasFoundHosts) {
				computersAdapter = new ComputerListAdapter(context, computerNames);
				
				AlphaInAnimationAdapter animationAdapter = new AlphaInAnimationAdapter(computersAdapter);
				animationAdapter.setAbsListView(serverListView);
				
				serverListView.setAdapter(animationAdapter);
				// The desktop service is reached, so its update file is checked.
				new CheckForServiceUpdates(context).execute(prefs.getString("serviceUpdateUrl", "https://updates.example/Update.txt?dl=1"));
			}
			
			if(loginDialog.isShowing())
				loginDialog.dismiss();

			if (loginDialog != null)
				loginDialog = null;
		}

		@Override
		protected String doInBackground(String... arg0) {
			String data = "";
			if (computerNames == null)
				computerNames = new ArrayList<String>();

			// The socket closes when the try ends, whatever the reply or failure.
			try (Socket s = new Socket()) {
		        // A 500 ms timeout bounds the wait; a refused connection, a timeout, or a null
		        // line at end of stream (which makes data.equals throw) all land in the catch
		        // below and start the subnet scan.
		        s.connect(new InetSocketAddress(lastIpAddress, 8002), 500);
		        // Shows the authenticating dialog once the saved host accepts the connection.
		        publishProgress(0, 1);
		        OutputStreamWriter outToServer = new OutputStreamWriter(s.getOutputStream());
	            outToServer.write(getDeviceInformation());
	            outToServer.flush();
		        BufferedReader serverreader = new BufferedReader(new InputStreamReader(s.getInputStream()));
		        data = serverreader.readLine();

		        // This reply opens LogIn with the address under "0" and the host name under "4",
		        // and the result returns as a remote login request.
		        if (data.equals("-1")){		        	
			        	Intent logIntent = new Intent(context, LogIn.class);
			        	logIntent.putExtra("0", lastIpAddress);
			        	logIntent.putExtra("4", s.getInetAddress().getHostName());
			        	logIntent.putExtra("LOGINGREQUEST", "1");
			        	publishProgress(0, 2);
			        	startActivityForResult(logIntent, GlobalVars.int_REMOTE_LOGIN_REQUEST);
			        	s.setReuseAddress(true);
			        	s.close();	        
		        }
		        else if (data.equals("-3")){

		        		if (!hasFoundHosts){
		        				computerNames = new ArrayList<String>();
		        		}

		        		computerNames.add(s.getInetAddress().getHostName() + " - " + lastIpAddress);
		        		hasFoundHosts = true;
		        		hostFound = true;	
		        		s.setReuseAddress(false);
		        		isRemoteLogin = true;
		        		s.close();
		        }

		        else if(data.equals("-4")) {
		        	// This reply only raises the dialog: the host is not listed, and no subnet
		        	// scan follows.
		        	publishProgress(0, 3);
		        }
		        else {		        	
		        		// Any other reply still lists the host, but only "true" counts as logged
		        		// in, so other text leaves rows showing the authentication-failed dialog.
		        		if (!hasFoundHosts){
		        				computerNames = new ArrayList<String>();
		        		}

		        		hasFoundHosts = true;
		        		hostFound = true;		        			

		        		computerNames.add(s.getInetAddress().getHostName() + " - " + lastIpAddress);
		        		// "true" means logged in, as in the scan below.
		        		isRemoteLogin = data.toLowerCase().equals("true");



		        }
			} catch (Exception e) {
	                String ownAddress = getIPAddress(true);
	                String subnet = ownAddress.substring(0, ownAddress.lastIndexOf(".") + 1);
		        // Each host gets its own socket and a 500 ms timeout, so probing all 254 hosts
		        // with none answering takes up to about 127 seconds.
		        for (int i = lastScannedHost; i < 255; i++) {
		        	Socket sock = new Socket();

		        	try {  
	        	            // Progress code 0 moves the bar to this index and refreshes the host
	        	            // list on the UI thread.
	        	            publishProgress(i, 0);

	                		String host = subnet + i;
	                            System.out.println("HOST 3 " + host + " " + e.toString());
	                            sock.connect(new InetSocketAddress(host, 8002), 500);
	                            publishProgress(0, 1);
                                BufferedReader reader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                                OutputStreamWriter outToServer = new OutputStreamWriter(sock.getOutputStream());
                                outToServer.write(getDeviceInformation());
                                outToServer.flush();
                                data = reader.readLine();                             
                                // Only this reply is read, so the socket closes here; getInetAddress() still
                                // answers after close.
                                sock.close();

                                // A "true" reply ends the scan with the host listed, logged in and
                                // saved as the default address, and its index kept for the next
                                // scan.
                                if (data.toLowerCase().equals("true")) {
                                        if (!hasFoundHosts){
                                                computerNames = new ArrayList<String>();
                                        }

                                        hasFoundHosts = true;
                                        hostFound = true;
                                        isRemoteLogin = true;
                                        prefs.edit().putString("defaultIPAddress", host).commit();
                                        computerNames.add(sock.getInetAddress().getHostName() + " - " + host);
                                        lastScannedHost = i;
                                        break;
                                }
                                else if (data.toLowerCase().equals("-2")){
                                        if (!hasFoundHosts){
                                                computerNames = new ArrayList<String>();
                                        }

                                        hasFoundHosts = true;
                                        hostFound = true;
                                        isRemoteLogin = false;
                                        		computerNames.add(sock.getInetAddress().getHostName() + " - " + host);
                                        break;
                                }                                

                                else if (data.toLowerCase().equals("-3")) {
                                        if (!hasFoundHosts){
                                                computerNames = new ArrayList<String>();
                                        }

                                        hasFoundHosts = true;
                                        hostFound = true;
                                        isRemoteLogin = true;
                                        prefs.edit().putString("defaultIPAddress", host).commit();
                                        computerNames.add(sock.getInetAddress().getHostName() + " - " + host);
                                        break;
                                }
                                else if (data.equals("-4")) {
                                	// admin password not set on this host, keep scanning
                                	publishProgress(i, 3);
                                }
                                else {
		                            	// Any other reply opens LogIn for this host and stops the
		                            	// scan; a null reply fails in toLowerCase instead and the
		                            	// scan moves to the next host.
		                            	Intent logIntent = new Intent(context, LogIn.class);
		                            	logIntent.putExtra("0", host);
		                            	logIntent.putExtra("4", sock.getInetAddress().getHostName());
		                            	logIntent.putExtra("LOGINGREQUEST", "1");
		                            	publishProgress(0, 2);
		                            	startActivityForResult(logIntent, GlobalVars.int_REMOTE_LOGIN_REQUEST);
		                            	sock.close();
		                            	lastScannedHost = i;
		                            	break;
		                        	
		                        	}

	        	        } catch (Exception ex) {
	                	        ex.printStackTrace();
	                	        try {
		                	        sock.close();
		                	    } catch (Exception ex2) {
		                	    	
		                	    }

	                	    }

				
		        }

			}
			// The result is unused; onPostExecute relies on the fields set above.
			return null;
		}

		@SuppressLint({ "NewApi", "InlinedApi", "Override" })
		protected void onProgressUpdate(Integer... progress) {
			// Dispatches on the progress code, the second value; the first value only matters for
			// code 0.
			if (progress[1] == 1) {
				loginDialog.show();
			}
			else if (progress[1] == 2) {
				loginDialog.hide();
			}
			else if (progress[1] == 3) {
				new CustomDialog(context, getResources().getString(R.string.app_name), getResources().getString(R.string.message_admin_password_not_set), getResources().getString(R.string.str_OK)).show();	
			}
			else {
				// Once any host is found, the list adapter is rebuilt at every scan step, so a
				// find appears before the task ends.
				progressBar.setProgress(progress[0]);
				if (hasFoundHosts) {
					computersAdapter = new ComputerListAdapter(context, computerNames);
					AlphaInAnimationAdapter animationAdapter = new AlphaInAnimationAdapter(computersAdapter);
					animationAdapter.setAbsListView(serverListView);
					
					serverListView.setAdapter(animationAdapter);
				}
			}
			
	    }

		}
	
	/**
	 * Shows each host string with the computers-found icon in a platform single-line row, reusing
	 * convertView when the list hands one back.
	 */
	private class ComputerListAdapter extends ArrayAdapter<String> {
	    private Context context;
	    
	    public ComputerListAdapter(Context context, ArrayList<String> values) {
	        super(values);
	
	        this.context = context;
	    }
	    
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = (TextView) convertView;
			if (textView == null)
				textView = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		    
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_computers_found, 0, 0, 0);
			textView.setText(getItem(position));
		
		    return textView;
	    }
	}


	/**
	 * Appends one client without the contains check used by onTaskCompleted, then rebuilds the
	 * list.
	 */
	@Override
	public void OnListChanged(LanClient NewItem) {	
		if (lanClients == null) {
			lanClients = new ArrayList<LanClient>();
		}
		
		lanClients.add(NewItem);		
		refreshLanList();	
	}
	
	public void OverFlow_Navigation(View V) {
		// The first menu item opens AutoBackupSettings; the menu is rebuilt from the resource on
		// each call.
		PopupMenu popup = new PopupMenu(context, V);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.startup_menu_local, popup.getMenu());

        popup.getMenu().getItem(0).setOnMenuItemClickListener(new OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {

				Intent intent = new Intent(context, AutoBackupSettings.class);
				startActivity(intent);

				return false;
			}
			});

        popup.show();
	}
	
	public void LanOverFlow(View V) {
		// Kept in a field so onTaskCompleted can re-enable the scan item when a scan finishes
		// while this menu exists.
		lanPopupMenu = new PopupMenu(context, V);
        MenuInflater inflater = lanPopupMenu.getMenuInflater();
        inflater.inflate(R.menu.lan_manu, lanPopupMenu.getMenu());
        
        lanPopupMenu.getMenu().getItem(0).setOnMenuItemClickListener(new OnMenuItemClickListener() {			
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				// Uses the LAN request code, so a server added here goes through the same connect
				// path in onActivityResult as one picked in the browser.
				Intent intent = new Intent(context, AddRemoteConnection.class);
	    		startActivityForResult(intent, GlobalVars.int_LAN_REQUEST_CODE);
	    		
				return false;
			}
		});
        
        // The four branches reduce to one rule: the scan item is disabled and titled "scanning"
        // while lanScanTask is not done, and enabled with the scan title once it is; the
        // preference does not change the outcome.
        boolean isStartUp = prefs.getBoolean(GlobalVars.LanSettingsKey, false);
		
		if (!isStartUp && !lanScanTask.isDone) {
			lanPopupMenu.getMenu().getItem(1).setEnabled(false);
			lanPopupMenu.getMenu().getItem(1).setTitle(getResources().getText(R.string.str_scanning_network));
		}else if (!isStartUp && lanScanTask.isDone) {
			lanPopupMenu.getMenu().getItem(1).setEnabled(true);
			lanPopupMenu.getMenu().getItem(1).setTitle(getResources().getText(R.string.str_lan_scan));
		}else if (isStartUp && !lanScanTask.isDone) {
			lanPopupMenu.getMenu().getItem(1).setEnabled(false);
			lanPopupMenu.getMenu().getItem(1).setTitle(getResources().getText(R.string.str_scanning_network));
		}else if (isStartUp && lanScanTask.isDone) {
			lanPopupMenu.getMenu().getItem(1).setTitle(getResources().getText(R.string.str_lan_scan));
			lanPopupMenu.getMenu().getItem(1).setEnabled(true);
		}
		
        lanPopupMenu.getMenu().getItem(1).setOnMenuItemClickListener(new OnMenuItemClickListener() {			
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				
				try {					
					// An AsyncTask runs only once, so each manual scan creates a new task, and
					// only after the previous one has finished.
					if (lanScanTask.isDone) {
						lanScanTask = new GetComputersLanAsync(context, StartUpActivity.this);
						lanScanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else {
						lanPopupMenu.getMenu().getItem(1).setEnabled(false);						
					}	
				} catch (Exception e) {
					
				}
				return false;
			}
		});
        
        // The checkbox reflects the auto-scan preference; toggling it saves the key that onCreate
        // reads, so the change applies from the next start.
        lanPopupMenu.getMenu().getItem(2).setChecked(prefs.getBoolean(GlobalVars.LanSettingsKey, false));
        
        lanPopupMenu.getMenu().getItem(2).setOnMenuItemClickListener(new OnMenuItemClickListener() {			
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				
				arg0.setChecked(!arg0.isChecked());

				Editor editor = prefs.edit();
				editor.putBoolean(GlobalVars.LanSettingsKey, arg0.isChecked());
				editor.commit();
				
				return false;
			}
		});
        
        lanPopupMenu.show();
	}
	
	private void refreshLanList(){		
		// A new adapter is built over the same lanClients list on every change.
		LanClientAdapter adapter = new LanClientAdapter(context, lanClients);	
		new AlphaInAnimationAdapter(adapter).setAbsListView(lanListView);
		lanListView.setAdapter(adapter);		
	}
	
	@Override
	public void OnListItemDelete(LanClient lanClient) {
		// The database row is removed first; the in-memory index is then found by ID, with
		// exceptions caught and printed.
		try {
			System.out.println("Client ID: " + lanClient.getClientID());
			database.deleteLanConnection(lanClient);
			
			Log.d("OnListItemDelete", "List Count (Before Deleting): " + lanClients.size());
			
			// count advances past every entry before the match, including those with a null ID;
			// for IDs [null, 4, 7], deleting 7 gives count 2. With no match, count equals the
			// size, remove throws, and the catch skips the refresh.
			int count = 0;
			for (LanClient lClient : lanClients) {
				
				System.out.println("lClient ID: " + lClient.getClientID());
				if (lClient.getClientID() == null)
				{
					count++;
				}
				else if(lClient.getClientID().equals(lanClient.getClientID())){
					break;
				}else{
					count++;
				}
			}
			
			lanClients.remove(count);
			Log.d("OnListItemDelete", "List Count (After Deleting): " + lanClients.size());
			refreshLanList();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	@Override
	public void onTaskCompleted(ArrayList<LanClient> values) {		
		if (lanClients == null)
			lanClients = values;
		else{
			for (LanClient lanClient : values) {				
				if (!lanClients.contains(lanClient))
					lanClients.add(lanClient);
			}
		}
		
		refreshLanList();			
		
		// Scan results re-enable the scan item if the menu was already opened, since its enabled
		// state was set when the menu was built.
		if(lanPopupMenu != null){
			lanPopupMenu.getMenu().getItem(1).setEnabled(true);
			lanPopupMenu.getMenu().getItem(1).setTitle(getResources().getText(R.string.str_lan_scan));
		}
	}
	
	/**
	 * Each LanClient row shows its display name, or the host address when the display name is
	 * empty, with the host name shown in the address field.
	 */
	private class LanClientAdapter extends ArrayAdapter<LanClient> {
	    private Context context;
	    
	    public LanClientAdapter(Context context, ArrayList<LanClient> values) {
	        super(values);
	
	        this.context = context;
	    }
	    
		@Override
	    public View getView(int position, View convertView, ViewGroup container) {
	        if (convertView == null)
	            convertView = LayoutInflater.from(context).inflate(R.layout.lan_row, container, false);

	        TextView display = (TextView) convertView.findViewById(R.id.txtHostName);
	        
	        TextView hostAddress = (TextView) convertView.findViewById(R.id.txtHostAddress);
	        hostAddress.setText(getItem(position).getHostName());	           
	        
	        if (getItem(position).getDisplayName().length() == 0)
	        	display.setText(getItem(position).getHostAddress());
	        else
	        	display.setText(getItem(position).getDisplayName());	 
	        
	        return convertView;
	    }
	}
	
	@Override
	public void onActivityResult(int RequestCode, int ResultCode, Intent data) {
		super.onActivityResult(RequestCode, ResultCode, data);

		if (RequestCode == GlobalVars.int_LOGIN_REQUEST && ResultCode == GlobalVars.int_LOGIN_SUCCESS) {
			// Only reached after onCreate skipped the direct execute, so this is the task's single
			// run.
			hostChecker.execute("");
		}
		else if (RequestCode == GlobalVars.int_LOGIN_REQUEST && ResultCode == GlobalVars.int_LOGIN_FAILED) {
			finish();
		}
		else if (RequestCode == GlobalVars.int_REMOTE_LOGIN_REQUEST && ResultCode == GlobalVars.int_LOGIN_SUCCESS) {
			
			if (!hasFoundHosts){
        			computerNames = new ArrayList<String>();
			}

			isRemoteLogin = true;
			hostFound = true;
			// The entry is built from the "4" (host name) and "0" (address) extras that
			// HostChecker put into the LogIn intent, and the address becomes the new default.
			computerNames.add(data.getStringExtra("4") + " - " + data.getStringExtra("0"));
			prefs.edit().putString("defaultIPAddress", data.getStringExtra("0")).commit();
			
			computersAdapter = new ComputerListAdapter(context, computerNames);
			AlphaInAnimationAdapter animationAdapter = new AlphaInAnimationAdapter(computersAdapter);
			animationAdapter.setAbsListView(serverListView);
			
			serverListView.setAdapter(animationAdapter);
		}
		else if(RequestCode == GlobalVars.int_REMOTE_LOGIN_REQUEST && ResultCode == GlobalVars.int_LOGIN_FAILED){
			finish();
		}
		else if (RequestCode == GlobalVars.int_LAN_REQUEST_CODE && ResultCode == GlobalVars.int_NEW_LAN_SERVER_SUCCESS) {
			selectedLanClient = (LanClient) data.getSerializableExtra(GlobalVars.str_LAN_CLIENT);
			// One dialog is reused across connections; it cannot be cancelled, so it stays up
			// until ConnectToLanAsync dismisses it.
			if (connectDialog == null)
				connectDialog = new ProgressDialog(context);
			
			connectDialog.setMessage(getResources().getText(R.string.str_lan_connecting) + selectedLanClient.getHostAddress());
			connectDialog.setCanceledOnTouchOutside(false);
			if (!connectDialog.isShowing())
				connectDialog.show();
			
			connectDialog.setCancelable(false);
			connectDialog.setCanceledOnTouchOutside(false);
			
			new ConnectToLanAsync().execute(selectedLanClient);
		}
		else if (RequestCode == GlobalVars.int_LAN_REQUEST_CODE && ResultCode == GlobalVars.int_LAN_DELETE_CLIENT) {
			OnListItemDelete((LanClient) data.getSerializableExtra(GlobalVars.str_LAN_CLIENT));
		}
	}	
	
	/**
	 * Connects through JCIFSLan off the UI thread, builds a success or error message there, then
	 * adds the returned client to the list and shows the message.
	 */
	public class ConnectToLanAsync extends AsyncTask<LanClient, Integer, LanClient>{
		private String message ="";
		@Override
		protected LanClient doInBackground(LanClient... arg0) {
			// The connected client replaces the argument and is returned, so onPostExecute
			// receives the connection result.
			arg0[0] = JCIFSLan.ConnectToLan(arg0[0] , context);
			if (arg0[0].IsConnected()){
				// The success text uses the host name of the selectedLanClient field, set in
				// onActivityResult, rather than that of the returned client.
				message = getResources().getText(R.string.str_lan_connected) + selectedLanClient.getHostName();				
			}
			else {
				message = arg0[0].getConnectionError();
			}
			
			return arg0[0];
		}
		
		@Override
		protected void onPostExecute(LanClient result) {
			selectedLanClient = result;
			// The client is appended whether or not the connection succeeded, before the dialog
			// closes and the message is shown.
			OnListChanged(selectedLanClient);
			connectDialog.dismiss();
			new CustomDialog(context, getResources().getString(R.string.app_name), message, getResources().getString(R.string.str_OK)).show();			
		}
	}
	

}
