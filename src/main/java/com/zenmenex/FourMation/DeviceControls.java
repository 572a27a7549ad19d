/*
 * Android fragment that drives connected devices: buttons and two sliders become short text
 * commands, a letter prefix and usually a number, sent through the shared AllComms singleton,
 * while a spinner picks which device, or ALL, is current. onStart wires every listener, builds the
 * spinner over fourMationList and starts a ControlsReset background task; it must run before any
 * handler that calls resetter. Comms-side code calls add4MationIdIf, remove4MationFromSelect and
 * incrementPortScanCount, which hand list and view changes to the UI thread. After an idle period
 * set in preferences, the background task sends every listed device a default setup.
 */
package com.zenmenex.FourMation;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * The fragment is its own click and item-selected listener for all its buttons and the spinner;
 * its idle watchdog is reached through resetter, which onStart creates anew each time.
 */
public class DeviceControls extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener, View.OnTouchListener {

	/**
	 * Preference keys read by ControlsReset: the boolean turns idle reset on, and the long gives
	 * the idle time in seconds.
	 */
	public static final String RESET_ON_KEY = "reseton";
	public static final  String RESET_TIMER_KEY = "resettimer";
	protected ControlsReset resetter;
	public static final String ALL_MACHINES = "ALL";
	public static final String MOTION_SENSOR = "pirMotionSensor";
	/**
	 * Command prefixes: a command is one of these strings, followed for most by a decimal value,
	 * so RED + "100" sends "r100".
	 */
	public static String SINGLE_STROBE="1";
	public  static String RED="r";

	/**
	 * Strobe length saved by the strobe toggle while the strobe is off; 0 means nothing is saved.
	 * Being static, it outlives one fragment instance, and moving the strobe slider clears it.
	 */
	protected static int storedStrobeBrightness = 0;
	public  static String BLUE="b";
	public static String FPS="f";
	public static String DISCO_MODE="D";
	public static String STROBE_LENGTH="s";
	public  static String MOTOR="m";
	public  static String GREEN="g";
	public static String FINE_FPS_MINUS="p";
	public static String FINE_FPS_PLUS="P";

	/**
	 * Disco combo state, static like storedStrobeBrightness: discoComboTS is a deadline in epoch
	 * milliseconds set by the white button, and the flags record white, red and green pressed in
	 * that order before it.
	 */
	protected static long discoComboTS = 0;
	protected static boolean discoComboWhite = false;
	protected static boolean discoComboRed = false;
	protected static boolean discoComboGreen = false;
	/**
	 * Milliseconds after a white press within which red, green and blue must all follow.
	 */
	protected static long COMBO_TIMEOUT = 2500;
	protected Drawable dragSeek;
	protected Drawable standardSeek;

	/**
	 * Shared comms object; it also serves as the lock for portScanCount and for the add pre-check.
	 */
	AllComms allComms = AllComms.getInstance();
	protected Spinner fourMationSelect;
	protected ArrayAdapter fourMationSpinnerAdapter;
	 /**
	  * Probes counted since the scan started; changed under the allComms lock and shown as
	  * progress.
	  */
	 protected Integer portScanCount = 0;
	/**
	 * Backs fourMationSpinnerAdapter directly, so a change shows in the spinner after
	 * notifyDataSetChanged. The ALL entry, when present, is kept last.
	 */
	protected ArrayList<String> fourMationList = new ArrayList<String>();

	/**
	 * Called from the ControlsReset loop once the user has been idle. Does nothing without a
	 * current machine. Each entry other than ALL is made current and sent defaults: FPS 28, or in
	 * motion-sensor mode FPS 0, "i1" and a dimmed screen, then strobe length 500 and red, green
	 * and blue at 100. The earlier current machine is restored afterwards, and if visible the
	 * sliders are moved to match.
	 */
	public void resetAllMachines(){
		if (getActivity() != null) {
			String currentMachine = allComms.getCurrentMachineName();

			if (currentMachine != null && currentMachine.length() > 0) {
				if (fourMationList != null && fourMationList.size() > 0) {
					// over a copy: the UI thread changes the list while this runs on the watchdog thread
					for (String machine : new ArrayList<String>(fourMationList)) {
						if (!machine.equals(ALL_MACHINES)) {
							allComms.setCurrent4Mation(machine);
							// The motion-sensor preference is read again for each machine.
							if (! getActivity().getSharedPreferences(MainActivity.APP_PREFS_ID, Context.MODE_PRIVATE).getBoolean(MOTION_SENSOR, false)) {
								allComms.sendText(FPS + "28");
							} else {
								allComms.sendText(FPS+"0");
								allComms.sendText("i1");
								// Window changes must run on the UI thread; the brightness
								// override of off keeps the screen on at its lowest level until
								// resetClock restores system brightness.
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										WindowManager.LayoutParams lp;

										Window window = getActivity().getWindow();
										lp = window.getAttributes();
										lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
										lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
										window.setAttributes(lp);
									}
								});
							}
							allComms.sendText(STROBE_LENGTH + "500");
							allComms.sendText(RED + "100");
							allComms.sendText(GREEN + "100");
							allComms.sendText(BLUE + "100");
						}
					}
					// Put back the machine that was current before the loop switched between
					// devices.
					allComms.setCurrent4Mation(currentMachine);
					// setProgress reaches only the empty onProgressChanged handlers, so moving the
					// sliders here sends nothing again.
					if (this.isVisible()) {

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								SharedPreferences sharedPref = DeviceControls.this.getActivity().getSharedPreferences(MainActivity.APP_PREFS_ID, Context.MODE_PRIVATE);

								TextThumbSeekBar s1 = (TextThumbSeekBar) DeviceControls.this.getActivity().findViewById(R.id.motorSpeed);
								if (! sharedPref.getBoolean(MOTION_SENSOR, false)) {
									s1.setProgress(28);
								} else {
									s1.setProgress(0);
								}
								SeekBar s2 = (SeekBar) DeviceControls.this.getActivity().findViewById(R.id.strobeLength);
								s2.setProgress(500);
							}
						});
					}
				}
			}
		}

	}

	/**
	 * Ignores a position past the adapter's end. The chosen entry becomes current, the idle clock
	 * restarts, and the settings button is disabled while ALL is chosen.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		if (parent.getAdapter().getCount() > pos) {
			// we have a valid selection.
			String newMachine = (String) parent.getAdapter().getItem(pos);
			allComms.setCurrent4Mation(newMachine);
			resetter.resetClock();
			View settingsView = getActivity().findViewById(R.id.settings);
			if (newMachine.equals(ALL_MACHINES)) {

				settingsView.setEnabled(false);
			} else {
				settingsView.setEnabled(true);
			}
		}

	}
	/**
	 * Posts to the UI thread; the motorSpeed lookup tells whether the control layout is present,
	 * and the activity is checked again because it may be gone by the time the runnable runs. The
	 * idle clock restarts as well.
	 */
	public void enableControlUI() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null && getActivity().findViewById(R.id.motorSpeed) != null) {

						getActivity().findViewById(R.id.motorSpeed).setEnabled(true);
						getActivity().findViewById(R.id.strobeLength).setEnabled(true);
						getActivity().findViewById(R.id.rescan4Mations).setEnabled(true);
						getActivity().findViewById(R.id.FPSMinusOne).setEnabled(true);
						getActivity().findViewById(R.id.FPSPlusOne).setEnabled(true);
						getActivity().findViewById(R.id.whiteButton).setEnabled(true);
						getActivity().findViewById(R.id.violetButton).setEnabled(true);
						getActivity().findViewById(R.id.blueButton).setEnabled(true);
						getActivity().findViewById(R.id.cyanButton).setEnabled(true);
						getActivity().findViewById(R.id.greenButton).setEnabled(true);
						getActivity().findViewById(R.id.yellowButton).setEnabled(true);
						getActivity().findViewById(R.id.redButton).setEnabled(true);
						getActivity().findViewById(R.id.strobeToggle).setEnabled(true);
						resetter.resetClock();
					}
				}
			});
		}
	}
	/**
	 * Mirror of enableControlUI, except that the rescan button stays enabled so a new scan can
	 * still be started.
	 */
	public void disableControlUI() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null && getActivity().findViewById(R.id.motorSpeed) != null) {

						getActivity().findViewById(R.id.motorSpeed).setEnabled(false);
						getActivity().findViewById(R.id.strobeLength).setEnabled(false);
						getActivity().findViewById(R.id.rescan4Mations).setEnabled(true);
						getActivity().findViewById(R.id.FPSMinusOne).setEnabled(false);
						getActivity().findViewById(R.id.FPSPlusOne).setEnabled(false);
						getActivity().findViewById(R.id.whiteButton).setEnabled(false);
						getActivity().findViewById(R.id.violetButton).setEnabled(false);
						getActivity().findViewById(R.id.blueButton).setEnabled(false);
						getActivity().findViewById(R.id.cyanButton).setEnabled(false);
						getActivity().findViewById(R.id.greenButton).setEnabled(false);
						getActivity().findViewById(R.id.yellowButton).setEnabled(false);
						getActivity().findViewById(R.id.redButton).setEnabled(false);
						getActivity().findViewById(R.id.strobeToggle).setEnabled(false);
						resetter.resetClock();
					}
				}
			});
		}

	}
	/**
	 * Moves the speed slider only; no command goes out, since setProgress reaches only the empty
	 * onProgressChanged handler.
	 */
	public void setFPS(final int fps) {

		if (getActivity() != null && getActivity().findViewById(R.id.motorSpeed) != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextThumbSeekBar fpsBar = (TextThumbSeekBar) getActivity().findViewById(R.id.motorSpeed);
					fpsBar.setProgress(fps);
				}
			});
		}

	}

	/**
	 * Once the last machine is removed, the controls are disabled and, while this screen is resumed,
	 * scanning starts again so a device can be found.
	 */
	public void remove4MationFromSelect(final String mationId) {
		if (fourMationList != null && fourMationList.size() > 0 ) {
			if (getActivity() != null && fourMationSpinnerAdapter != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// the shown list changes on the UI thread, where the spinner reads it
						fourMationList.remove(mationId);
						// ALL leaves the list once fewer than two machines are left in it
						if (fourMationList.size() < 3) fourMationList.remove(ALL_MACHINES);
						fourMationSpinnerAdapter.notifyDataSetChanged();
						if (getActivity() != null && fourMationList.size() == 0) {
							disableControlUI();
							if (isResumed()) startPortScan();
						}
					}
				});

			} else {
				// Without an activity or adapter the list is changed directly on the calling
				// thread, with the same ALL rule.
				fourMationList.remove(mationId);
				if (fourMationList.size() < 3) fourMationList.remove(ALL_MACHINES);
			}
		}

	}
	/**
	 * Hides the progress bar and its label on the UI thread, checking each view for null because
	 * the layout may not be showing.
	 */
	public void hideScanningBar() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						ProgressBar pb = (ProgressBar) getActivity().findViewById(R.id.scanProgresss);
						if (pb != null) pb.setVisibility(View.INVISIBLE);
						TextView scanning = (TextView) getActivity().findViewById(R.id.scanningText);
						if (scanning != null) scanning.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Counts finished port probes. The count is shared with the comms threads, so it is updated
	 * under the allComms lock. After 255 probes, or when the scan is stopped, the counter and
	 * progress bar are reset. If still nothing was found, a new scan starts right away while this
	 * screen is resumed.
	 */
	public void incrementPortScanCount () {
		if (getActivity() != null ) {
			synchronized (allComms) {
				// please note portScanCount is not thread safe. so synchronize.
				portScanCount++;
				// Example: with no stop request, the 255th call sets the count back to 0, so the
				// step below is skipped and the bar is cleared instead.
				if (portScanCount >= 255 || allComms.getStopPortScan()) {
					portScanCount = 0;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (getActivity() != null) {
								ProgressBar pb = (ProgressBar) getActivity().findViewById(R.id.scanProgresss);
								TextView scanning = (TextView) getActivity().findViewById(R.id.scanningText);
								if (pb != null && scanning != null) {
									pb.setProgress(0);
									pb.setVisibility(View.INVISIBLE);
									scanning.setVisibility(View.INVISIBLE);
									if (fourMationList.size() == 0) {
										disableControlUI();
										if (isResumed()) startPortScan();
									}
								}
							}
						}
					});
				}
			}
			// After a call that ended the scan the count is 0 here, so the bar is only advanced by
			// one for probes that did not end it.
			if (portScanCount > 0 )
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getActivity() != null) {
							ProgressBar pb = (ProgressBar) getActivity().findViewById(R.id.scanProgresss);
							if(pb != null) {
								pb.incrementProgressBy(1);
							}
						}
					}
				});
		}
	}

	/**
	 * Adds a machine once, ignoring duplicates. When a second distinct machine arrives, the ALL
	 * entry is appended first so that the insertion can land before it. For example, [A] plus B
	 * becomes [A, ALL] and then [A, B, ALL]. The duplicate check runs on the UI thread too, where
	 * the list changes, so two announcements queued before either runs add the machine once.
	 */
	public void add4MationIdIf(final String machineName) {
		// The allComms lock serializes this pre-check with incrementPortScanCount; the runnable
		// repeats the check because several adds may be queued before any runs.
		synchronized (allComms) {
			if (fourMationList != null && getActivity() != null) {
				boolean fourMationAdd = ! fourMationList.contains(machineName);

				if (fourMationAdd ) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (fourMationList.contains(machineName)) return;
							if(fourMationList.size() >= 1 && ! fourMationList.contains(ALL_MACHINES)) {
								fourMationList.add(ALL_MACHINES); // create the controlall option
							}
							if (fourMationList.size() >= 2) { // try to keep the ALL option at the end of the dropdown
								// Example: [A, B, ALL] plus C inserts at index 2, giving [A, B, C,
								// ALL].
								fourMationList.add(fourMationList.size() - 1, machineName);
							} else {
								fourMationList.add(machineName);
							}
							if(fourMationSpinnerAdapter != null)
								fourMationSpinnerAdapter.notifyDataSetChanged();
						}
					});


				}
			}
		}
	}

	/**
	 * Called from each onStart: the strobe slider is reset to 500, and both sliders get new
	 * listeners and take the connection state as enabled.
	 */
	protected void setUpSeekListeners(boolean connected) {
		TextThumbSeekBar s1 = (TextThumbSeekBar) getActivity().findViewById(R.id.motorSpeed);
		s1.setEnabled(connected);
		s1.setOnSeekBarChangeListener(new MotorSpeedChanged());
		SeekBar s2 = (SeekBar) getActivity().findViewById(R.id.strobeLength);
		s2.setProgress(500);
		s2.setEnabled(connected);
		s2.setOnSeekBarChangeListener(new StrobeLengthChanged());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container.
		return inflater.inflate(R.layout.fragment_controls, container, false);
	}

	/**
	 * Nothing is sent while dragging; the value goes out once on release. Drag drawables are shown
	 * during the touch and the normal ones are restored on release.
	 */
	protected class StrobeLengthChanged implements SeekBar.OnSeekBarChangeListener {

		public void onStartTrackingTouch(SeekBar seekBar) {
			resetter.resetClock();
			seekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.progress_click_down_drawable));
			seekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.thumb_drag_drawable));
		}
		public void onStopTrackingTouch(SeekBar seekBar) {

			seekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.progress_drawable));
			seekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.thumb_drawable));
			resetter.resetClock();
			storedStrobeBrightness = 0; // Brightness changed, overwritten pending state
			allComms.sendText(STROBE_LENGTH + seekBar.getProgress());
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
	}

	protected class MotorSpeedChanged implements SeekBar.OnSeekBarChangeListener {

		public void onStartTrackingTouch(SeekBar seekBar) {
			resetter.resetClock();
			seekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.progress_click_down_drawable));
			seekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.thumb_drag_drawable));
		}
		/**
		 * Example: released at 4 the slider snaps to 6 and "f6" is sent; released at 2 it snaps to
		 * 0 and "f0" is sent, so a drag never sends 1 to 5.
		 */
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Round the touch position to a low, and high number relative to which side of the midpoint it was dropped.
			if (seekBar.getProgress() > 0 && seekBar.getProgress() < 3) {
				seekBar.setProgress(0);
			} else if (seekBar.getProgress() >= 3 && seekBar.getProgress() < 6) {
				seekBar.setProgress(6);
			}

			seekBar.setProgressDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.progress_drawable));
			seekBar.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.thumb_drawable));

			// The current strobe length is sent again with every speed change.
			allComms.sendText(FPS+seekBar.getProgress());
			SeekBar ss = (SeekBar)getActivity().findViewById(R.id.strobeLength);
			allComms.sendText(STROBE_LENGTH + ss.getProgress());
			resetter.resetClock();
		}
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Clears the combo so the next sequence must start again from white.
	 */
	protected void discoComboFalse() {
		discoComboTS = 0;
		discoComboWhite = false;
		discoComboRed = false;
		discoComboGreen = false;
	}

	/**
	 * Must run on the UI thread with the control layout present, since it touches views without
	 * null checks. The counter is zeroed before the scan starts so incrementPortScanCount counts
	 * from the first probe.
	 */
	private void startPortScan() {
		portScanCount = 0;
		ProgressBar pb = (ProgressBar) getActivity().findViewById(R.id.scanProgresss);

		pb.setProgress(0);
		pb.setVisibility(View.VISIBLE);

		TextView scanning = (TextView) getActivity().findViewById(R.id.scanningText);
		scanning.setVisibility(View.VISIBLE);
		allComms.portScanFor4Mations();
	}

	/**
	 * Every click restarts the idle clock first. Colour buttons set red, green and blue to 0 or
	 * 100 each; white, red, green and blue also step the disco combo. Example: white at 0 ms, red
	 * at 800, green at 1500 and blue at 2200 send DISCO_MODE, while blue at 2600 misses the 2500
	 * ms deadline and does not.
	 */
	@Override
	public void onClick(View v) {
		resetter.resetClock();
		TextThumbSeekBar s1 = (TextThumbSeekBar) getActivity().findViewById(R.id.motorSpeed);
		long nowTime = System.currentTimeMillis();

		switch (v.getId()) {
			case R.id.FPSFineMinus:
				allComms.sendText(FINE_FPS_MINUS);
				break;
			case R.id.FPSFinePlus:
				allComms.sendText(FINE_FPS_PLUS);
				break;
			case R.id.whiteButton:
				allComms.sendText(RED+"100");
				allComms.sendText(GREEN+"100");
				allComms.sendText(BLUE+"100");

				discoComboTS = nowTime + COMBO_TIMEOUT; // advance the disco mode timestamps to next interval
				Log.i("DISCO COMBO", "STEP 1 WHITE @ " + nowTime + " timeout set to " + discoComboTS);
				discoComboWhite = true;
				discoComboRed = false;
				discoComboGreen = false;

				break;

			case R.id.greenButton:
				allComms.sendText(RED+"0");
				allComms.sendText(GREEN+"100");
				allComms.sendText(BLUE+"0");

				// Green counts only after white and red inside the window; otherwise the combo
				// starts over.
				if (discoComboWhite && discoComboRed && nowTime < discoComboTS) {
					discoComboGreen = true;
					Log.i("DISCO COMBO", "STEP 3 Green @ " + nowTime);
				} else {
					discoComboFalse();
				}
				break;

			case R.id.cyanButton:
				allComms.sendText(RED+"0");
				allComms.sendText(GREEN+"100");
				allComms.sendText(BLUE+"100");
				discoComboFalse();
				break;

			case R.id.yellowButton:
				allComms.sendText(RED+"100");
				allComms.sendText(GREEN+"100");
				allComms.sendText(BLUE+"0");
				discoComboFalse();
				break;

			case R.id.redButton:
				allComms.sendText(RED+"100");
				allComms.sendText(GREEN+"0");
				allComms.sendText(BLUE+"0");
				// Red pressed again inside the window keeps the combo and clears green, so green
				// must follow it again.
				if (discoComboWhite&& nowTime < discoComboTS) {
					discoComboRed = true;
					discoComboGreen = false;
					Log.i("DISCO COMBO", "STEP 2 Red @ " + nowTime);
				} else {
					discoComboFalse();
				}
				break;

			case R.id.blueButton:
				allComms.sendText(RED+"0");
				allComms.sendText(GREEN+"0");
				allComms.sendText(BLUE+"100");
				if (discoComboWhite&& discoComboRed && discoComboGreen && nowTime < discoComboTS)
				{
					Log.i("DISCO COMBO", "STEP 4 Blue @ " + nowTime);
					allComms.sendText(DISCO_MODE);
				}
				// Blue ends the combo whether or not it fired.
				discoComboFalse();
				break;

			case R.id.violetButton:
				allComms.sendText(RED+"100");
				allComms.sendText(GREEN+"0");
				allComms.sendText(BLUE+"100");
				discoComboFalse();
				break;

			// The one-step buttons send the slider value as it stands, without the snapping a drag
			// applies, so stepping down from 6 sends 5.
			case R.id.FPSMinusOne:
				s1.incrementProgressBy(-1);
				allComms.sendText(FPS+s1.getProgress());
				break;

			case R.id.FPSPlusOne:
				s1.incrementProgressBy(1);
				allComms.sendText(FPS+s1.getProgress());
				break;

			// Example: slider at 500, press: 500 is saved, the slider goes to 0 and "s0" is sent;
			// press again: the slider returns to 500, "s500" is sent and the saved value is
			// cleared. With both at zero nothing happens; a non-zero slider with a saved value is
			// only logged.
			case R.id.strobeToggle:
				SeekBar ss = (SeekBar)getActivity().findViewById(R.id.strobeLength);
				int b = ss.getProgress();

				if ( (b > 0) && storedStrobeBrightness == 0) {
					// toggle storing the value
					storedStrobeBrightness = b;
					ss.setProgress(0);
					allComms.sendText(STROBE_LENGTH + "0");

				} else if ( b == 0 && storedStrobeBrightness > 0) {
					ss.setProgress(storedStrobeBrightness);
					allComms.sendText(STROBE_LENGTH+storedStrobeBrightness);
					storedStrobeBrightness = 0;
				} else if ( b!=0 || storedStrobeBrightness !=0 ) {
					String m = "onClick: storedStrobeBrigtness" + storedStrobeBrightness +" current brightness " +b;
					Log.e("OOPS unexpected", m, new Exception(m));
				}

				break;

			// Stops motor and strobe before switching screens, then reuses the settings fragment
			// found by its tag or creates one, and passes it this fragment.
			case R.id.settings:
				allComms.sendText(FPS+"0");
				allComms.sendText(STROBE_LENGTH+"0");
				DeviceConfig newConfig = (DeviceConfig) getActivity().getSupportFragmentManager().findFragmentByTag(MainActivity.SETTINGS_TAG);
				if (newConfig == null) {
					newConfig = new DeviceConfig();
				}
				newConfig.setControlScreen(this);
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, newConfig, MainActivity.SETTINGS_TAG).commit();
				break;

			case R.id.rescan4Mations:
				startPortScan();

				break;
		}
	}


	/**
	 * All buttons share this fragment as click listener; onClick tells them apart by view id.
	 */
	protected void setListenerAndEnable(int resourceID, boolean connected) {
		Button b1 = (Button) getActivity().findViewById(resourceID);
		b1.setOnClickListener(this);
		b1.setEnabled(connected);
	}
	/**
	 * Rebuilds the screen on each start. On the UI thread runOnUiThread runs its runnable at once,
	 * so the current machine is added here when connected, with duplicates skipped. A new adapter
	 * over the current list object, a new ControlsReset and new slider listeners are made each
	 * time.
	 */
	@Override
	public void onStart() {
		super.onStart();

		boolean connected = false;
		if (allComms.getCurrentMachineName() != null && allComms.getCurrentMachineName().length() > 0) {
			connected = true;
		}

		if (connected && (fourMationList == null || (fourMationList != null || fourMationList.size() == 0))){
			if (fourMationList == null) {
				fourMationList = new ArrayList<>();
			}
			add4MationIdIf(allComms.getCurrentMachineName());
		}

		if (!connected) {
			// A new list object; the adapter built below wraps whichever list is assigned here, so
			// the replacement has to come first.
			fourMationList = new ArrayList<String>(); // disconnected? no display.
		}

		setListenerAndEnable(R.id.settings,connected);

		// The rescan button starts disabled and hidden; enableControlUI and disableControlUI later
		// enable it but leave it invisible.
		setListenerAndEnable(R.id.rescan4Mations,false);
		getActivity().findViewById(R.id.rescan4Mations).setVisibility(View.INVISIBLE);
		setListenerAndEnable(R.id.FPSMinusOne,connected);
		setListenerAndEnable(R.id.FPSPlusOne,connected);
		setListenerAndEnable(R.id.whiteButton,connected);
		setListenerAndEnable(R.id.violetButton,connected);
		setListenerAndEnable(R.id.blueButton,connected);
		setListenerAndEnable(R.id.cyanButton,connected);
		setListenerAndEnable(R.id.greenButton,connected);
		setListenerAndEnable(R.id.yellowButton,connected);
		setListenerAndEnable(R.id.redButton,connected);
		setListenerAndEnable(R.id.strobeToggle,connected);

		Button b1 = (Button) getActivity().findViewById(R.id.FPSFinePlus);
		// The fine FPS buttons appear only when AllComms reports the feature on; otherwise they
		// stay hidden and get no listener.
		if (allComms.getFineFPSEnabled() == false) {
			b1.setVisibility(View.INVISIBLE);
			b1 = (Button) getActivity().findViewById(R.id.FPSFineMinus);
			b1.setVisibility(View.INVISIBLE);


		} else {
			b1 = (Button) getActivity().findViewById(R.id.FPSFinePlus);
			b1.setEnabled(true);
			b1.setVisibility(View.VISIBLE);

			setListenerAndEnable(R.id.FPSFinePlus,connected);

			b1 = (Button) getActivity().findViewById(R.id.FPSFineMinus);
			b1.setEnabled(true);
			b1.setVisibility(View.VISIBLE);

			setListenerAndEnable(R.id.FPSFineMinus,connected);
		}

		fourMationSelect = (Spinner) getActivity().findViewById(R.id.connected4Mations);

		fourMationSpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.big_spinner, fourMationList);
		fourMationSelect.setAdapter(fourMationSpinnerAdapter);
		fourMationSelect.setOnItemSelectedListener(this);

		allComms.setDeviceControlsFragment(this);
		// resetter must exist before the click, selection and slider handlers run, because they
		// call resetClock.
		resetter = new ControlsReset(this);
		Log.i("reset thread", "###################about to start ############");

		// The thread pool executor keeps this long-running loop from holding up the serial
		// AsyncTask executor.
		resetter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "nothing to see here");

		setUpSeekListeners(connected);

		ProgressBar pb = (ProgressBar) getActivity().findViewById(R.id.scanProgresss);
		TextView scanning = (TextView) getActivity().findViewById(R.id.scanningText);

		// Disconnected: scan at once; incrementPortScanCount starts another scan while nothing is
		// found and the screen is resumed.
		if (connected == false) {
			startPortScan();

		} else {
			// if we are connected then no need to leave the progress bar up
			pb.setVisibility(View.INVISIBLE);
			scanning.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Returning true consumes every touch event passed to this listener.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		return true;
	}

	/**
	 * Idle watchdog; lastReset is read and written under the task's own monitor by both resetClock
	 * and the background loop.
	 */
	protected class ControlsReset extends AsyncTask<String, Void, Boolean> {
		private long lastReset;
		private DeviceControls controlFragment;
		private ControlsReset (DeviceControls control) {
			controlFragment = control;
			lastReset = System.currentTimeMillis();

		}
		/**
		 * Called on every user interaction to push the idle deadline back. It also restores the
		 * screen to the system brightness with keep-screen-on, undoing the dimming that
		 * resetAllMachines applies in motion-sensor mode.
		 */
		public void resetClock() {
			synchronized(this) {
				lastReset = System.currentTimeMillis();
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WindowManager.LayoutParams lp;

					Window window = getActivity().getWindow();
					lp = window.getAttributes();
					lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
					window.setAttributes(lp);
				}
			});
		}

		@Override
		protected Boolean doInBackground(String... ignore) {
			Log.i("reset thread", "running");
			SharedPreferences sharedPref;
			if (getActivity() == null) {
				return true;
			} else {
				try {

					Thread.sleep(1000);
					if ( getActivity() == null || controlFragment == null || !controlFragment.isVisible() ) {
						return true;
					} else {
						sharedPref = getActivity().getSharedPreferences(MainActivity.APP_PREFS_ID, Context.MODE_PRIVATE);
					}
					// Read once per task, so a changed setting takes effect when the next onStart
					// starts a new task.
					long timer = sharedPref.getLong(RESET_TIMER_KEY, 0) * 1000;

					if (sharedPref.getBoolean(RESET_ON_KEY, false) && timer > 0) {
						while (controlFragment != null && controlFragment.isVisible()) {
							final long currentTime = System.currentTimeMillis();

							// The logged difference is in milliseconds.
							Log.e("reset thread", "current timestamp is " + currentTime + " ns since last reset :" + (currentTime - lastReset));
							// The lock is held across the comparison and the restart, so a
							// resetClock call cannot interleave with them.
							synchronized (this) {
								if (currentTime - lastReset > timer) {
									Log.e("reset thread", "################ resetting ###############");

									resetAllMachines();
									lastReset = System.currentTimeMillis();
								}
							}
							Thread.sleep(1000);
						}
					}
				} catch (InterruptedException e) {
					// An interrupt ends the loop; the task still returns true.
					Log.e("ControlsReset sleep", "looping sleep interrupted!!");
				}

			}
			return true;
		}

	}

}
