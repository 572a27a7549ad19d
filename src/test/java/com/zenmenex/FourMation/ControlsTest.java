package com.zenmenex.FourMation;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.Device;

/** Jobs 4, 5 and 6: motor speed, strobe and colours. */
public class ControlsTest extends AppRun
{
    @Test
    public void speedSliderSnapsAndSendsSpeedThenStrobeLength() throws Exception
    {
        startFound("lamp");
        Device lamp = devices.get(0);
        release(R.id.motorSpeed, 2);
        awaitReceived(lamp, "f0", "s500");
        release(R.id.motorSpeed, 5);
        awaitReceived(lamp, "f6");
        assertEquals(6, progress(R.id.motorSpeed));
        click(R.id.FPSPlusOne);
        awaitReceived(lamp, "f7");
        click(R.id.FPSMinusOne);
        click(R.id.FPSMinusOne);
        awaitReceived(lamp, "f5");
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.FPSFinePlus).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.FPSFineMinus).getVisibility());
    }

    @Test
    public void strobeSliderSendsItsLengthAndTheToggleTurnsItOffAndBack() throws Exception
    {
        startFound("lamp");
        Device lamp = devices.get(0);
        release(R.id.strobeLength, 300);
        awaitReceived(lamp, "s300");
        click(R.id.strobeToggle);
        awaitReceived(lamp, "s0");
        assertEquals(0, progress(R.id.strobeLength));
        click(R.id.strobeToggle);
        await("s300 sent again", () -> lamp.received().lastIndexOf("s300") > lamp.received().indexOf("s0"));
        assertEquals(300, progress(R.id.strobeLength));
    }

    @Test
    public void coloursSendTheirValuesAndWhiteRedGreenBlueInTimeSendsDisco() throws Exception
    {
        startFound("lamp");
        Device lamp = devices.get(0);
        Map<Integer, List<String>> colours = Map.of(
                R.id.whiteButton, List.of("r100", "g100", "b100"), R.id.redButton, List.of("r100", "g0", "b0"),
                R.id.greenButton, List.of("r0", "g100", "b0"), R.id.blueButton, List.of("r0", "g0", "b100"),
                R.id.cyanButton, List.of("r0", "g100", "b100"), R.id.yellowButton, List.of("r100", "g100", "b0"),
                R.id.violetButton, List.of("r100", "g0", "b100"));
        for (Map.Entry<Integer, List<String>> colour : colours.entrySet()) {
            int before = lamp.received().size();
            click(colour.getKey());
            await("three values", () -> lamp.received().size() == before + 3);
            assertEquals(new HashSet<>(colour.getValue()), new HashSet<>(lamp.received().subList(before, before + 3)));
        }
        for (int id : new int[] {R.id.whiteButton, R.id.redButton, R.id.greenButton, R.id.blueButton}) click(id);
        awaitReceived(lamp, "D");
    }
}
