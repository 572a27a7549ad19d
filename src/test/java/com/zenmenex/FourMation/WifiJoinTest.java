package com.zenmenex.FourMation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Pair;
import android.widget.Spinner;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

/** Jobs 3 and 11: joining a network; the test plays the host, whose active network routes through 127.0.0.1. */
public class WifiJoinTest extends AppRun
{
    @Before
    public void defaultRouteThroughLoopback() throws Exception
    {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        LinkProperties props = new LinkProperties();
        props.addRoute(new RouteInfo((IpPrefix) null, InetAddress.getByName("127.0.0.1"), null));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), props);
    }

    private void scanFinds(String... ssids)
    {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult r = new ScanResult();
            r.SSID = ssid;
            results.add(r);
        }
        shadowOf(Host.wifiManager()).setScanResults(results);
    }

    private void awaitJoined(String ssid) throws InterruptedException
    {
        WifiManager wm = Host.wifiManager();
        await("joined " + ssid, () -> {
            Pair<Integer, Boolean> last = shadowOf(wm).getLastEnabledNetwork();
            return last != null && wm.getConfiguredNetworks().stream().anyMatch(c -> c.networkId == last.first && c.SSID.equals("\"" + ssid + "\""));
        });
    }

    @Test
    public void aDevicesAccessPointIsJoinedAndScanned() throws Exception
    {
        scanFinds("4Mationlamp", "home");
        startFound("lamp");
        awaitJoined("4Mationlamp");
        assertTrue(comms.getSSIDList().contains("home"));
        assertFalse(comms.getSSIDList().contains("4Mationlamp"));
    }

    @Test
    public void uploadSendsTheWifiSetupThenJoinsThatNetworkAndScansIt() throws Exception
    {
        scanFinds("home");
        startFound("lamp");
        openSettings();
        type(R.id.deviceName, "desk");
        type(R.id.wifiPassword, "pw");
        Spinner networks = activity.findViewById(R.id.wifiNetworkSelect);
        networks.setSelection(comms.getSSIDList().indexOf("home"));
        click(R.id.upload);
        awaitReceived(devices.get(0), "cdesk/home/pw");
        awaitJoined("home");
        await("found as desk", () -> selector().contains("desk"));
    }
}
