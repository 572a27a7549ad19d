package com.zenmenex.FourMation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.List;

import org.junit.Test;

import standin.Device;
import standin.Host;

/** Jobs 2, 7, 8 and 15: finding devices, choosing one, their messages, connection upkeep. */
public class DevicesTest extends AppRun
{
    @Test
    public void bothDevicesAreFoundWithAllLast() throws Exception
    {
        startFound("lamp", "fan");
        assertTrue(selector().containsAll(List.of("lamp", "fan")));
        assertEquals("ALL", selector().get(2));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scanProgresss).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scanningText).getVisibility());
        assertTrue(activity.findViewById(R.id.redButton).isEnabled());
        assertTrue(activity.findViewById(R.id.motorSpeed).isEnabled());
    }

    @Test
    public void withNoneFoundTheScanRepeats() throws Exception
    {
        start();
        Host.idleUntil(() -> false, 2500);
        devices.add(new Device("127.0.0.1", AllComms.FOURMATION_PORT, "lamp", "12"));
        await("found by a later scan", () -> selector().equals(List.of("lamp")));
    }

    @Test
    public void aNameAnnouncedTwiceBeforeTheScreenUpdatesIsListedOnce() throws Exception
    {
        start();
        DeviceControls controls = (DeviceControls) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.CONTROLS_TAG);
        // two greetings of one name on the comms threads while the UI thread is busy
        Thread announcer = new Thread(() -> { controls.add4MationIdIf("lamp"); controls.add4MationIdIf("lamp"); });
        announcer.start();
        announcer.join();
        Host.idleUntil(() -> false, 200);
        assertEquals(List.of("lamp"), selector());
    }

    @Test
    public void commandsGoToTheSelectedDeviceOrUnderAllToEach() throws Exception
    {
        startFound("lamp", "fan");
        Device lamp = devices.get(0), fan = devices.get(1);
        select("lamp");
        click(R.id.redButton);
        awaitReceived(lamp, "r100", "g0", "b0");
        assertTrue(fan.received().isEmpty());
        assertTrue(activity.findViewById(R.id.settings).isEnabled());

        select("ALL");
        assertFalse(activity.findViewById(R.id.settings).isEnabled());
        click(R.id.cyanButton);
        awaitReceived(lamp, "r0", "g100", "b100");
        awaitReceived(fan, "r0", "g100", "b100");
    }

    @Test
    public void fpsFromTheDeviceMovesTheSpeedSlider() throws Exception
    {
        startFound("lamp");
        devices.get(0).broadcast("f20");
        await("slider at 20", () -> progress(R.id.motorSpeed) == 20);
    }

    @Test
    public void closedDevicesAreDroppedAndWithNoneLeftTheScanRestarts() throws Exception
    {
        startFound("lamp", "fan");
        devices.get(1).stop();
        await("fan and ALL dropped", () -> selector().equals(List.of("lamp")));
        devices.get(0).stop();
        await("controls disabled, scanning", () -> selector().isEmpty() && !activity.findViewById(R.id.redButton).isEnabled()
                && activity.findViewById(R.id.scanProgresss).getVisibility() == View.VISIBLE);
    }

    @Test
    public void leavingTheAppClosesEverySocket() throws Exception
    {
        startFound("lamp", "fan");
        app.pause(); // leaving pauses first; stop and destroy follow in finish()
        Host.idleUntil(() -> false, 4000);
        assertTrue(devices.get(0).getConnections().isEmpty() && devices.get(1).getConnections().isEmpty());
    }

    @Test
    public void aDeviceSwitchedOnAfterLeavingMidScanIsNotConnected() throws Exception
    {
        start();
        Host.idleUntil(() -> false, 1000);
        app.pause().stop();
        devices.add(new Device("127.0.0.1", AllComms.FOURMATION_PORT, "lamp", "12"));
        Host.idleUntil(() -> false, 8000);
        assertTrue(devices.get(0).getConnections().isEmpty());
        app.destroy();
        app = null;
    }
}
