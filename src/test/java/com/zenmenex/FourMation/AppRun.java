package com.zenmenex.FourMation;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Device;
import standin.Host;

/** Stand-in devices on 127.0.0.1, 127.0.0.2, ... at one free port, and MainActivity pointed at them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun
{
    protected final List<Device> devices = new ArrayList<>();
    protected ActivityController<MainActivity> app;
    protected MainActivity activity;
    protected AllComms comms = AllComms.getInstance();

    protected void start(String... names) throws Exception
    {
        comms.setFineFPSEnabled(false);
        int port = Host.freePort();
        for (int i = 0; i < names.length; i++) devices.add(new Device("127.0.0." + (i + 1), port, names[i], "12"));
        app = Host.launch(port);
        activity = app.get();
    }

    /** Starts the app with its devices and waits until the selector holds them all. */
    protected void startFound(String... names) throws Exception
    {
        start(names);
        await("devices found", () -> selector().size() == (names.length > 1 ? names.length + 1 : 1));
    }

    @After
    public void finish() throws Exception
    {
        if (app != null) Host.finish(app);
        for (Device d : devices) d.stop();
    }

    protected void await(String what, BooleanSupplier done) throws InterruptedException
    {
        assertTrue(what, Host.idleUntil(done, 15000));
    }

    protected void awaitReceived(Device d, String... texts) throws InterruptedException
    {
        await(d.name + " received " + List.of(texts) + ", has " + d.received(), () -> d.received().containsAll(List.of(texts)));
    }

    protected List<String> selector()
    {
        Spinner s = activity.findViewById(R.id.connected4Mations);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < s.getCount(); i++) items.add((String) s.getItemAtPosition(i));
        return items;
    }

    protected void select(String name) throws InterruptedException
    {
        ((Spinner) activity.findViewById(R.id.connected4Mations)).setSelection(selector().indexOf(name));
        await(name + " selected", () -> name.equals(comms.getCurrentMachineName()));
    }

    protected void click(int id)
    {
        activity.findViewById(id).performClick();
    }

    protected void check(int id, boolean on)
    {
        ((CompoundButton) activity.findViewById(id)).setChecked(on);
    }

    protected int progress(int id)
    {
        return ((SeekBar) activity.findViewById(id)).getProgress();
    }

    protected void type(int id, String text)
    {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Drags a slider to progress and lets go, as a finger would. */
    protected void release(int id, int progress)
    {
        SeekBar bar = activity.findViewById(id);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    protected void openSettings() throws InterruptedException
    {
        await("controls screen", () -> activity.findViewById(R.id.settings) != null);
        click(R.id.settings);
        await("settings screen", () -> activity.findViewById(R.id.upload) != null);
    }

    protected SharedPreferences prefs()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.APP_PREFS_ID, 0);
    }
}
