/*
 * The host's part (the phone; Robolectric stands in for it): before MainActivity starts, points
 * the phone's Wi-Fi connection info at 127.0.0.1 and AllComms.FOURMATION_PORT at the stand-in
 * devices' port, so that the app's port scan stays on loopback; then idles the UI thread while
 * the app's own threads work.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zenmenex.FourMation.AllComms;
import com.zenmenex.FourMation.MainActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiInfo;

public class Host
{
    public static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    public static WifiManager wifiManager()
    {
        return RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
    }

    public static ActivityController<MainActivity> launch(int port) throws IOException
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ((ShadowWifiInfo) Shadow.extract(info)).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifiManager()).setConnectionInfo(info);
        AllComms.FOURMATION_PORT = port;
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the UI thread's queue until done holds or millis pass; says whether done holds. */
    public static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    /** Leaves the app as the phone would: pauses, stops and destroys it. */
    public static void finish(ActivityController<MainActivity> app) throws InterruptedException
    {
        app.pause().stop().destroy();
        idleUntil(() -> false, 1000);
    }
}
