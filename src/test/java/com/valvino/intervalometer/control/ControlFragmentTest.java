/*
 * Robolectric tests of the control screen against a remembered camera. They cover connect and
 * disconnect, the alarm on a lost link, limited and bulb sessions run by BLEHelper's writer
 * thread, a rotation during a session, and the foreground service. Each test saves one camera in
 * preferences and resets the static state earlier tests may have left. connect() plays the
 * camera's side of the link: it offers the remote-control service and logs every value written to
 * its characteristic, with a timestamp, so tests can check the byte order and the timing.
 */
package com.valvino.intervalometer.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.material.R.id;
import com.valvino.intervalometer.MainActivity;
import com.valvino.intervalometer.MainActivityTest;
import com.valvino.intervalometer.R;
import com.valvino.intervalometer.helpers.BLEHelper;
import com.valvino.intervalometer.helpers.BLEService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ControlFragmentTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String NAME = "ILCE-7M3";
    /**
     * These are the four values one frame writes, in BLEHelper's order: its two press values, then
     * its two release values.
     */
    private static final byte[][] FRAME = {{1, 7}, {1, 9}, {1, 8}, {1, 6}};

    private MainActivity activity;
    private BluetoothDevice camera;
    // Each value written to the camera's remote-control characteristic, with when it was set.
    private final List<byte[]> writes = new ArrayList<>();
    /**
     * Guarded by writes, because BLEHelper's writer thread appends through setValue while the test
     * thread reads.
     */
    private final List<Long> writeTimes = new ArrayList<>();

    @Before
    public void startWithRememberedCamera() {
        // BLEHelper and ControlFragment keep these in static fields, which carry over between
        // tests in one JVM. A leftover connectedGatt would make a first disconnect count as a lost
        // link (reason 2). A stopAfter of -1 can never equal a frame number, so it means no limit.
        BLEHelper.connectedGatt = null;
        ControlFragment.isShooting = false;
        ControlFragment.stopAfter = -1;
        // This stores the address-to-name pair that the control screen is expected to load as its
        // current device.
        RuntimeEnvironment.getApplication().getSharedPreferences("savedDevice", Context.MODE_PRIVATE)
                .edit().putString(ADDRESS, NAME).commit();
        activity = MainActivityTest.start();
        // The name is set on the device's shadow so that the snackbar texts built from the device
        // name read NAME.
        camera = ControlFragment.currentDevice;
        shadowOf(camera).setName(NAME);
    }

    private void click(int viewId) {
        activity.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * Asserts that the shared static snackbar is showing before its text is read from the Material
     * library's text view.
     */
    private String snackbarText() {
        assertTrue(ControlFragment.mSnackbar.isShown());
        return ((TextView) ControlFragment.mSnackbar.getView().findViewById(id.snackbar_text)).getText().toString();
    }

    private void assertServiceStopped() {
        // Each call to getNextStoppedService consumes one stop record, so every call checks for
        // one more stop of BLEService.
        assertEquals(BLEService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Sets the text and then fires the keyboard's Done action, which is how the field's editor
     * listener applies a value.
     */
    private void doneAction(int viewId, String value) {
        TextView field = activity.findViewById(viewId);
        field.setText(value);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Polls up to 200 times, 50 ms apart, for about 10 s in all. Between polls it runs main-looper
     * tasks, because the writer thread posts its UI updates there. The test fails if the condition
     * still does not hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps Connect and lets the camera, with its remote-control characteristic, accept the link. */
    private BluetoothGatt connect() {
        // Tapping Connect makes the screen open a GATT connection, and the last gatt recorded on
        // the device's shadow is the one just opened.
        click(R.id.btnConnect);
        List<BluetoothGatt> gatts = shadowOf(camera).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // These are the same UUIDs that BLEHelper looks up, so service discovery stores this
        // characteristic and the shutter writes reach the setValue override below.
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("8000ff00-ff00-ffff-ffff-ffffffffffff"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            // BLEHelper.write calls setValue once for each value before writing it, so this
            // override logs the values in write order.
            @Override
            public boolean setValue(byte[] value) {
                synchronized (writes) {
                    writes.add(value);
                    writeTimes.add(System.nanoTime());
                }
                return super.setValue(value);
            }
        });
        // The service has to be offered before the link is reported up, because BLEHelper starts
        // service discovery as soon as the state becomes connected.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    private int writeCount() {
        synchronized (writes) {
            return writes.size();
        }
    }

    @Test
    public void connectAndDisconnectTheRememberedCamera() {
        assertEquals(NAME, text(R.id.deviceNameTxt));
        assertEquals(ADDRESS, text(R.id.deviceInfoTxt));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnConnect).getVisibility());

        click(R.id.btnConnect);
        // A disconnect arrives while connectedGatt is still null. BLEHelper therefore reports
        // reason 1 and closes this gatt, and connectedGatt stays null.
        shadowOf(camera).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Couldn't connect to " + NAME, snackbarText());
        assertNull(BLEHelper.connectedGatt);
        // Even a failed attempt is expected to stop BLEService.
        assertServiceStopped();

        BluetoothGatt gatt = connect();
        assertEquals(NAME + " connected.", snackbarText());
        assertEquals(View.GONE, activity.findViewById(R.id.btnConnect).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnDisconnect).getVisibility());

        // A session is started first, so the disconnect is also checked to end it, stop the
        // service, close the gatt and clear connectedGatt.
        click(R.id.startRec);
        click(R.id.btnDisconnect);
        assertFalse(ControlFragment.isShooting);
        assertServiceStopped();
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(BLEHelper.connectedGatt);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnConnect).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnDisconnect).getVisibility());
    }

    @Test
    public void aDroppedLinkSoundsTheAlarmOnlyWithTheSwitchOn() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        BluetoothGatt gatt = connect();
        click(R.id.alarm_switch);
        click(R.id.startRec);
        // Out of range: the camera answers no attempt to connect again until it is handed back.
        BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(null);

        // The saved callback is called directly. Because gatt is still connectedGatt, reason is 2:
        // the alarm is expected to play and the session to end, and BLEHelper calls
        // gatt.connect(), which the detached shadow cannot answer.
        link.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(players.get(0).isPlaying());
        assertEquals(NAME + " disconnected.", snackbarText());
        // A lost link (reason 2) leaves connectedGatt pointing at the same gatt, which is what the
        // reconnect relies on.
        assertEquals(gatt, BLEHelper.connectedGatt);
        assertServiceStopped();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recording_spinner).getVisibility());
        // Tapping the snackbar's action is expected to stop the alarm and release its player,
        // leaving it in the END state.
        ControlFragment.mSnackbar.getView().findViewById(id.snackbar_action).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // A second loss while the link is still down is expected to create a new player, at index
        // 1.
        link.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(players.get(1).isPlaying());
        shadowOf(gatt).setGattCallback(link);
        // Once the callback is handed back and the link is reported up, the second player is
        // expected to be released.
        shadowOf(gatt).notifyConnection(ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertEquals(NAME + " connected.", snackbarText());

        // In range, the same gatt connects again by itself; with the switch off nothing plays.
        click(R.id.alarm_switch);
        // This goes through the live callback, so the reconnect that BLEHelper requests for reason
        // 2 is expected to succeed. The link is up again with no alarm, because the switch is now
        // off.
        shadowOf(camera).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, players.size());
        assertTrue(shadowOf(gatt).isConnected());
        assertEquals(NAME + " connected.", snackbarText());
        click(R.id.startRec);
        assertFalse(ControlFragment.isShooting);
    }

    @Test
    public void aLimitedSessionEndsByItselfAfterItsFrames() throws InterruptedException {
        // Without a connected gatt, the start is refused with a snackbar and no session begins.
        click(R.id.startRec);
        assertEquals("Camera not connected.", snackbarText());
        assertFalse(ControlFragment.isShooting);

        connect();
        ((NumberPicker) activity.findViewById(R.id.interval_picker_seconds)).setValue(1);
        // An empty frames field sets no limit, whether by Done or by the switch.
        doneAction(R.id.frames_edittext, "");
        // Turning the switch on and then off with the field empty must leave stopAfter at -1.
        click(R.id.stop_switch);
        click(R.id.stop_switch);
        assertEquals(-1, ControlFragment.stopAfter);
        ((TextView) activity.findViewById(R.id.frames_edittext)).setText("3");
        // With 3 now in the field, turning the switch on sets the limit that the writer compares
        // each frame number against.
        click(R.id.stop_switch);
        click(R.id.startRec);
        assertTrue(ControlFragment.isShooting);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recording_spinner).getVisibility());
        // startBLEWriter sets the countdown before it returns, so the 1 s interval already shows
        // as 0:01.
        assertEquals("0:01", text(R.id.timer_count));

        // After its third frame the writer calls startRec on the UI thread, which ends the session
        // as a tap on Stop would.
        waitFor(() -> !ControlFragment.isShooting);
        assertEquals("3", text(R.id.shots_count));
        // Three frames of four writes each gives 12 writes, each frame in press, press, release,
        // release order.
        assertEquals(12, writeCount());
        for (int i = 0; i < 12; i++) {
            assertArrayEquals(FRAME[i % 4], writes.get(i));
        }
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recording_spinner).getVisibility());
        // The session's wake lock must be released once the session ends by itself.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertServiceStopped();

        // Starts and stops another session and turns the limit switch off again, so that no writer
        // thread or limit carries into later tests.
        click(R.id.startRec);
        assertTrue(ControlFragment.isShooting);
        click(R.id.startRec);
        click(R.id.stop_switch);
    }

    @Test
    public void bulbModeHoldsTheShutterForTheIntervalAndStopReleasesIt() throws InterruptedException {
        connect();
        // In bulb mode the writer presses without waiting first, holds for the interval, releases,
        // and then waits the processing time in ms.
        click(R.id.bulb_switch);
        ((NumberPicker) activity.findViewById(R.id.interval_picker_seconds)).setValue(1);
        // An empty value is entered first, then 100, which is expected to be applied as the
        // processing time.
        doneAction(R.id.processing_time_edittext, "");
        doneAction(R.id.processing_time_edittext, "100");
        // Tapping the processing label is expected to open a dialog whose message is the bulb
        // string.
        click(R.id.processing_text);
        assertEquals(activity.getString(R.string.bulb),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        click(R.id.startRec);

        // Six writes are the first frame's four values plus the second frame's two press values.
        waitFor(() -> writeCount() >= 6);
        // Writes 1 and 2 are the last press value and the first release value of frame one. The
        // gap between them must cover the 1 s hold, which is 1_000_000_000 ns.
        assertTrue(writeTimes.get(2) - writeTimes.get(1) >= 1_000_000_000L);
        // Stop interrupts the writer during the second hold. Because open is still true, the
        // interrupt handler writes the release pair, which gives 8 writes ending with FRAME[2] and
        // FRAME[3].
        click(R.id.startRec);
        waitFor(() -> writeCount() == 8);
        assertArrayEquals(FRAME[2], writes.get(6));
        assertArrayEquals(FRAME[3], writes.get(7));
        // Turns bulb mode off again so that the setting does not carry into other tests.
        click(R.id.bulb_switch);
    }

    @Test
    public void aSessionEndsAndFreesTheWakeLockAfterTheScreenRotates() throws InterruptedException {
        connect();
        ((NumberPicker) activity.findViewById(R.id.interval_picker_seconds)).setValue(1);
        ((TextView) activity.findViewById(R.id.frames_edittext)).setText("1");
        // A one-frame session is started, and the activity is then rebuilt before that frame is
        // shot.
        click(R.id.stop_switch);
        click(R.id.startRec);
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The rebuild must have stored the new activity in the static mAct, which the writer uses
        // to reach the live control fragment.
        assertTrue(ControlFragment.mAct != activity);

        waitFor(() -> !ControlFragment.isShooting);
        // The wake lock must be released even though the activity that started the session has
        // been destroyed.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aSessionRunsBLEServiceInTheForeground() {
        connect();
        click(R.id.startRec);
        // Starting a session is expected to start BLEService. The service is built from that same
        // intent and run, so that its foreground notification can be read.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(BLEService.class.getName(), started.getComponent().getClassName());
        BLEService service = Robolectric.buildService(BLEService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Shooting session running", shadowOf(notification).getContentText());

        // Stopping the session is expected to stop the service as well.
        click(R.id.startRec);
        assertServiceStopped();
    }
}
