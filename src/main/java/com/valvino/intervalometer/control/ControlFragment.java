/*
 * Runs the camera control screen for an interval shooting session with a Bluetooth LE device.
 * onCreateView must run first: it sets the static activity, context, BLEHelper and view fields
 * that every static method and callback here relies on. It then loads one saved device from
 * preferences. The Connect button passes that device and a fresh callback set from bleCallbacks to
 * BLEHelper. startRec toggles a session that holds a wake lock, starts BLEService, swaps the
 * record circle for a spinner and starts BLEHelper's writer. Switches and text fields write the
 * session settings into static fields, and getInterval and getBulbMode read them back for code
 * outside the fragment.
 */
package com.valvino.intervalometer.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.valvino.intervalometer.MainActivity;
import com.valvino.intervalometer.R;
import com.valvino.intervalometer.helpers.BLEHelper;
import com.valvino.intervalometer.helpers.BLEService;
import com.valvino.intervalometer.helpers.Wrapper;
import com.valvino.intervalometer.interfaces.BleCallback;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.google.android.material.transition.MaterialSharedAxis;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ControlFragment extends Fragment {

    /**
     * Counter views are static, so they point at the views of the most recently created view.
     * setShotCount and setTimer update them through runOnUiThread.
     */
    static TextView shotCount;
    static TextView timerCount;

    /**
     * getDevice fills the name and address from the first entry of the "savedDevice" preferences.
     */
    public static String deviceName;
    public static String deviceAddress;
    public static Map<String, String> savedDevices;

    public static TextView deviceInfoTxt;
    public static TextView deviceNameTxt;
    /**
     * Stays null until getDevice finds a saved entry. The Connect listener passes it unchanged to
     * connect.
     */
    public static BluetoothDevice currentDevice;

    static NumberPicker intervalPickerMinutes;
    static NumberPicker intervalPickerSeconds;

    /**
     * Buttons are static so the static connection callbacks can swap their visibility without a
     * fragment instance.
     */
    private static Button btnConnect;
    private static Button btnDisconnect;
    private static Button btnStartRec;
    public static Button recordingCircle;

    ProgressBar prgBar;
    public static View recordingSpinner;

    MaterialTextView processingText;
    MaterialTextView bulbText;
    MaterialTextView alarmText;

    SwitchMaterial bulbSwitch;
    SwitchMaterial alarmSwitch;
    SwitchMaterial stopSwitch;

    public Wrapper wrapper;

    /**
     * A new helper is created on every onCreateView. A non-null connectedGatt is what startRec
     * treats as "connected".
     */
    public static BLEHelper ble;

    public MenuItem itemInfo;
    public MenuItem itemClose;
    public static MenuItem itemAddDevice;

    /**
     * Holds the alarm player while it exists. Every path that releases it also sets this field
     * back to null.
     */
    private static MediaPlayer mp;
    /**
     * The snackbar most recently made. The callbacks check isShown on it before replacing or
     * dismissing it.
     */
    public static Snackbar mSnackbar;
    /**
     * Set in onCreateView. Every static method here uses these to reach the UI thread, resources
     * and services.
     */
    public static Activity mAct;
    public static Context mContext;

    /**
     * True from a session start until its stop. It gates wake lock creation in onCreateView and
     * the alarm branch of the disconnect callback.
     */
    public static boolean isShooting = false;

    public static int intervalMinutes;
    public static int intervalSeconds;

    /**
     * -1 means no frame limit. Both settings are volatile, so a write from a UI listener is
     * visible to any other thread that reads them.
     */
    public static volatile int stopAfter = -1;
    /**
     * Starts at 2000 and changes only when the processing time field is confirmed with Done.
     */
    public static volatile int processingTime = 2000;
    TextInputEditText framesEditText;
    TextInputEditText processingTimeEditText;

    TextView stopAfterTxt1;
    TextView stopAfterTxt2;

    public static ArrayList<String> arraySelected;

    /**
     * Created in onCreateView only when no session is running.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Replaced by each setTimer call. startRec and the Disconnect listener cancel whichever timer
     * is current.
     */
    public static CountDownTimer countDownTimer;
    /**
     * bulbMode and shouldAlarm mirror the bulb and alarm switches. intentConnected is true after a
     * Connect tap and false after a Disconnect tap.
     */
    private static boolean bulbMode;
    private static boolean shouldAlarm;
    private static boolean intentConnected;

    public ControlFragment() {
        // Required empty public constructor
    }

    /**
     * Builds a new callback object on each call. ble must already exist, so this only works after
     * onCreateView.
     */
    public static void connect(BluetoothDevice device) {
        ble.connect(device, bleCallbacks());
    }

    /**
     * Reads every entry of the "savedDevice" preferences but uses only the first key the map's
     * iterator yields. With several entries, which one is chosen depends on that iteration. The
     * key is taken as the address and its value is cast to String as the name, so a non-string
     * value throws ClassCastException. An empty file leaves all the fields and views as they were.
     */
    public static void getDevice(){
        SharedPreferences sharedPrefs = mAct.getSharedPreferences("savedDevice", Context.MODE_PRIVATE);
        Map<String, ?> keys = sharedPrefs.getAll();

        // Put entry into a static variable
        if(!keys.isEmpty()){
            deviceAddress = keys.keySet().iterator().next();
            deviceName = (String)keys.get(deviceAddress);

            ControlFragment.currentDevice = ble.mBluetoothAdapter.getRemoteDevice(deviceAddress);
            ControlFragment.deviceNameTxt.setText(deviceName);
            ControlFragment.deviceInfoTxt.setText(deviceAddress);
            btnConnect.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Toggles the session in three cases. With no GATT it only shows a snackbar. If idle it starts
     * a session. If shooting it stops one, undoing the start steps in roughly reverse order.
     */
    public void startRec() {
        if (ble.connectedGatt != null) {
            if (!isShooting) {
                isShooting = true;
                wakeLock.acquire();
                ControlFragment.showRecSpinner();
                ControlFragment.ble.startBLEWriter();
                // API 26 and above start the service with startForegroundService. Older versions
                // use plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mContext.startForegroundService(new Intent(mContext, BLEService.class));
                } else {
                    mContext.startService(new Intent(mContext, BLEService.class));
                }

            } else {
                // countDownTimer is created only by setTimer, which startBLEWriter calls before it
                // returns, so a stop right after the start has a timer to cancel.
                ControlFragment.countDownTimer.cancel();
                ControlFragment.ble.stopBLEWriter();
                mContext.stopService(new Intent(mContext, BLEService.class));
                ControlFragment.hideRecSpinner();
                wakeLock.release();
                isShooting = false;
            }
        } else {
            // The snackbar is anchored to the counters view so it appears above it rather than
            // covering it.
            mSnackbar = Snackbar.make(this.getActivity().findViewById(android.R.id.content), "Camera not connected.", Snackbar.LENGTH_SHORT);
            mSnackbar.setAnchorView(this.getActivity().findViewById(R.id.counters));
            this.getActivity().runOnUiThread(() -> mSnackbar.show());
        }
    }

    /**
     * Mirrors the bulb switch, which is the only code that writes the flag.
     */
    public static boolean getBulbMode(){
        return bulbMode;
    }

    /**
     * Reads the pickers on each call and returns milliseconds. For example, 1 minute and 30
     * seconds gives (60 + 30) * 1000 = 90000. The defaults set in onCreateView (0 and 10) give
     * 10000.
     */
    public static int getInterval(){
        return ((intervalPickerMinutes.getValue() * 60) + intervalPickerSeconds.getValue()) * 1000;
    }
    /**
     * Posts to the UI thread, so any thread may call it.
     */
    public static void setShotCount(int i) {
        mAct.runOnUiThread(() -> shotCount.setText(String.valueOf(i)));
    }

    /**
     * The timer is built and started on the UI thread and ticks once per second. The interval is
     * unboxed there, so a null interval throws a NullPointerException on the UI thread.
     */
    public static void setTimer(final Integer interval) {

        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countDownTimer = new CountDownTimer(interval, 1000) {

                    @SuppressLint("DefaultLocale")
                    public void onTick(long millisUntilFinished) {
                        // Formats minutes and the seconds left over. For example, 75400 ms gives
                        // toMinutes 1 and toSeconds 75 - 60 = 15, which shows "1:15".
                        String hms = String.format("%d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                        ControlFragment.timerCount.setText(hms);
                    }

                    public void onFinish() {
                        ControlFragment.timerCount.setText("0:00");
                    }
                }.start();
            }
        });
    }

    /**
     * Returns a new anonymous callback on each call. The state-change handler calls super after
     * its own work, and the other overrides only forward to super.
     */
    public static BleCallback bleCallbacks() {
        return new BleCallback() {
            @Override
            public void onBleConnectionStateChange(BluetoothGatt gatt, int status, int newState, int reason) {

                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    // reason 0 on connect stops and frees any alarm still playing and clears an
                    // old snackbar. Otherwise the "connected" message would stack on top of a
                    // lingering "disconnected" one. The alarm is freed on the UI thread, where its
                    // completion listener and Dismiss free it too.
                    if(reason == 0){
                        mAct.runOnUiThread(() -> {
                            if (mp != null && mp.isPlaying()) {
                                mp.stop();
                                mp.reset();
                                mp.release();
                                mp = null;
                            }
                        });
                        if(mSnackbar != null && mSnackbar.isShown()){
                            mSnackbar.dismiss();
                        }

                    }
                    // announce success
                    mSnackbar = Snackbar.make(mAct.findViewById(android.R.id.content), gatt.getDevice().getName() + " connected.", Snackbar.LENGTH_SHORT);
                    mSnackbar.setAnchorView(mAct.findViewById(R.id.counters));
                    mAct.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnConnect.setVisibility(View.GONE);
                            btnDisconnect.setVisibility(View.VISIBLE);
                            mSnackbar.show();
                        }
                    });
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // alarm sound
                    if(reason == 2 && intentConnected && isShooting){
                        if(shouldAlarm){
                            mp = MediaPlayer.create(mAct, R.raw.alarm);
                            // The listener frees the finished player. It clears mp only if mp
                            // still points to that same player, so a newer player stored there is
                            // not lost.
                            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    mediaPlayer.reset();
                                    mediaPlayer.release();
                                    if (mp == mediaPlayer) {
                                        mp = null;
                                    }
                                }
                            });
                            mp.start();
                        }
                        // announce connection drop
                        mSnackbar = Snackbar.make(mAct.findViewById(android.R.id.content), gatt.getDevice().getName() + " disconnected.", Snackbar.LENGTH_INDEFINITE);
                        mSnackbar.setAction("Dismiss", new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if(mp != null){
                                    mp.stop();
                                    mp.reset();
                                    mp.release();
                                    mp = null;
                                }
                            }
                        });
                        mSnackbar.setAnchorView(mAct.findViewById(R.id.counters));
                        mAct.runOnUiThread(() -> mSnackbar.show());
                    }else{
                        // announce general disconnect
                        if (mSnackbar == null || !mSnackbar.isShown()) {
                            mSnackbar = Snackbar.make(mAct.findViewById(android.R.id.content), "Couldn't connect to " + gatt.getDevice().getName(), Snackbar.LENGTH_SHORT);
                            mSnackbar.setAnchorView(mAct.findViewById(R.id.counters));
                            mAct.runOnUiThread(() -> mSnackbar.show());
                        }
                    }
                    // Runs after either disconnect branch: it restores Connect, stops BLEService
                    // and shows the record circle again.
                    mAct.runOnUiThread(() -> {
                        btnConnect.setVisibility(View.VISIBLE);
                        btnDisconnect.setVisibility(View.GONE);
                        mContext.stopService(new Intent(mAct, BLEService.class));
                        ControlFragment.hideRecSpinner();
                    });
                }
                super.onBleConnectionStateChange(gatt, status, newState, reason);
            }

            @Override
            public void onBleServiceDiscovered(BluetoothGatt gatt, int status) {
                super.onBleServiceDiscovered(gatt, status);
            }

            @Override
            public void onBleRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onBleRead(gatt, characteristic, status);
            }

            @Override
            public void onBleWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onBleWrite(gatt, characteristic, status);
            }

            // Characteristic notifications are ignored here.
            @Override
            public void onBleCharacteristicChange(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String data) {

            }

        };
    }
    /**
     * Swaps the record circle for the spinner. INVISIBLE keeps the circle's layout space, so the
     * layout does not shift.
     */
    public static void showRecSpinner() {
        mAct.runOnUiThread(() -> {
            recordingCircle.setVisibility(View.INVISIBLE);
            recordingSpinner.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Reverses showRecSpinner. Posting to the UI thread lets callbacks on other threads call it.
     */
    public static void hideRecSpinner() {

        mAct.runOnUiThread(() -> {
            recordingCircle.setVisibility(View.VISIBLE);
            recordingSpinner.setVisibility(View.INVISIBLE);
        });
    }

    private void setListeners() {

        // The flag is set before connecting, so a drop during this connection is treated as
        // unexpected by the alarm check.
        btnConnect.setOnClickListener(v -> {
            intentConnected = true;
            connect(ControlFragment.currentDevice);
        });

        btnDisconnect.setOnClickListener(v -> {
            intentConnected = false;
            mAct.runOnUiThread(() -> {
                btnConnect.setVisibility(View.VISIBLE);
                btnDisconnect.setVisibility(View.GONE);
            });

            // The timer is only cancelled when isShooting is true. It assumes setTimer has run
            // during the session.
            if (isShooting) {
                countDownTimer.cancel();
                ble.stopBLEWriter();
                mContext.stopService(new Intent(mContext, BLEService.class));
                wakeLock.release();
                ControlFragment.hideRecSpinner();
            }
            // Closing and clearing the GATT makes startRec report "not connected" until the next
            // successful connect.
            if( ControlFragment.ble.connectedGatt != null) {
                ControlFragment.ble.connectedGatt.close();
                ControlFragment.ble.connectedGatt = null;
            }
            isShooting = false;
        });

        btnStartRec.setOnClickListener(v -> {
            ControlFragment.this.startRec();
        });

        // Touching the frames field turns the stop switch on and colours its labels. toggle does
        // not fire the switch's click listener, so stopAfter is only set once Done is pressed.
        // Returning false lets the touch still reach the field for focus and the keyboard.
        framesEditText.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!stopSwitch.isChecked()){
                    stopSwitch.toggle();
                    stopAfterTxt1.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.blue_800, null));
                    stopAfterTxt2.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.blue_800, null));
                }
                return false;
            }
        });

        // On Done it hides the keyboard, drops focus and parses the field. For example, "120"
        // gives 120.
        framesEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    framesEditText.clearFocus();
                    // An empty or non-numeric field sets no limit.
                    try {
                        stopAfter = Integer.parseInt(framesEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        stopAfter = -1;
                    }
                    return true;
                }
                return false;
            }
        });

        // Same Done handling as the frames field, applied to the processing time.
        processingTimeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    processingTimeEditText.clearFocus();
                    // An empty or non-numeric field leaves the processing time as it was.
                    try {
                        processingTime = Integer.parseInt(processingTimeEditText.getText().toString());
                    } catch (NumberFormatException ignored) {
                    }
                    return true;
                }
                return false;
            }
        });

        // A CompoundButton changes state before its click listener runs, so isChecked here already
        // shows the new state. Turning the switch off always clears the limit back to -1.
        stopSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!stopSwitch.isChecked()) {
                    ControlFragment.this.stopAfterTxt1.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.grey_400, null));
                    ControlFragment.this.stopAfterTxt2.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.grey_400, null));
                    stopAfter = -1;
                } else{
                    ControlFragment.this.stopAfterTxt1.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.blue_800, null));
                    ControlFragment.this.stopAfterTxt2.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.blue_800, null));
                    // Turning the switch on reads the frames field right away. An empty or
                    // non-numeric field sets no limit.
                    try {
                        stopAfter = Integer.parseInt(framesEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        stopAfter = -1;
                    }
                }
            }
        });

        // Only stores the choice and recolours its label. The disconnect callback reads
        // shouldAlarm when a drop happens.
        alarmSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!alarmSwitch.isChecked()) {
                    ControlFragment.this.alarmText.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.grey_400, null));
                    shouldAlarm = false;
                } else {
                    ControlFragment.this.alarmText.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.blue_800, null));
                    shouldAlarm = true;
                }
            }
        });

        // The bulb switch recolours the processing label along with its own label.
        bulbSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!bulbSwitch.isChecked()) {
                    ControlFragment.this.processingText.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.grey_400, null));
                    ControlFragment.this.bulbText.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.grey_400, null));
                    bulbMode = false;
                } else {
                    ControlFragment.this.processingText.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.blue_800, null));
                    ControlFragment.this.bulbText.setTextColor(ResourcesCompat.getColor(mContext.getResources(), R.color.blue_800, null));
                    bulbMode = true;
                }
            }
        });

        // Tapping the processing label opens a dialog with the bulb help text and a single OK
        // button.
        processingText.setOnClickListener(v -> {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(mContext)
                .setMessage(R.string.bulb)
                    .setNeutralButton("OK", null);

            AlertDialog dialog = builder.create();
            dialog.show();
        });
    }

    /**
     * Shows Add device and Info and hides Close. It casts the host to MainActivity to set the
     * action bar title.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle("Control your Camera");

        itemAddDevice = menu.findItem(R.id.addDevice);
        itemClose = menu.findItem(R.id.close);
        itemInfo = menu.findItem(R.id.infoDialog);

        itemAddDevice.setVisible(true);
        itemInfo.setVisible(true);
        itemClose.setVisible(false);
    }

    /**
     * Dismisses any snackbar, including an indefinite disconnect message, when the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mSnackbar != null)
            mSnackbar.dismiss();
    }

    /**
     * Order matters here. mAct and mContext come first, the views and ble are bound before
     * setListeners, and getDevice runs last because it uses ble's adapter and the device views.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_control, container, false);

        // Without this call the fragment gets no menu callbacks, so onPrepareOptionsMenu would not
        // run.
        setHasOptionsMenu(true);

        setReenterTransition(new MaterialSharedAxis(MaterialSharedAxis.Z, false));
        setExitTransition(new MaterialSharedAxis(MaterialSharedAxis.Z, true));

        mAct = getActivity();
        mContext = getContext();

        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off during a session. It is
        // counted by default, so every acquire in startRec needs a matching release. A running
        // session keeps the lock it took, so its stop releases that lock after the view is rebuilt.
        if (!isShooting) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "MyApp::MyWakelockTag");
        }

        btnStartRec = rootView.findViewById(R.id.startRec);
        btnConnect = rootView.findViewById(R.id.btnConnect);
        btnDisconnect = rootView.findViewById(R.id.btnDisconnect);
        prgBar = rootView.findViewById(R.id.progressBar);
        framesEditText = rootView.findViewById(R.id.frames_edittext);
        processingTimeEditText = rootView.findViewById(R.id.processing_time_edittext);
        alarmSwitch = rootView.findViewById(R.id.alarm_switch);
        alarmText = rootView.findViewById(R.id.alarm_text);
        bulbSwitch = rootView.findViewById(R.id.bulb_switch);
        processingText = rootView.findViewById(R.id.processing_text);
        bulbText = rootView.findViewById(R.id.bulb_text);
        stopSwitch = rootView.findViewById(R.id.stop_switch);
        stopAfterTxt1 = rootView.findViewById(R.id.stop_after_text1);
        stopAfterTxt2 = rootView.findViewById(R.id.stop_after_text2);
        deviceNameTxt = rootView.findViewById(R.id.deviceNameTxt);
        deviceInfoTxt = rootView.findViewById(R.id.deviceInfoTxt);
        shotCount = rootView.findViewById(R.id.shots_count);
        timerCount = rootView.findViewById(R.id.timer_count);
        recordingSpinner = rootView.findViewById(R.id.recording_spinner);
        recordingCircle = rootView.findViewById(R.id.startRecCircle);

        // Replaces the helper on each view creation, so connectedGatt starts out null on the new
        // helper.
        ble = new BLEHelper(this.getActivity());

        intervalPickerMinutes = rootView.findViewById(R.id.interval_picker_minutes);
        // Both pickers allow 0 to 60. The formatter pads to two digits, so 5 displays as "05".
        intervalPickerMinutes.setMaxValue(60);
        intervalPickerMinutes.setMinValue(0);
        intervalPickerMinutes.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        intervalPickerSeconds = rootView.findViewById(R.id.interval_picker_seconds);
        intervalPickerSeconds.setMaxValue(60);
        intervalPickerSeconds.setMinValue(0);
        intervalPickerSeconds.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        // The default of 10 seconds makes getInterval return 10000 until the user changes a
        // picker.
        intervalPickerSeconds.setValue(10);

        // Tapping outside the fields clears focus from the frames field. Returning true consumes
        // the touch.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                framesEditText.clearFocus();
                return true;
            }
        });

        setListeners();
        getDevice();

        return rootView;
    }

}
