package com.zenmenex.FourMation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;

import standin.Device;

/** Jobs 10, 12, 13 and 14: the settings screen and what it sends and stores. */
public class SettingsTest extends AppRun
{
    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsStopTheDeviceAndShowItsValuesAndControlsGoesBack() throws Exception
    {
        prefs().edit().putBoolean(DeviceControls.RESET_ON_KEY, true).putLong(DeviceControls.RESET_TIMER_KEY, 30).commit();
        startFound("lamp");
        openSettings();
        awaitReceived(devices.get(0), "f0", "s0");
        assertEquals("lamp", text(R.id.deviceName));
        assertEquals("12", text(R.id.countsPerStrobe));
        assertEquals("30", text(R.id.resetTimerValue));
        assertTrue(((CompoundButton) activity.findViewById(R.id.resetTimerSwitch)).isChecked());
        assertFalse(((CompoundButton) activity.findViewById(R.id.appAuthSwitch)).isChecked());
        click(R.id.gotoControls);
        await("controls screen", () -> activity.findViewById(R.id.motorSpeed) != null);
    }

    @Test
    public void firmwareTpsAndRenameReachTheDeviceAndTheRescanFindsTheNewName() throws Exception
    {
        startFound("lamp");
        Device lamp = devices.get(0);
        openSettings();
        click(R.id.updateFW);
        awaitReceived(lamp, "U");
        openSettings();
        type(R.id.countsPerStrobe, "30");
        click(R.id.setTPS);
        awaitReceived(lamp, "e30");
        openSettings();
        type(R.id.deviceName, "desk");
        click(R.id.updateName);
        awaitReceived(lamp, "Ndesk");
        await("found as desk", () -> selector().equals(List.of("desk")));
        assertEquals("30", comms.get4MationTPS("desk"));
    }

    @Test
    public void appLockSendsAndStoresThePasswordAndReconnectsWithIt() throws Exception
    {
        startFound("lamp");
        Device lamp = devices.get(0);
        openSettings();
        type(R.id.appLockPasswd, "pw");
        check(R.id.appAuthSwitch, true);
        awaitReceived(lamp, "apw");
        assertEquals("pw", prefs().getString(AllComms.WebsocketAuthKey, null));
        // only a connection with the password is let in, and its greeting advertises it
        await("reconnected with the password", () -> "pw".equals(comms.get4MationSocketAuth()));
        click(R.id.gotoControls);
        openSettings();
        assertTrue(((CompoundButton) activity.findViewById(R.id.appAuthSwitch)).isChecked());
        assertEquals("pw", text(R.id.appLockPasswd));

        check(R.id.appAuthSwitch, false);
        awaitReceived(lamp, "A");
        assertNull(prefs().getString(AllComms.WebsocketAuthKey, null));
        click(R.id.gotoControls);
        await("settings hidden after the advert", () -> activity.findViewById(R.id.settings).getVisibility() == View.INVISIBLE);
        assertFalse(activity.findViewById(R.id.settings).isEnabled());
    }

    @Test
    public void switchesSendOrRememberTheirSettings() throws Exception
    {
        startFound("lamp");
        Device lamp = devices.get(0);
        openSettings();
        check(R.id.motionSensor, true);
        awaitReceived(lamp, "i1");
        assertTrue(prefs().getBoolean(DeviceControls.MOTION_SENSOR, false));
        check(R.id.motionSensor, false);
        awaitReceived(lamp, "i0");
        assertFalse(prefs().contains(DeviceControls.MOTION_SENSOR));

        type(R.id.resetTimerValue, "45");
        check(R.id.resetTimerSwitch, true);
        assertEquals(45, prefs().getLong(DeviceControls.RESET_TIMER_KEY, 0));
        assertTrue(prefs().getBoolean(DeviceControls.RESET_ON_KEY, false));

        check(R.id.enableFineFPS, true);
        click(R.id.gotoControls);
        await("fine buttons shown", () -> activity.findViewById(R.id.FPSFinePlus) != null
                && activity.findViewById(R.id.FPSFinePlus).getVisibility() == View.VISIBLE);
        click(R.id.FPSFinePlus);
        click(R.id.FPSFineMinus);
        awaitReceived(lamp, "P", "p");
    }
}
