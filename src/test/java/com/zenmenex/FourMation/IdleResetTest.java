package com.zenmenex.FourMation;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import standin.Device;

/** Job 9: the idle reset. */
public class IdleResetTest extends AppRun
{
    private void resetAfterOneSecond(boolean motionSensor)
    {
        prefs().edit().putBoolean(DeviceControls.RESET_ON_KEY, true).putLong(DeviceControls.RESET_TIMER_KEY, 1)
                .putBoolean(DeviceControls.MOTION_SENSOR, motionSensor).commit();
    }

    private float brightness()
    {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void eachIdleDeviceGetsTheDefaultsOnceAndTheSlidersFollow() throws Exception
    {
        resetAfterOneSecond(false);
        startFound("lamp", "fan");
        for (Device d : devices) {
            await(d.name + " reset", () -> d.received().size() >= 5);
            assertEquals(new HashSet<>(List.of("f28", "s500", "r100", "g100", "b100")), new HashSet<>(d.received().subList(0, 5)));
        }
        await("speed slider at 28", () -> progress(R.id.motorSpeed) == 28);
        assertEquals(500, progress(R.id.strobeLength));
    }

    @Test
    public void withTheMotionSensorTheMotorStopsAndTheScreenDimsUntilTouched() throws Exception
    {
        resetAfterOneSecond(true);
        startFound("lamp");
        awaitReceived(devices.get(0), "f0", "i1", "s500", "r100", "g100", "b100");
        await("screen dimmed", () -> brightness() == 0f);
        assertEquals(0, progress(R.id.motorSpeed));
        release(R.id.strobeLength, 300);
        assertEquals(-1f, brightness(), 0f);
    }
}
