/*
 * Robolectric tests of the foreground notification NotificationService shows while MainActivity
 * plays. Before each test, the activity is launched with write permission denied, Start is pressed
 * and host.deliver hands the start intents to the service, so host.service.status holds the
 * notification. Taps on the notification's buttons are shown to reach the activity and relabel the
 * notification. Its content intent opens MainActivity, and a stopforeground action clears the
 * notification and stops the service.
 */
package com.caldalor.acid.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private Host host;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        host = new Host();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Playback starts even with the permission denied, and these tests need no record folder.
        activity.onRequestPermissionsResult(222, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        activity.findViewById(R.id.startButton).performClick();
        host.deliver();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** What a tap on one of the notification's buttons does: Android starts the service with its intent. */
    private void tap(int button) {
        // Applying the RemoteViews to a FrameLayout inflates real views. A click then fires the
        // button's pending intent, which Robolectric records as a started service, and deliver
        // passes it to the service.
        host.service.status.contentView.apply(host.app, new FrameLayout(host.app)).findViewById(button).performClick();
        host.deliver();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.tvOut)).getText().toString();
    }

    @Test
    public void notificationButtonsReachTheActivity() {
        tap(R.id.status_bar_play);
        assertEquals("Paused", status());
        assertEquals("EF is paused", host.text(host.service.status));
        tap(R.id.status_bar_play);
        assertEquals("Playing", status());
        assertEquals("EF is playing", host.text(host.service.status));
        tap(R.id.status_bar_reset);
        // Reset from the notification keeps the activity playing.
        assertEquals("Playing", status());
    }

    @Test
    public void tappingTheNotificationOpensMainActivity() {
        ShadowPendingIntent content = shadowOf(host.service.status.contentIntent);
        assertTrue(content.isActivityIntent());
        assertEquals(MainActivity.class.getName(), content.getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void stopForegroundRemovesTheNotificationAndStopsTheService() {
        // startId 2 differs from the 1 that Host.deliver passes.
        host.service.onStartCommand(new Intent(host.app, NotificationService.class)
                .setAction("com.caldalor.acid.pro.action.stopforeground"), 0, 2);
        assertTrue(shadowOf(host.service).isForegroundStopped());
        assertTrue(shadowOf(host.service).isStoppedBySelf());
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After stopforeground, the notification manager holds no notification under id 111.
        assertNull(shadowOf(manager).getNotification(111));
    }
}
