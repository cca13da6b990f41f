package com.caldalor.acid.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Does the part of Android that Robolectric leaves to its caller: the service's binder and its start intents. */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationService service = Robolectric.setupService(NotificationService.class);

    Host() {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NotificationService.class), service.onBind(null));
    }

    /** Hands the service the intents started since the last call, then runs what they posted. */
    void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists bindService's intent, which has no action, among the started ones
            if (intent.getAction() != null) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The line that a notification built from status_bar shows. */
    String text(Notification notification) {
        TextView name = notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.status_bar_artist_name);
        return name.getText().toString();
    }
}
