package com.zenmenex.FourMation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
    }
}
