package com.zenmenex.FourMation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Pair;
import android.widget.Spinner;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.Host;

/** Jobs 3 and 11: joining a network; the test plays the host, whose active Wi-Fi routes through 127.0.0.1. */
public class WifiJoinTest extends AppRun
{
    private ConnectivityManager cm;
    private NetworkInfo mobileData, wifiConnected;
    private Network wifi;

    @Before
    public void wifiActiveWithItsDefaultRouteThroughLoopback() throws Exception
    {
        cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        mobileData = cm.getActiveNetworkInfo();
        wifiConnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        shadowOf(cm).setActiveNetworkInfo(wifiConnected);
        wifi = cm.getActiveNetwork();
        LinkProperties props = new LinkProperties();
        props.addRoute(new RouteInfo((IpPrefix) null, InetAddress.getByName("127.0.0.1"), null));
        shadowOf(cm).setLinkProperties(wifi, props);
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

    /** Waits until the last network enabled is ssid's and gives its key management. */
    private int awaitJoined(String ssid) throws InterruptedException
    {
        WifiManager wm = Host.wifiManager();
        List<WifiConfiguration> joined = new ArrayList<>();
        await("joined " + ssid, () -> {
            Pair<Integer, Boolean> last = shadowOf(wm).getLastEnabledNetwork();
            wm.getConfiguredNetworks().stream().filter(c -> last != null && c.networkId == last.first && c.SSID.equals("\"" + ssid + "\""))
                    .forEach(joined::add);
            return !joined.isEmpty();
        });
        return joined.get(0).allowedKeyManagement.nextSetBit(0);
    }

    @Test
    public void aDevicesAccessPointIsJoinedAndScanned() throws Exception
    {
        scanFinds("4Mationlamp", "home");
        startFound("lamp");
        assertEquals(WifiConfiguration.KeyMgmt.NONE, awaitJoined("4Mationlamp"));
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
        assertEquals(WifiConfiguration.KeyMgmt.WPA_PSK, awaitJoined("home"));
        await("found as desk", () -> selector().contains("desk"));
    }

    @Test
    public void withMobileDataActiveTheJoinWaitsForTheWifiAndBindsToIt() throws Exception
    {
        shadowOf(cm).setActiveNetworkInfo(mobileData);
        scanFinds("4Mationlamp");
        startFound("lamp");
        awaitJoined("4Mationlamp");
        Host.idleUntil(() -> false, 500);
        shadowOf(cm).setActiveNetworkInfo(wifiConnected);
        await("bound to the Wi-Fi", () -> wifi.equals(cm.getBoundNetworkForProcess()));
    }
}
