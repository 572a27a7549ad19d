/*
 * Mirrors stored preferences and the state of the shared AllComms connection into the settings
 * screen's switches and fields, and turns user edits into short command strings sent over that
 * connection. onStart stops the port scan, sets each button's enabled state and each switch's
 * initial state before making this fragment its listener, fills the name and TPS fields, and binds
 * the SSID spinner. onCheckedChanged saves switch changes in the SharedPreferences file named by
 * MainActivity.APP_PREFS_ID and sends the matching command. onClick sends a command for the
 * pressed button and then swaps the controls fragment into main_layout.
 */
package com.zenmenex.FourMation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class DeviceConfig extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Single instance from AllComms.getInstance(), the same one MainActivity uses, so commands
     * sent here go over the connection that activity disconnects when it pauses or stops.
     */
    AllComms comms = AllComms.getInstance();
    /**
     * Built in onStart and given to both comms and the spinner, so both hold the same adapter
     * object.
     */
    ArrayAdapter ssidSpinnerAdapter;
    ArrayList<String> ssidList;
    private Spinner ssidSelect;
    /**
     * Navigation target for every button; null until setControlScreen supplies one or the first
     * click looks it up.
     */
    DeviceControls controls = null;

    public DeviceConfig() {
        // empty ctor
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_config, container, false);
        return v;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every branch edits this one editor, and the commit after the switch writes the changes,
        // even when a branch stored nothing.
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences(MainActivity.APP_PREFS_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        switch (buttonView.getId()) {
            // Turning auth on needs non-empty password text: with a blank field, nothing is stored
            // or sent and the switch still shows on. With password "abc" it stores "abc" and sends
            // "aabc".
            case R.id.appAuthSwitch:
                if (isChecked) {
                    TextView appAuthPasswd = (TextView) getActivity().findViewById(R.id.appLockPasswd);
                    if (appAuthPasswd != null && appAuthPasswd.getText() != null && appAuthPasswd.getText().toString().length() > 0) {
                        String authString = appAuthPasswd.getText().toString();
                        editor.putString(AllComms.WebsocketAuthKey, authString);
                        comms.sendTextAndReconnectSocket("a" + authString);
                    }
                } else {
                    editor.remove(AllComms.WebsocketAuthKey);
                    // Turning auth off sends the single letter "A" and removes the stored key, so
                    // onStart later reads no auth string.
                    comms.sendTextAndReconnectSocket("A");
                }
                break;
            case R.id.motionSensor:
                if (isChecked) {
                    // onStart reads this key back; removing it when off lets the false default
                    // apply.
                    editor.putBoolean("pirMotionSensor", true);
                    comms.sendText("i1");
                } else {
                    editor.remove("pirMotionSensor");
                    comms.sendText("i0");
                }
                break;
            case R.id.enableFineFPS:
                // Fine FPS is not written to these preferences; comms holds it, and onStart reads
                // it back through getFineFPSEnabled.
                if (isChecked) {
                    comms.setFineFPSEnabled(true);
                } else {
                    comms.setFineFPSEnabled(false);
                }
                break;
            case R.id.resetTimerSwitch:
                if (isChecked) {
                    TextView tv = ((TextView) getActivity().findViewById(R.id.resetTimerValue));
                    // A blank field, or non-numeric text such as "12s", stores nothing.
                    if (tv != null && tv.getText() != null && tv.getText().length() > 0) {
                        try {
                            // Typing "30" stores 30 under "resettimer" and true under "reseton";
                            // onStart restores the field only when "reseton" is true.
                            editor.putLong("resettimer", Long.parseLong(tv.getText().toString()));
                            editor.putBoolean("reseton", true);
                        } catch (NumberFormatException nfe) {
                            // not a number: the switch stays on with nothing stored
                        }
                    }
                } else {
                    editor.remove("reseton");
                    editor.remove("resettimer");
                }
                break;
        }
        editor.commit();
    }

    /**
     * Lets a caller supply the controls fragment; without it, onClick looks up the one tagged
     * CONTROLS_TAG.
     */
    public void setControlScreen(DeviceControls c) {
        controls = c;
    }

    @Override
    public void onStart() {
        super.onStart();

        comms.stopPortScan();
        Button b = (Button) getActivity().findViewById(R.id.upload);
        b.setOnClickListener(this);
        // Upload starts disabled and is enabled further down only if the network list already has
        // entries.
        b.setEnabled(false);
        b = (Button) getActivity().findViewById(R.id.updateFW);
        b.setOnClickListener(this);
        b.setEnabled(true);
        b = (Button) getActivity().findViewById(R.id.setTPS);
        b.setOnClickListener(this);
        b.setEnabled(true);
        b = (Button) getActivity().findViewById(R.id.updateName);
        b.setOnClickListener(this);
        b.setEnabled(true);
        b = (Button) getActivity().findViewById(R.id.gotoControls);
        b.setOnClickListener(this);
        b.setEnabled(true);

        CompoundButton s = (CompoundButton) getActivity().findViewById(R.id.appAuthSwitch);
        // A non-empty stored auth string both checks the switch and refills the password field.
        String authString = comms.get4MationSocketAuth();
        if (authString != null && authString.length() > 0) {
            s.setChecked(true);
            TextView appAuthPasswd = (TextView) getActivity().findViewById(R.id.appLockPasswd);
            appAuthPasswd.setText(authString);
        } else {
            s.setChecked(false);
        }
        s.setOnCheckedChangeListener(this);

        SharedPreferences sharedPrefs = getActivity().getSharedPreferences(MainActivity.APP_PREFS_ID, Context.MODE_PRIVATE);
        s = (CompoundButton) getActivity().findViewById(R.id.resetTimerSwitch);
        if (sharedPrefs.getBoolean("reseton", false)) {
            s.setChecked(true);
            // The 0 default is used only if "reseton" was saved without "resettimer".
            Long time = sharedPrefs.getLong("resettimer", 0l);
            ((TextView) getActivity().findViewById(R.id.resetTimerValue)).setText(time.toString());
        } else {
            s.setChecked(false);
        }
        s.setOnCheckedChangeListener(this);
        s = (CompoundButton) getActivity().findViewById(R.id.motionSensor);
        // There is no else branch, so the switch is only ever checked here, never unchecked.
        if (sharedPrefs.getBoolean("pirMotionSensor", false)) {
            s.setChecked(true);
        }
        s.setOnCheckedChangeListener(this);

        s = (CompoundButton) getActivity().findViewById(R.id.enableFineFPS);
        s.setChecked(comms.getFineFPSEnabled());
        s.setOnCheckedChangeListener(this);

        // Name and TPS fields are filled only when comms knows a current machine; the TPS value is
        // looked up by that name.
        if (comms.getCurrentMachineName() != null) {
            EditText cmdLine = (EditText) getActivity().findViewById(R.id.deviceName);
            // setText replaces what the field holds, so a restart shows the name once.
            if (comms.getCurrentMachineName() != null && comms.getCurrentMachineName().length() > 0) {
                cmdLine.setText(comms.getCurrentMachineName());
            }
            cmdLine = (EditText) getActivity().findViewById(R.id.countsPerStrobe);
            String tps = comms.get4MationTPS(comms.getCurrentMachineName());
            if (tps != null && tps.length() > 0) {
                cmdLine.setText(tps);
            }
        }

        ssidSelect = (Spinner) getActivity().findViewById(R.id.wifiNetworkSelect);
        // The spinner shows the list returned by comms.getSSIDList() through the adapter
        // registered with comms on the next line.
        ssidSpinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, comms.getSSIDList());
        comms.setWifiListAdapter(ssidSpinnerAdapter);
        ssidSelect.setAdapter(ssidSpinnerAdapter);

        View upload = getActivity().findViewById(R.id.upload);
        // Checked once, when the screen starts: networks that arrive later do not enable the
        // button here.
        if (ssidSpinnerAdapter.getCount() > 0) {
            upload.setEnabled(true);
        }
        // Each start of this screen sets the comms found-AP flag back to false.
        comms.setFound4mationAP(false);
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // Reusing the fragment tagged CONTROLS_TAG keeps its current values; a new DeviceControls
        // is made only when none exists.
        if (controls == null) {
            // we stay in control of the control screen values...
            DeviceControls tmp = (DeviceControls) getActivity().getSupportFragmentManager().findFragmentByTag(MainActivity.CONTROLS_TAG);
            if (tmp == null) {
                this.controls = new DeviceControls();
            } else {
                this.controls = tmp;
            }
        }

        switch (v.getId()) {
            case R.id.upload:
                controls.remove4MationFromSelect(comms.getCurrentMachineName());
                String _ap = comms.getWifiManager().getConnectionInfo().getSSID().replaceAll("\"","");

                String name = ((TextView) getActivity().findViewById(R.id.deviceName)).getText().toString();
                String ssid = ((Spinner) getActivity().findViewById(R.id.wifiNetworkSelect)).getSelectedItem().toString();
                String password = ((TextView) getActivity().findViewById(R.id.wifiPassword)).getText().toString();

                // Fields are joined with "/": name "lamp", network "home" and password "pw" give
                // "clamp/home/pw".
                String cmd = "c" + name + "/" + ssid + "/" + password;
                comms.sendClientWifiConfig(cmd, ssid, password);

                comms.setMachineName(name);
                // Each button ends by showing controls under CONTROLS_TAG, the tag the lookup
                // above searches for on later clicks.
                getFragmentManager().beginTransaction().replace(R.id.main_layout, controls, MainActivity.CONTROLS_TAG).commit();
                break;
            case R.id.updateFW:
                comms.sendText("U");
                getFragmentManager().beginTransaction().replace(R.id.main_layout, controls, MainActivity.CONTROLS_TAG).commit();
                break;
            case R.id.setTPS:
                TextView cmdLine = (TextView) getActivity().findViewById(R.id.countsPerStrobe);
                // The field's text goes after "e" as typed, with no check that it is a number.
                comms.sendText("e" + cmdLine.getText().toString());
                getFragmentManager().beginTransaction().replace(R.id.main_layout, controls, MainActivity.CONTROLS_TAG).commit();
                break;
            case R.id.updateName:
                // The old name is taken out of the controls' selection before the rename is stored
                // and "N" plus the new name is sent, after which the connection is closed.
                controls.remove4MationFromSelect(comms.getCurrentMachineName());
                cmdLine = (TextView) getActivity().findViewById(R.id.deviceName);
                String m = "N" + cmdLine.getText().toString();
                comms.setMachineName(cmdLine.getText().toString());
                comms.sendTextAndDisconnect(m);
                getFragmentManager().beginTransaction().replace(R.id.main_layout, controls, MainActivity.CONTROLS_TAG).commit();
                break;
            case R.id.gotoControls:
                getFragmentManager().beginTransaction().replace(R.id.main_layout, controls, MainActivity.CONTROLS_TAG).commit();
                break;
        }
    }

}
