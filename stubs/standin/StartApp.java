/*
 * The start command's launcher (the host's part): starts a stand-in device on 127.0.0.1, launches
 * MainActivity under Robolectric (the host) pointed at it, idles until the device is in the
 * selector or 20 s pass, and prints what the screen shows and what the device received.
 * Run by the README's start command: mvn -B test -Dtest=StartApp
 */
package standin;

import android.view.View;
import android.widget.Spinner;

import com.zenmenex.FourMation.MainActivity;
import com.zenmenex.FourMation.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        int port = Host.freePort();
        Device device = new Device("127.0.0.1", port, "lamp", "12");
        ActivityController<MainActivity> app = Host.launch(port);
        MainActivity activity = app.get();
        System.out.println("MainActivity started; controls screen shown: " + (activity.findViewById(R.id.motorSpeed) != null)
                + "; scanning bar shown: " + (activity.findViewById(R.id.scanProgresss).getVisibility() == View.VISIBLE));
        Spinner selector = activity.findViewById(R.id.connected4Mations);
        Host.idleUntil(() -> selector.getCount() > 0, 20000);

        StringBuilder screen = new StringBuilder("device selector:");
        for (int i = 0; i < selector.getCount(); i++) screen.append(' ').append(selector.getItemAtPosition(i));
        screen.append("\nscanning bar shown: ").append(activity.findViewById(R.id.scanProgresss).getVisibility() == View.VISIBLE);
        screen.append("\nenabled controls:");
        for (int id : new int[] {R.id.motorSpeed, R.id.strobeLength, R.id.FPSMinusOne, R.id.FPSPlusOne, R.id.whiteButton,
                R.id.redButton, R.id.greenButton, R.id.blueButton, R.id.cyanButton, R.id.yellowButton, R.id.violetButton,
                R.id.strobeToggle, R.id.settings, R.id.rescan4Mations}) {
            if (activity.findViewById(id).isEnabled()) screen.append(' ').append(activity.getResources().getResourceEntryName(id));
        }
        System.out.println(screen);
        activity.findViewById(R.id.redButton).performClick();
        Host.idleUntil(() -> device.received().size() >= 3, 5000);
        System.out.println("after a press of Red, device " + device.name + " received: " + device.received());
        Host.finish(app);
        device.stop();
    }
}
