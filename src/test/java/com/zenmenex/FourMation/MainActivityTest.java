package com.zenmenex.FourMation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.view.View;
import android.widget.ProgressBar;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

public class MainActivityTest extends AppRun
{
    @Test
    public void startShowsControlsAndStartsWifiAndPortScans() throws Exception
    {
        ScanResult home = new ScanResult();
        home.SSID = "home";
        shadowOf(Host.wifiManager()).setScanResults(List.of(home));
        start();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.CONTROLS_TAG) instanceof DeviceControls);
        assertTrue(activity.findViewById(R.id.main_layout).findViewById(R.id.motorSpeed) instanceof TextThumbSeekBar);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver == comms));
        assertEquals(74571, shadowOf(activity).getLastRequestedPermission().requestCode);
        // the scan's results reach comms through the registered receiver
        await("scan results", () -> comms.getSSIDList().contains("home"));
        ProgressBar bar = activity.findViewById(R.id.scanProgresss);
        assertEquals(View.VISIBLE, bar.getVisibility());
        await("port probes counted", () -> bar.getProgress() > 0);

        // once location is granted the Wi-Fi scan runs again
        ScanResult office = new ScanResult();
        office.SSID = "office";
        shadowOf(Host.wifiManager()).setScanResults(List.of(office));
        activity.onRequestPermissionsResult(74571, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        await("results of the scan after the grant", () -> comms.getSSIDList().contains("office"));
    }

    private long registrations()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().filter(r -> r.broadcastReceiver == comms).count();
    }

    @Test
    public void theScanReceiverIsRegisteredOnceWhileStarted() throws Exception
    {
        start();
        app.pause().stop();
        assertEquals(0, registrations());
        app.restart().resume();
        assertEquals(1, registrations());
    }
}
