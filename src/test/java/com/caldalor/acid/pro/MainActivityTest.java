/*
 * Robolectric tests that work MainActivity through its buttons, tempo bar, switch table, back key
 * and permission answer, then check the screen's labels, visibility and button images, the
 * service's notification line, the recording folder and the service's stop. Each test builds a
 * fresh Host, which binds NotificationService before the activity is launched. Any test that
 * presses Start must then call host.deliver, or the service never handles the start intents and no
 * notification exists. External storage gets 100 MiB free before each test, and freeSpace can
 * shrink it during a test.
 */
package com.caldalor.acid.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One mebibyte is 1048576 bytes, so 100 * MIB passed to freeSpace becomes 25600 blocks of 4096
     * bytes.
     */
    private static final long MIB = 1024 * 1024;
    private Host host;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Recordings are expected in this folder; the toast checked in
     * recordWritesAFileAndTellsWhereItWent names the same directory.
     */
    private final File recordFolder = new File(Environment.getExternalStorageDirectory(), "AcidRecords");

    @Before
    public void setUp() {
        // Runs before launch so that the activity reads the registered stats;
        // recordRefusesWithTooLittleSpace later lowers them to 5 MiB.
        freeSpace(100 * MIB);
        host = new Host();
    }

    /** Closes the activity, so that its receiver leaves LocalBroadcastManager, which outlives a test. */
    @After
    public void close() {
        // The check skips tests that never launched the activity or that destroyed it themselves,
        // as destroyStopsTheServiceAndIgnoresLaterBroadcasts does.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void freeSpace(long bytes) {
        // The byte count is turned into 4096-byte blocks: 5 MiB gives 1280. The same count is
        // registered as the total, free and available blocks.
        int blocks = (int) (bytes / 4096);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    private void launch() {
        // setup drives the activity through create, start and resume, so its views are laid out
        // and its permission request has already been made.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void answerPermission(int result) {
        // 222 is the request code that writePermissionIsAskedAndGrantedCreatesTheRecordFolder sees
        // the activity ask with.
        activity.onRequestPermissionsResult(222, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{result});
    }

    /** Launched with the permission granted, then Start pressed and the service's part done. */
    private void start() {
        launch();
        answerPermission(PackageManager.PERMISSION_GRANTED);
        click(R.id.startButton);
        // Without this the service never receives Start's intent, and
        // getLastForegroundNotification in startPlaysAndStartsTheForegroundService would find
        // nothing.
        host.deliver();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int image(int id) {
        // Icon changes are compared by the drawable resource each image was made from, not by
        // pixels.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launchShowsTheReadyScreen() {
        launch();
        assertEquals("Ready", text(R.id.tvOut));
        assertTrue(shown(R.id.startButton) && activity.findViewById(R.id.startButton).isEnabled());
        assertFalse(shown(R.id.pauseButton) || shown(R.id.resetButton) || shown(R.id.recordButton));
        assertTrue(shown(R.id.bpmBar) && shown(R.id.tvBpmOut) && shown(R.id.efLogoOnScreen) && shown(R.id.smileImage)
                && shown(R.id.muteButton));
        assertFalse(shown(R.id.settingLayout));
        assertNotNull(activity.getSupportActionBar());
    }

    @Test
    public void writePermissionIsAskedAndGrantedCreatesTheRecordFolder() {
        launch();
        assertEquals(222, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertTrue(recordFolder.isDirectory());
    }

    @Test
    public void withoutWritePermissionRecordStaysHidden() {
        launch();
        answerPermission(PackageManager.PERMISSION_DENIED);
        click(R.id.startButton);
        assertFalse(shown(R.id.recordButton));
        // performClick runs the listener even on a hidden view. Because the status stays
        // "Playing", a recording does not start without the permission.
        click(R.id.recordButton);
        assertEquals("Playing", text(R.id.tvOut));
    }

    @Test
    public void rationaleCaseShowsItsToastAndAsksAgain() {
        // With the rationale flag set, launch shows a toast and still requests the permission with
        // code 222.
        shadowOf(host.app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        launch();
        assertEquals("Have no permission, can't record to file", ShadowToast.getTextOfLatestToast());
        assertEquals(222, shadowOf(activity).getLastRequestedPermission().requestCode);
        click(R.id.startButton);
        assertFalse(shown(R.id.recordButton));
    }

    @Test
    public void startPlaysAndStartsTheForegroundService() {
        start();
        assertEquals("Playing", text(R.id.tvOut));
        assertFalse(shown(R.id.startButton));
        assertTrue(shown(R.id.pauseButton) && shown(R.id.resetButton) && shown(R.id.recordButton));
        // host.text inflates the notification's content view and reads its artist-name line.
        assertEquals("EF is playing", host.text(shadowOf(host.service).getLastForegroundNotification()));
        assertTrue(activity.mBound);
    }

    @Test
    public void pauseFlipsStateLabelsAndNotification() {
        start();
        click(R.id.pauseButton);
        assertEquals("Play", text(R.id.pauseButton));
        assertEquals("Paused", text(R.id.tvOut));
        assertEquals("EF is paused", host.text(host.service.status));
        click(R.id.pauseButton);
        assertEquals("Pause", text(R.id.pauseButton));
        assertEquals("Playing", text(R.id.tvOut));
        assertEquals("EF is playing", host.text(host.service.status));
    }

    @Test
    public void pauseAndResetBeforeStartDoNothing() {
        launch();
        // Before Start, neither button changes anything: the status stays "Ready" and the label
        // stays "Pause".
        click(R.id.pauseButton);
        click(R.id.resetButton);
        assertEquals("Ready", text(R.id.tvOut));
        assertEquals("Pause", text(R.id.pauseButton));
    }

    @Test
    public void resetIsCarriedOutAndLeavesPlayControlsWorking() {
        start();
        click(R.id.resetButton);
        click(R.id.pauseButton);
        assertEquals("Paused", text(R.id.tvOut));
    }

    @Test
    public void bpmBarShowsTempoFrom100To145() {
        launch();
        SeekBar bar = activity.findViewById(R.id.bpmBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Touching the bar alone already writes the tempo label, showing the lowest value of 100.
        listener.onStartTrackingTouch(bar);
        assertEquals("100 BPM", text(R.id.tvBpmOut));
        // Expected readings: progress 0 gives 100 BPM, getMax gives 145 and 50 gives 123.
        bar.setProgress(bar.getMax());
        assertEquals("145 BPM", text(R.id.tvBpmOut));
        bar.setProgress(0);
        assertEquals("100 BPM", text(R.id.tvBpmOut));
        bar.setProgress(50);
        listener.onStartTrackingTouch(bar);
        // A drag that starts and stops at progress 50 leaves the label at 123 BPM.
        listener.onStopTrackingTouch(bar);
        assertEquals("123 BPM", text(R.id.tvBpmOut));
    }

    @Test
    public void cogFlipsToTheMuteTableAndBackLeavesIt() {
        start();
        click(R.id.muteButton);
        assertTrue(shown(R.id.settingLayout));
        assertFalse(shown(R.id.pauseButton) || shown(R.id.bpmBar) || shown(R.id.tvOut) || shown(R.id.recordButton));
        assertEquals(R.drawable.ic_cog_inverted, image(R.id.muteButton));
        // The first back press closes the switch table and brings back the controls of the playing
        // state, with Start still hidden.
        activity.onBackPressed();
        assertFalse(shown(R.id.settingLayout));
        assertTrue(shown(R.id.pauseButton) && shown(R.id.resetButton) && shown(R.id.recordButton));
        assertFalse(shown(R.id.startButton));
        assertEquals(R.drawable.ic_cog, image(R.id.muteButton));
        // A second back press with the table already closed is expected to leave the activity
        // running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(shown(R.id.pauseButton));
    }

    @Test
    public void eachInstrumentSwitchToggles() {
        start();
        click(R.id.muteButton);
        // Each of the fourteen switches starts unchecked, so one click is expected to check it.
        int[] switches = {R.id.swBass, R.id.swKick, R.id.swCrash, R.id.swHat1, R.id.swHat2, R.id.swPerc1,
                R.id.swPerc2, R.id.swRide, R.id.swSnare, R.id.swChord1, R.id.swChord2, R.id.swEffects, R.id.swPad,
                R.id.swNoise};
        for (int id : switches) {
            click(id);
            assertTrue(((Switch) activity.findViewById(id)).isChecked());
        }
    }

    @Test
    public void recordWritesAFileAndTellsWhereItWent() {
        start();
        click(R.id.recordButton);
        assertEquals("Recording", text(R.id.tvOut));
        assertEquals(R.drawable.ic_record_on, image(R.id.recordButton));
        File[] files = recordFolder.listFiles();
        // The file exists as soon as recording starts. The array is read here, and the File it
        // holds is checked again after the stop.
        assertEquals(1, files.length);
        click(R.id.recordButton);
        assertEquals("Recorded", text(R.id.tvOut));
        assertEquals(R.drawable.ic_record, image(R.id.recordButton));
        assertEquals("Record saved to directory AcidRecords", ShadowToast.getTextOfLatestToast());
        // After the stop the file is expected to hold 44 bytes.
        assertEquals(44, files[0].length());
    }

    @Test
    public void recordRefusesWithTooLittleSpace() {
        start();
        // Space is lowered only after Start, so the refusal comes from the record press itself.
        // The status stays "Playing" and the folder stays empty.
        freeSpace(5 * MIB);
        click(R.id.recordButton);
        assertEquals("Not enough space to record.", ShadowToast.getTextOfLatestToast());
        assertEquals("Playing", text(R.id.tvOut));
        assertEquals(0, recordFolder.list().length);
    }

    @Test
    public void destroyStopsTheServiceAndIgnoresLaterBroadcasts() {
        start();
        click(R.id.pauseButton);
        // Destroying the activity is expected to stop the service, clear mBound and unbind exactly
        // one connection.
        controller.pause().stop().destroy();
        Intent stopped = shadowOf(host.app).getNextStoppedService();
        assertEquals(NotificationService.class.getName(), stopped.getComponent().getClassName());
        assertFalse(activity.mBound);
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
        // A play broadcast sent after destroy must leave the label at "Play", which shows the
        // activity's receiver was unregistered.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.caldalor.acid.pro.action.play"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Play", text(R.id.pauseButton));
    }
}
