/*
 * Hosts the app's fragments in main_layout and drives the shared AllComms instance through the
 * activity lifecycle. onStart gives comms this activity and the WifiManager, registers comms for
 * scan-result broadcasts, asks for location permission on Android M and later, starts a WiFi scan,
 * and shows a new DeviceControls. A granted permission result starts a second scan. onStop,
 * onPause and onDestroy each call comms.disconnect, and onStop unregisters the receiver that
 * onStart registered, so those two calls form a pair.
 */
package com.zenmenex.FourMation;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

public class MainActivity extends FragmentActivity
{
    /**
     * Names the preferences file DeviceConfig reads and writes; CONTROLS_TAG is the tag the
     * fragments use to find the controls fragment.
     */
    public static String APP_PREFS_ID = "4Mation";
    public static String CONTROLS_TAG = "control_fragment";
    public static String SETTINGS_TAG = "settings_fragment";

    private static String LAST_CONNECTED = "lastconnected";
    private static String AP_STR = "AP";
    DeviceControls controlsFragment;
    DeviceConfig settingsFragment;
    AllComms comms = AllComms.getInstance();

    String machineIP = null;

    @Override
    protected void onCreate(android.os.Bundle b )
    {
        super.onCreate(b);
        setContentView(R.layout.main_activity);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        android.util.Log.i("4mation", "MainActivity.onStart ");
        comms.setActivity(this);

        // A fresh controls fragment on every start replaces whatever main_layout held, so
        // returning to the app shows the controls screen.
        controlsFragment = new DeviceControls();

        if (findViewById(R.id.main_layout) != null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            // comms receives the scan-result broadcasts that fill the SSID list, until onStop.
            registerReceiver(comms, intentFilter);

            WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            comms.setWifiManager(mWifiManager);

            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // The request code passed here must match the one checked in
                // onRequestPermissionsResult.
                this.requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION}
                        , 74571);
            }

            // The first scan runs without waiting for the permission answer.
            mWifiManager.startScan();

            android.util.Log.i("AllComms", "switching the controls fragment in");
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, controlsFragment, CONTROLS_TAG).commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // a scan before the grant sees no networks: scan again once location is granted
        if (requestCode == 74571 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            comms.getWifiManager().startScan();
        }
    }

    /**
     * Waits 10 seconds (5000*2 ms) on a pool thread, then hides and disables the settings view on
     * the UI thread; if the current layout has no such view, nothing changes. An interrupted sleep
     * is logged and the view is hidden at once.
     */
    public void startSettingsExpiryTimer()
    {
        new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object[] objects)
            {
                try
                {
                    Thread.sleep(5000*2);
                }
                catch(InterruptedException ex)
                {
                    android.util.Log.e("4Mation controls", "unable to wait 5seconds to expire the settings button");
                }

                MainActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (MainActivity.this.findViewById(R.id.settings) != null)
                        {
                            MainActivity.this.findViewById(R.id.settings).setVisibility(View.INVISIBLE);
                            MainActivity.this.findViewById(R.id.settings).setEnabled(false);
                        }
                    }
                });
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "nothing to see here");
    }

    @Override
    protected void onStop()
    {
        // The connection is closed before comms stops receiving scan broadcasts.
        comms.disconnect();
        // onStart registers it again
        unregisterReceiver(comms);
        super.onStop();

    }

    @Override
    protected void onPause()
    {
        // the fragments pause first, so the controls start no new scan when disconnect empties their list
        super.onPause();
        comms.disconnect();

    }

    @Override
    protected void onDestroy()
    {
        comms.disconnect();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }
}
