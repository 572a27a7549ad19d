/*
 * Finds and talks to 4Mation devices over websockets on the local Wi-Fi network, through one
 * shared instance that also receives Android broadcasts. onReceive collects visible SSIDs and, on
 * seeing a 4Mation access point, switches the phone onto it in the background.
 * dropCurrentWifiAndConnectNewAP joins that network, binds the process to it and starts a port
 * scan of the subnet. The scan and EstablishConnection open sockets whose listeners parse each
 * device's name-tps-auth hello into name-keyed maps of sockets, addresses, TPS and auth strings;
 * disconnect, ping timeouts and socket closes remove those entries again. SendText delivers a
 * command to the current device or to all of them, then may switch Wi-Fi, reconnect or tear
 * everything down.
 */
package com.zenmenex.FourMation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;

import com.neovisionaries.ws.client.OpeningHandshakeException;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// TODO : rename from AllComms to something a little more appropriate?
public class AllComms extends BroadcastReceiver
{
	// port the 4Mation websocket server listens on
	public static int FOURMATION_PORT                   = 60;
	public final static String TCP                      = "_tcp";
	/**
	 * SSIDs starting with this mark a 4Mation's own access point, and the rest of the SSID becomes
	 * the machine name, so "4MationLamp" gives "Lamp".
	 */
	public static String FourMationAPPRefix             = "4Mation";
	/**
	 * Used for system services, shared preferences and views, so setActivity must run before any
	 * connect, scan or Wi-Fi switch.
	 */
	private MainActivity mainUI;
	/**
	 * Adapter that displays ssidList; onReceive notifies it after every broadcast.
	 */
	private ArrayAdapter ssidAdapter;

	/**
	 * SharedPreferences key of the stored websocket password. EstablishConnection reads it only
	 * when no password is passed, and every scan thread reads it.
	 */
	public static String WebsocketAuthKey               = "WSAuth";

	// the maps are read and changed from the UI, scan, send and socket threads
	private Map<String,WebSocket> fourmationSockets = Collections.synchronizedMap(new HashMap<String,WebSocket>());
	/**
	 * Socket for single-device commands. It is set by setCurrent4Mation, by EstablishConnection
	 * and by the first scan hit, and SendText copies it when the task is built.
	 */
	private WebSocket currentSocket;

	private WifiManager wm;

	/**
	 * Gateway address of the joined network's default route, filled in by
	 * dropCurrentWifiAndConnectNewAP.
	 */
	private String apIp;

	private boolean enableFineFPS = false;
	/**
	 * The only instance, because the constructor is private; scan listeners also lock on it.
	 */
	private static final AllComms comms = new AllComms();

	private String machineName;

	/**
	 * Set by EstablishConnection on success and cleared on failure or by disconnect(). While it is
	 * true, onReceive neither gathers SSIDs nor switches access points.
	 */
	private boolean connected         = false;
	/**
	 * Read by SendText.onPostExecute to call disconnect() once the send finishes, then reset.
	 */
	private boolean disconnect        = false;
	/**
	 * Read by SendText.onPostExecute to open a new socket to the current machine's stored address.
	 */
	private boolean reconnectSocket   = false;
	// if a scan for ESP active in a running process (or timer ticking
	// after process completion) you need to stop it by setting this
	private boolean stopScan          = false;
	// name of the 4Mation being controlled, or "ALL"
	private String  currentMachineName;
	/**
	 * SSID and password that WifiSwitchToRouterAP joins. An empty or null SSID stops SendText from
	 * switching.
	 */
	private String  switchToWifi      = "";
	private String  newWifiPasswd     = "";
	/**
	 * Ensures that only one AP switch is started per discovery. disconnect() and
	 * setFound4mationAP(false) clear it so a later broadcast can switch again.
	 */
	private boolean found4mationAP    = false;
	/**
	 * Separates name, TPS and auth in a 4Mation's connection message; any message without it is a
	 * status message.
	 */
	private static final char DIVIDER = '-';
	private static final String MOTION_SENSED = "i1";
	/**
	 * First character of an fps status message, with the number following, as in "f25".
	 */
	private static final char   FPS           = 'f';
    /**
     * Non-4Mation SSIDs seen while not connected, kept without duplicates.
     */
    private ArrayList<String> ssidList = new ArrayList<String>();


	/**
	 * Many paths dereference this without a null check, so it must be set before scanning or
	 * disconnecting.
	 */
	DeviceControls                controls = null;
	/**
	 * These three maps and fourmationSockets are all keyed by the name a device reports in its
	 * connection message.
	 */
	private Map<String,String> fourMationIPAddrs     =  Collections.synchronizedMap(new HashMap<String,String>());
	private Map<String,String> fourMationTPSConfigs  =  Collections.synchronizedMap(new HashMap<String,String>());
	private Map<String,String> fourMationAuthConfigs = Collections.synchronizedMap(new HashMap<String,String>());

	protected ScanIPsFor4Mation runningScanner     = null;


	public void setFineFPSEnabled(boolean truefalse)
	{
		enableFineFPS = truefalse;
	}

	public boolean getFineFPSEnabled()
	{
		return enableFineFPS;
	}

	private AllComms()
	{}

	public static AllComms getInstance()
	{return comms;}

	/**
	 * Passing false lets the next scan broadcast switch to a visible 4Mation AP again.
	 */
	public void setFound4mationAP(boolean found)
	{found4mationAP = found;}

	// to enable checking list of available WiFi SSIDs
	public void setWifiManager(WifiManager wi)
	{wm = wi;}

	public WifiManager getWifiManager()
	{return wm;}

	public void setActivity(MainActivity ma)
	{mainUI = ma;}

	public ArrayList<String> getSSIDList()
	{return ssidList;}

	public void setWifiListAdapter(ArrayAdapter aa)
	{ssidAdapter = aa;}

	// UI fragment that is updated as 4Mations are found or lost
	public void setDeviceControlsFragment(DeviceControls d)
	{controls = d;}

	public String get4MationSocketAuth()
	{
		// null when the current 4Mation advertised no auth string
		return fourMationAuthConfigs.get(currentMachineName);
	}

	/**
	 * Returns null for a name that has not yet sent a connection message.
	 */
	public String get4MationTPS(String machName)
	{
		return fourMationTPSConfigs.get(machName);
	}

	/**
	 * Clears the stop flag first; otherwise the new scan threads would quit before trying any
	 * address.
	 */
	public void portScanFor4Mations()
	{
		stopScan = false;
		new ScanIPsFor4Mation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
	}

	public boolean getStopPortScan()
	{return stopScan;}

	public void stopPortScan()
	{stopScan = true;}

	public void setMachineName(String mn)
	{machineName = mn;}

	/**
	 * Works from the WifiManager's stored scan results rather than from the intent, so
	 * setWifiManager must have been called.
	 */
	public void onReceive(Context c, Intent i)
	{
		List<ScanResult> sl = wm.getScanResults();
		Iterator<ScanResult> si = sl.iterator();
		// only build up the list of visible APs while not connected
		if (!connected) {
			while (si.hasNext()) {
				ScanResult sr = si.next();
				// 4Mation APs are not offered in the SSID list
				if (!(sr.SSID.startsWith(FourMationAPPRefix))) {
                    if ((ssidList != null) &&
                            (! ssidList.contains(sr.SSID))){
                        ssidList.add(sr.SSID);
                    }
				}
				// getSSID returns the name wrapped in double quotes, so the prefix test includes a
				// leading quote.
				if (!found4mationAP && (wm.getConnectionInfo() != null)
						&& (wm.getConnectionInfo().getSSID().startsWith("\"" + FourMationAPPRefix))) {
					// already connected to a 4Mation AP
					found4mationAP = true;
				} else {
					// a 4Mation AP is visible: switch over to it
					if (sr.SSID.startsWith(FourMationAPPRefix)) {
						if (!found4mationAP) {
							// For an SSID of "4MationLamp", the machine name becomes "Lamp".
							machineName = sr.SSID.substring(FourMationAPPRefix.length());
							found4mationAP = true;
							switchToWifi = sr.SSID;
							// An empty password makes dropCurrentWifiAndConnectNewAP configure an
							// open network.
							newWifiPasswd = "";
							// Runs off the broadcast thread because joining can block for up to 30
							// s.
							new WifiSwitchToRouterAP().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			}
		}
		if (ssidAdapter != null)
		{
			ssidAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Blocks while it waits for the connection, so it runs only on a background task. It leaves
	 * the process bound to the new Wi-Fi network, records its gateway and then starts a port scan.
	 */
	private void dropCurrentWifiAndConnectNewAP(String ssid, String passwd)
	{
		try {
			WifiConfiguration wc = new WifiConfiguration();
			// WifiConfiguration expects the SSID and passphrase in double quotes, and the
			// saved-network comparison below relies on this quoted form.
			wc.SSID = "\"" + ssid + "\"";
			if ((passwd != null) && (!passwd.equals("")))
				wc.preSharedKey = "\"" + passwd + "\"";
			// a password means WPA-PSK, none an open network
			wc.allowedKeyManagement.set((wc.preSharedKey != null) ? WifiConfiguration.KeyMgmt.WPA_PSK : WifiConfiguration.KeyMgmt.NONE);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			wc.allowedAuthAlgorithms.clear();
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			boolean foundCredential = false;

			// before creating a new AP entry, check if you already have one for this device
			List<WifiConfiguration> wlist = wm.getConfiguredNetworks();
			// Every saved network other than the target is disabled, so the phone does not roam
			// back to it while the switch is in progress.
			for (int k = 0; k < wlist.size(); k++) {
				if ((wlist.get(k).SSID != null) && (wlist.get(k).SSID.equalsIgnoreCase(wc.SSID))) {
					// drop current AP and reconnect to the existing entry
					wm.disconnect();
					// Passing true to enableNetwork also disables all other networks.
					wm.enableNetwork(wlist.get(k).networkId, true);
					wm.reconnect();
					wc = wlist.get(k);
					foundCredential = true;
				}else{
					wm.disableNetwork(wlist.get(k).networkId);
				}
			}
			if (! foundCredential) {
				// addNetwork returns the new network's id, which enableNetwork then uses.
				wc.networkId = wm.addNetwork(wc);
				wm.disconnect();
				wm.enableNetwork(wc.networkId, true);
			}
			// the app and the ESP have to be on the same local network,
			// so bind the process to the WiFi connection just chosen

			ConnectivityManager manager = (ConnectivityManager)
					mainUI.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetInfo = null;
			Network activeNetwork = null;

			// wait until the Wi-Fi is the active network and connected; give up after 30 s
			long giveUp = System.currentTimeMillis() + 30000;
			// Polls every 100 ms. A network that is active but not Wi-Fi, such as mobile data,
			// keeps the loop waiting.
			while ((activeNetInfo == null) || ! activeNetInfo.isConnected()
					|| (activeNetInfo.getType() != ConnectivityManager.TYPE_WIFI)) {
				if (System.currentTimeMillis() > giveUp) {
					// it never connected (a wrong password, say): bind to no network
					manager.setProcessDefaultNetwork(null);
					return;
				}
				try {
						activeNetInfo = manager.getActiveNetworkInfo();
						Thread.sleep(100);
						// On API 23 and later the process is rebound on each pass, so the last
						// pass binds it to the Wi-Fi network that ended the loop.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							activeNetwork = manager.getActiveNetwork();
							manager.bindProcessToNetwork(activeNetwork);
						}
					}catch(InterruptedException ie) {
						ie.printStackTrace();
						Log.e("4mation", "durn it, interrupted while waiting");
				}
			}

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				// no getActiveNetwork() before API 23: find the active
				// network by matching its NetworkInfo extra info
				Network[] nl = manager.getAllNetworks();
				for (int i = 0; i < nl.length; i++) {
					NetworkInfo ni = manager.getNetworkInfo(nl[i]);
					// When more than one network has the same extra info, the last match in the
					// list wins.
					if ((ni.getExtraInfo() != null) && (ni.getExtraInfo().equals(activeNetInfo.getExtraInfo()))) {
						activeNetwork = nl[i];
					}
					Log.i("4mation", "looking at network list comparing :\n iterate networkInfo : "  + ni.toString() + "\n against activeNetInfo: " + activeNetInfo.toString() + "\n");
				}
			}

			// Routes this process's sockets over the chosen network, so the scan and websockets
			// reach devices on the AP.
			manager.setProcessDefaultNetwork(activeNetwork);

			// the gateway of the default route is the AP's address
			LinkProperties props = manager.getLinkProperties(activeNetwork);
			// If no route is a default route, apIp keeps its previous value.
			for (RouteInfo r : props.getRoutes()) {
				if (r.isDefaultRoute()) {
					apIp = r.getGateway().getHostAddress();
				}
			}

			// look for 4Mations on the newly joined network
			portScanFor4Mations();

			Log.i(AllComms.class.getName(), "connected to: " + ssid + " with gateway ip " + apIp);
		}catch(Exception ie) {
			// errors are ignored
		}
	}


	public static String integerToStringIP(int i)    {
		StringBuffer sb = new StringBuffer( 15 );
		sb.insert(0, "." + ((i >> 24) & 0xff));
		sb.insert(0, "." + ((i >> 16) & 0xff));
		sb.insert(0, "." + ((i >> 8) & 0xff));
		sb.insert(0, (i & 0xff));
		return sb.toString();
	}

	public String getCurrentMachineName()
	{
		return currentMachineName;
	}


	/**
	 * "ALL" leaves currentSocket unchanged, since SendText then sends through every stored socket.
	 * Any other name takes its socket from the map, which gives null if the name is unknown.
	 */
	public void setCurrent4Mation(String name)
	{
		currentMachineName = name;
		if (! currentMachineName.equals("ALL"))
			currentSocket = fourmationSockets.get(name);
	}

	/**
	 * The Wi-Fi settings are stored before the send, and SendText.onPostExecute switches to that
	 * network only if the config was sent.
	 */
	public void sendClientWifiConfig(String config, String wifiSSID, String wifiPassword)
	{
		switchToWifi = wifiSSID;
		newWifiPasswd = wifiPassword;
		reconnectSocket = false;
		new SendText().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,config);
	}


	/**
	 * Clearing switchToWifi here keeps a previously queued Wi-Fi switch from firing after this
	 * send.
	 */
	public void sendText(String s)
	{
		switchToWifi = null;
		newWifiPasswd = null;
		reconnectSocket = false;
		new SendText().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,s);
	}

	public void sendTextAndReconnectSocket(String s)
	{
		switchToWifi = null;
		newWifiPasswd = null;
		reconnectSocket = true;
		new SendText().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,s);
	}

	/**
	 * The disconnect flag is handled in onPostExecute only when no Wi-Fi switch or reconnect takes
	 * priority.
	 */
	public void sendTextAndDisconnect(String s)
	{
		switchToWifi = null;
		newWifiPasswd = null;
		reconnectSocket = false;
		disconnect = true;
		new SendText().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,s);
	}

	/**
	 * Clears every per-device map entry and the selection list, and marks the app as neither
	 * connected nor on a 4Mation AP.
	 */
	public void disconnect()
	{
		Log.e("Disconnect","closing down all the sockets");
		// first: the controls restart the scan when the list empties, if they are still resumed
		stopPortScan();
		controls.disableControlUI();
		found4mationAP = false;
		connected = false;
		// a copy: each socket's onDisconnected removes its entry from fourmationSockets
		Iterator<String> mns  = new ArrayList<String>(fourmationSockets.keySet()).iterator();
		while (mns.hasNext())
		{
			String mn = mns.next();
			WebSocket wc = fourmationSockets.get(mn);
			if (wc != null)
			{
				wc.disconnect();
			}
			fourMationTPSConfigs.remove(mn);
			fourMationIPAddrs.remove(mn);
			fourMationAuthConfigs.remove(mn);
			if (controls != null) controls.remove4MationFromSelect(mn);
		}
		// Clears any entries that arrived while the loop ran.
		fourmationSockets.clear();
		currentSocket = null;
		currentMachineName = null;
	}

	/*
	NOTE: this wil reduce the int datatype down to
	      a least significant byte first byte array
	*/
	public static byte[] convert2Bytes(int bytes)
	{
		// For 0x12345678 the result is {0x78, 0x56, 0x34, 0x12}.
		return new byte[] { (byte)(bytes & 0xff),
													(byte)((bytes >> 8) & 0xff),
													(byte)((bytes >> 16) & 0xff),
													(byte)((bytes >> 24) & 0xff)
													};
	}

	/**
	 * Opens one websocket to params[0], with an optional password in params[1]. It returns true
	 * only if connect() succeeds; the device's name is registered later, when its connection
	 * message arrives.
	 */
	protected class EstablishConnection extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(String... params)
		{
			boolean success;
			FourMationWSListener chosenListener = null;

			try {
				// Waits half a second before creating the socket.
				Thread.sleep(500);
				// 8000 is the connect timeout in milliseconds for the websocket factory.
				currentSocket = new WebSocketFactory().createSocket("ws://" + params[0] + ":" + FOURMATION_PORT,8000);
				Log.i("4mation","created websocket to " + params[0] + " with hash: " + currentSocket.hashCode());
				// When a second argument is passed, it wins even if empty, and the stored
				// preference is then not consulted.
				if (params.length > 1) {
					if ((params[1] != null) && (params[1].length() > 0)) {
						currentSocket.setUserInfo(params[1]);
						Log.i("4mation", "creating socket with password");
					}
				}else {
					SharedPreferences shared = mainUI.getSharedPreferences(
							MainActivity.APP_PREFS_ID, Context.MODE_PRIVATE);
					if ((shared.getString(WebsocketAuthKey,null)) != null &&
							(shared.getString(WebsocketAuthKey,null)).length() > 0) {
						// Sends the stored password with an empty user name.
						currentSocket.setUserInfo("", (shared.getString(WebsocketAuthKey,null)));
						Log.i("4mation", "creating socket with password");
					}
				}

				Log.i("4mation","websocket created to " + params[0]);
				try {
					// Index 0, because this listener does not use the scan socket array.
					chosenListener = new FourMationWSListener(params[0],FOURMATION_PORT,0) {
							public void onTextMessage(WebSocket websocket, String message)
							throws Exception 
							{
								// A status message has no divider. "i1" resets the controls'
								// clock, and an 'f' message such as "f25" also resets the clock
								// and shows fps 25; both apply only while the controls are
								// visible.
								if (message.indexOf(DIVIDER) < 0)
								{
									if (message.compareTo(MOTION_SENSED) == 0)
									{
										if ((controls != null) && controls.isVisible())
										{
											controls.resetter.resetClock();
									
										}
									}else{
										if (message.charAt(0) == FPS)
										{
											if ((controls != null) && controls.isVisible())
											{
												controls.resetter.resetClock();
												
											}
											// the rest of the message is the fps value
											if  ((controls != null) && controls.isVisible())
											{
												controls.setFPS(Integer.parseInt(message.substring(1)));
											}
										}
									}

								}else {
									// connection message: name-tps-auth
									Log.e("socket listen", "got message back from establishConnection connect call: " + message);
									// For "Lamp-30-abc": name "Lamp", TPS "30" (between the first
									// and second divider), auth "abc" (after the second). For
									// "Lamp-30-" the auth is empty, so any stored auth for Lamp is
									// removed.
									fourmation_name = message.substring(0, message.indexOf(DIVIDER));
									fourMationTPSConfigs.put(fourmation_name, message.substring(message.indexOf(DIVIDER) + 1, message.indexOf(DIVIDER, message.indexOf(DIVIDER) + 1)));
									String authAdvert = message.substring(message.indexOf(DIVIDER, message.indexOf(DIVIDER) + 1) + 1);

									if (authAdvert.length() > 0) {
										fourMationAuthConfigs.put(fourmation_name, authAdvert);
										// The settings expiry timer restarts whenever a device
										// advertises an auth string.
										mainUI.startSettingsExpiryTimer();
									}else {
										fourMationAuthConfigs.remove(fourmation_name);
									}
									fourMationIPAddrs.put(fourmation_name, this.host);
									// Stores whatever currentSocket holds when the message
									// arrives, and makes that device the current one.
									fourmationSockets.put(fourmation_name, currentSocket);
									Log.e("EstablishConnection", "added new websocket objectId: " + currentSocket.hashCode() + " to socket list");
									currentMachineName = fourmation_name;
									Log.e("EstablishConnection", "recieved connection msg +" + message + " from " + fourmation_name + " at ip " + this.host + " added it to the list of 4mations");
								}
							}
					};
					currentSocket.addListener(chosenListener);
					// connect() blocks until the handshake finishes or fails. Messages arrive
					// later on the library's reading thread.
					currentSocket.connect();
					// get it to start sending pings and checking response are ponged back before
					// another ping must be sent.
					currentSocket.setPingInterval(3000);

					connected = true;
					Log.i("4mation","connected to a 4Mation from " + getClass().getName() + " object id :" + hashCode());
					success = true;
				}catch (OpeningHandshakeException ohe) {
					ohe.printStackTrace();
					throw ohe;
				}catch (WebSocketException wse) {
					Log.i("4mation","no websocket created to " + params[0] + " exception " + wse.getClass() + " : " + wse.getMessage() + " : " + wse.getCause());
					wse.printStackTrace();
					throw wse;
				}
			}catch (Exception e) {
				connected = false;
				e.printStackTrace();
				Log.e("4mation","EstablishConnection.doInBackground exception creating socket " + e.getMessage());
				success = false;
			}
			return success;
		}

		/**
		 * Runs on the UI thread and only ever enables the upload view. A failure leaves it in
		 * whatever state it had.
		 */
		@Override
		protected void onPostExecute(Boolean success)
		{
			// enable upload once connected
			View upload = mainUI.findViewById(R.id.upload);
			if (upload != null)
				if (currentSocket != null)
				{
					if (success)
					{
						upload.setEnabled(true);
					}
				}
			
		}
		
	}

	/**
	 * Joins switchToWifi with newWifiPasswd on a pool thread; the shared fields are read when the
	 * task runs, not when it is queued.
	 */
	protected class WifiSwitchToRouterAP extends AsyncTask<String,Void,String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			dropCurrentWifiAndConnectNewAP(switchToWifi,newWifiPasswd);
			return switchToWifi;
		}

		@Override
		protected void onPostExecute(String switchToSSID)
		{
		}
		
	}

	/**
	 * Starts background threads that try a websocket on each last-octet address of the phone's
	 * subnet, registering every device that replies with a connection message.
	 */
	protected class ScanIPsFor4Mation extends AsyncTask<String,Void,Boolean>
	{
		/**
		 * Number of addresses each scan thread tries, which is also the size of its socket array.
		 */
		int X = 10;
		/**
		 * Shared by all threads of this scan, which set it under the comms lock so only the first
		 * identified device becomes current.
		 */
		boolean foundFirstOne = false;

		@Override
		protected Boolean doInBackground(String... params)
		{
			// 26 threads each scanning X addresses of the last octet
			int xCnt = ((255/X) + 1);
			foundFirstOne = false;

			for (int i = 0; i < xCnt; i++)
			{
				(new Thread(new IpScanThread(i*X))).start();
			}


			// Returns as soon as the threads are started, while the scan goes on in them.
			return false;
		}

		/**
		 * Tries up to X consecutive addresses in turn, each with its own socket and listener.
		 */
		private class IpScanThread implements Runnable{
			private int subNetStart;
			public boolean running = true;
			private int thisMachine;
			private String ipPrefix;
			/**
			 * The listener index ipI points into this array, which lets a reply find the socket it
			 * came from.
			 */
			WebSocket[] xSockets = new WebSocket[X];

			IpScanThread(int i)
			{
				String myIP = integerToStringIP(wm.getConnectionInfo().getIpAddress());
				ipPrefix = myIP.substring(0,myIP.lastIndexOf('.'));
				thisMachine = new Integer(myIP.substring(myIP.lastIndexOf('.')+1,myIP.length()));
				Log.i("portScan thread #" + i,"");
				subNetStart = i;
			}

			@Override
			public void run()
			{
				try {
					// give the ESP websocket server time to come up
					Thread.sleep(750);
				}catch(InterruptedException ie) {
					Log.e("ScanIPsFor4Mation-run", "oh dear initial pause to make sure ESP websocket server is up was interrupted");
				}
				// Read once per thread and sent with an empty user name on every socket, as
				// EstablishConnection does.
				String mfaPwd = null;
				SharedPreferences shared = mainUI.getSharedPreferences(
					MainActivity.APP_PREFS_ID, Context.MODE_PRIVATE);
				if ((shared.getString(WebsocketAuthKey, null)) != null &&
					(shared.getString(WebsocketAuthKey, null)).length() > 0) {
					mfaPwd = (shared.getString(WebsocketAuthKey, null));
				}
				// stopScan is checked before each address, so a stop takes effect after the
				// connect that is in progress.
				for (int i = 0; (i < X) &&
								((subNetStart + i) < 255) &&
								((!stopScan)); i++) {
						final String scanIp = ipPrefix + "." + (subNetStart + i);
						try {
							try {
								xSockets[i] = new WebSocketFactory().createSocket("ws://" + scanIp + ":" + FOURMATION_PORT, 8000);
								if (mfaPwd != null)
									xSockets[i].setUserInfo("",mfaPwd);
							} catch (Exception e) {
								Log.e("portscan", "error sleeping?" + e.getMessage());
								// continue still runs the finally block, so the progress count
								// also covers addresses whose socket could not be created.
								continue;
							}
							try {
								// Index i lets the listener pick its own socket out of xSockets
								// when the device answers.
								xSockets[i].addListener(new FourMationWSListener(scanIp,FOURMATION_PORT,i){
									public void onTextMessage(WebSocket websocket, String message)
										throws Exception
									{
										Log.e("PortScan", "got msg " + message + " back from socket opened to " + scanIp);
										// Serializes replies from all scan sockets, so that
										// foundFirstOne and the checks against the maps are not
										// interleaved.
										synchronized (comms) {
											if (message.indexOf(DIVIDER) < 0) {
												if (message.compareTo(MOTION_SENSED) == 0) {
													if ((controls != null) && controls.isVisible())
													{
														controls.resetter.resetClock();

													}
												} else {
													if (message.charAt(0) == FPS) {
														if ((controls != null) && controls.isVisible())
														{
															controls.resetter.resetClock();

														}
														// the rest of the message is the fps value
														if  ((controls != null) && controls.isVisible())
															controls.setFPS(Integer.parseInt(message.substring(1)));
													}
												}
											} else {
												fourmation_name = message.substring(0, message.indexOf(DIVIDER));
												Log.e("PortScan", "got " + fourmation_name + " from message");
												if (!foundFirstOne) {
													foundFirstOne = true;
													currentSocket = xSockets[ipI];

													controls.hideScanningBar();

												}
												// a new 4Mation, or a known one now at another ip
												if ((fourmationSockets.get(fourmation_name) == null)
														|| ((fourMationIPAddrs.get(fourmation_name) != null)
															&& (!fourMationIPAddrs.get(fourmation_name).equals(this.host)))) {
													// Registers a name that has no socket yet, or one
													// now answering from another address, say "Lamp"
													// moving from .12 to .15. Entries for a known name
													// at the same address are left alone.
													fourMationIPAddrs.put(fourmation_name, this.host);
													String auth = null;
													int indexOfFirstDivider = message.indexOf(DIVIDER);
													int indexOfSecondDivider = message.indexOf(DIVIDER, indexOfFirstDivider + 1);

													// Uses the same name-tps-auth layout as
													// EstablishConnection's parser.
													fourMationTPSConfigs.put(fourmation_name, message.substring(indexOfFirstDivider + 1, indexOfSecondDivider));
													auth = message.substring(indexOfSecondDivider + 1);
													if (auth.length() > 0) {
														fourMationAuthConfigs.put(fourmation_name,auth);
														mainUI.startSettingsExpiryTimer();
													}else {
														fourMationAuthConfigs.remove(fourmation_name);
													}

													Log.e("PortScan", "adding " + fourmation_name + " at ip :" + this.host + " to list of 4mations");

													controls.add4MationIdIf(fourmation_name);

													// Replaces any older socket for this name; that
													// older socket's close handler then finds it no
													// longer stored and removes nothing.
													fourmationSockets.put(fourmation_name, xSockets[ipI]);
												}

												// connected to a 4Mation's own AP: no need to keep scanning
												if (wm.getConnectionInfo() != null &&
													wm.getConnectionInfo().getSSID().startsWith("\"" + FourMationAPPRefix)) {
													stopPortScan();
												}
												// Re-enabled on every connection message, not only
												// the first.
												controls.enableControlUI();
											}
										}
									}
								});

								// A blocking connect; unreachable addresses or timeouts fall into
								// the empty catch below and the loop moves on.
								xSockets[i].connect();
								// start pinging once connected
								xSockets[i].setPingInterval(3000);

								Log.e("PortScan", "got one : " + scanIp);
							} catch (Exception e) {
								}
						}finally{
							// Counts every address tried, whether or not the connect succeeded.
							controls.incrementPortScanCount();
						}
					}
				}



	}

	}

	protected class SendText extends AsyncTask<String, Void, Boolean>{
		// the message goes where the current machine was when it was queued
		private String currentMachineName = comms.currentMachineName;
		/**
		 * These fields shadow the outer ones, so both doInBackground and onPostExecute use the
		 * values captured when the task was created.
		 */
		private WebSocket currentSocket = comms.currentSocket;

		@Override
		protected Boolean doInBackground(String...params){
			// Only the exact disco-mode command waits 1200 ms before sending.
			if ((params[0] != null) &&
					(params[0].equals(DeviceControls.DISCO_MODE))) {
				// give the previous command time to show before disco mode
				try {
					Thread.sleep(1200);
				}catch(InterruptedException ie){
					Log.e("SendText","Iterrupted while sleeping!! just trying to give time for Blue before Disco!!!");
				}
			}
		    // With "ALL", the result is false if any stored device lacked an open socket, and each
		    // such device is dropped from the selection list.
		    if ((currentMachineName != null)
					&& (currentMachineName.equals("ALL"))){
				// send to all fourMations; a closed socket stops none of the others
				boolean sent = true;
				// A copy of the keys, because socket close handlers can remove entries while the
				// loop runs.
				Iterator<String> mns = new ArrayList<String>(comms.fourmationSockets.keySet()).iterator();
				while (mns.hasNext()){
					String mn = mns.next();
					WebSocket wc = comms.fourmationSockets.get(mn);
					if ((wc != null) && wc.isOpen()){
						wc.sendText(params[0]);
					}else {
						if (comms.controls != null)
							comms.controls.remove4MationFromSelect(mn);

						Log.e("SendText-to list", "couldn't send " + params[0] + " to " + mn + " : no open socket");
						sent = false;
					}
				}
				return sent;
			}else{
					// A null or closed socket removes the captured machine name from the selection
					// list and reports failure.
					if ((currentSocket != null) && (currentSocket.isOpen())) {
						currentSocket.sendText(params[0]);
						return true;
					}else {
						if (comms.controls != null)
							comms.controls.remove4MationFromSelect(currentMachineName);

						Log.e("SendText", "couldn't send " + params[0] + " to " + currentMachineName + " : no open socket");
						return false;
					}

			}
		}

		/**
		 * A pending Wi-Fi switch takes precedence but needs a successful send; otherwise a
		 * reconnect, and only failing that a disconnect. The shared flags are read at this point,
		 * so they reflect the most recent send call.
		 */
		@Override
		protected void onPostExecute(Boolean paramsSent){
			// if during the lifetime of a message going out
			// you wanted to switch to an AP
			// this would be a good time
			if (((switchToWifi != null) && (! switchToWifi.equals(""))) && paramsSent)
			{
				new WifiSwitchToRouterAP().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else {
				if (reconnectSocket)
				{
					// Looks up the address of the machine captured by this task; the single
					// argument means EstablishConnection falls back to the stored password.
					new EstablishConnection().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,fourMationIPAddrs.get(currentMachineName));
					reconnectSocket = false;
				}else
				{
					if (disconnect)
					{
						disconnect();
						disconnect = false;
					}
				}
				
			}
		}
	}

	// ipI is the index of the scan socket this listener belongs to
	public class FourMationWSListener extends WebSocketAdapter {

		// works in tandem with ping/pong to make sure heartbeat
		// is being registered from a 4Mation UNIT
		public long   mostRecentPongTime = 0L;
		public long   mostRecentPingTime = 0L;

		/**
		 * Stores the address the socket was opened to; host later becomes the device's recorded
		 * IP.
		 */
		public FourMationWSListener(String scanIP, int port, int ipI)
		{
			host = scanIP;
			this.port = port;
			this.ipI = ipI;
		}

		public  String host = "";
		public  int port    = 0;
		/**
		 * Stays "" until a connection message names the device, so close handling cannot match a
		 * stored entry before then.
		 */
		public String fourmation_name = "";
		public int ipI = 0;

		@Override
		public void onError(WebSocket websocket, WebSocketException cause)
			throws Exception
		{
			Log.e("websocket exception", "error " + cause.getMessage(),cause);
		}

		/**
		 * Removes the device's entries only if this socket is still the one stored under its name,
		 * so a replaced socket does not remove its successor.
		 */
		@Override
		public void onDisconnected(WebSocket ws, WebSocketFrame serverCloseFrame,
				WebSocketFrame clientCloseFrame, boolean isClosedByServer)
				throws Exception
		{
			Log.e("websocket client", "disconnected by server? " + isClosedByServer + " websocket objectId: " + ws.hashCode());
			if (ws == fourmationSockets.get(fourmation_name))
			{
				Log.e("websocket client", "removing websocket with objectId: " + fourmationSockets.get(fourmation_name).hashCode() + " from socket list");
				fourmationSockets.remove(fourmation_name);
				fourMationIPAddrs.remove(fourmation_name);
				fourMationTPSConfigs.remove(fourmation_name);
				fourMationAuthConfigs.remove(fourmation_name);
				controls.remove4MationFromSelect(fourmation_name);
			}
		}

		/**
		 * Records when the device last answered a ping.
		 */
		@Override
		public void onPongFrame(WebSocket ws, WebSocketFrame frame) throws Exception
		{
			mostRecentPongTime = System.currentTimeMillis();
		}

		// runs as each frame goes out: a ping checks that the previous one was ponged
		@Override
		public void onSendingFrame(WebSocket ws, WebSocketFrame frame)  throws Exception
		{
			if ((frame != null) && frame.isPingFrame()){
					ws.getPingInterval();

					// Ping at 1000, pong at 1040, next ping at 4000: since 1000 < 1040 it
					// continues. With no pong after that, the ping at 7000 finds 4000 > 1040 and
					// disconnects. The very first ping is never judged, because mostRecentPingTime
					// is still 0.
					if ((mostRecentPingTime > 0) && (mostRecentPingTime > mostRecentPongTime))
					{
						// no pong since the previous ping: drop the connection
						Log.e("ping sent", "but most recent pong is older than last ping - disconnecting");
						ws.disconnect();
						if (ws == fourmationSockets.get(fourmation_name))
						{
							fourmationSockets.remove(fourmation_name);
							fourMationIPAddrs.remove(fourmation_name);
							fourMationTPSConfigs.remove(fourmation_name);
							fourMationAuthConfigs.remove(fourmation_name);
							controls.remove4MationFromSelect(fourmation_name);
						}
					}
					// Updated even after a disconnect, before the next comparison is made.
					mostRecentPingTime = System.currentTimeMillis();
				}
		}
	}
}
