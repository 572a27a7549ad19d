package com.zenmenex.FourMation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import standin.Device;
import standin.Host;

/** The error paths that the code itself checks. */
public class ErrorPathsTest extends AppRun
{
    @Test
    public void switchesTurnedOnWithAnEmptyOrNonNumericFieldStoreAndSendNothing() throws Exception
    {
        startFound("lamp");
        Device lamp = devices.get(0);
        openSettings();
        awaitReceived(lamp, "f0", "s0");
        check(R.id.appAuthSwitch, true);
        check(R.id.resetTimerSwitch, true);
        Host.idleUntil(() -> false, 1000);
        assertEquals(2, lamp.received().size());
        assertFalse(prefs().contains(AllComms.WebsocketAuthKey));
        assertFalse(prefs().contains(DeviceControls.RESET_ON_KEY));
        assertFalse(prefs().contains(DeviceControls.RESET_TIMER_KEY));
        // a timer that is not a number stores nothing either
        check(R.id.resetTimerSwitch, false);
        type(R.id.resetTimerValue, "12s");
        check(R.id.resetTimerSwitch, true);
        assertFalse(prefs().contains(DeviceControls.RESET_ON_KEY));
        assertFalse(prefs().contains(DeviceControls.RESET_TIMER_KEY));
    }

    @Test
    public void aCommandForADeviceWhoseSocketClosedDropsIt() throws Exception
    {
        startFound("lamp", "fan");
        select("lamp");
        devices.get(0).stop();
        click(R.id.redButton);
        await("lamp dropped", () -> selector().equals(List.of("fan")));
        Host.idleUntil(() -> false, 500);
        assertTrue(devices.get(1).received().isEmpty());
    }

    @Test
    public void discoNeedsWhiteRedGreenBlueInOrderAndInTime() throws Exception
    {
        startFound("lamp");
        Device lamp = devices.get(0);
        for (int id : new int[] {R.id.whiteButton, R.id.greenButton, R.id.redButton, R.id.blueButton}) click(id);
        for (int id : new int[] {R.id.whiteButton, R.id.redButton, R.id.greenButton}) click(id);
        Host.idleUntil(() -> false, DeviceControls.COMBO_TIMEOUT + 100);
        click(R.id.blueButton);
        await("all colours sent", () -> lamp.received().size() == 24);
        Host.idleUntil(() -> false, 1500);
        assertFalse(lamp.received().contains("D"));
    }

    @Test
    public void strobeToggleStates() throws Exception
    {
        startFound("lamp");
        Device lamp = devices.get(0);
        // off, then the slider moved by hand: the next press stores the new length
        click(R.id.strobeToggle);
        release(R.id.strobeLength, 200);
        click(R.id.strobeToggle);
        await("s0, s200, s0", () -> lamp.received().size() == 3);
        assertEquals(0, progress(R.id.strobeLength));
        click(R.id.strobeToggle);
        awaitReceived(lamp, "s200");
        assertEquals(200, progress(R.id.strobeLength));
        // at 0 with nothing pending a press sends nothing
        release(R.id.strobeLength, 0);
        click(R.id.strobeToggle);
        await("s0 by the slider", () -> lamp.received().size() == 5);
        Host.idleUntil(() -> false, 500);
        assertEquals(5, lamp.received().size());
        assertEquals(0, progress(R.id.strobeLength));
    }
}
