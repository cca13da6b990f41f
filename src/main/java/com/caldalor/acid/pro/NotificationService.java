/*
 * Runs the playback notification as a bindable service. MainActivity starts it with the
 * startforeground action, which posts the notification in the foreground, and then binds to it
 * through LocalBinder. The notification's Play and Reset buttons send intents back to this
 * service, and onStartCommand relays them as local broadcasts that MainActivity's receiver
 * handles. After that, MainActivity calls handleCommand with the new state, and the notification
 * is rebuilt under the same ID so it replaces the old one.
 */
package com.caldalor.acid.pro;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NotificationService extends IntentService {
    private final String LOG_TAG = "NotificationService";
    private final IBinder mBinder = new LocalBinder();
    /**
     * One ID is used by both startForeground and notify, so each rebuild replaces the same
     * notification.
     */
    private int NOTIFICATION_ID = 111;
    private NotificationChannel mChannel;
    Notification status;

    /**
     * Valid only for binding inside the same process. It hands the caller this service instance
     * directly.
     */
    public class LocalBinder extends Binder {
        NotificationService getService() {
            return NotificationService.this;
        }
    }

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from API 26. The id used here must match the one passed to
        // NotificationCompat.Builder in showNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            mChannel = new NotificationChannel("EF channel",
                    "EF", NotificationManager.IMPORTANCE_LOW);
            // Low importance and a null sound keep each rebuild of the notification silent.
            mChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(mChannel);

        } // create notification channel
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Play and reset are not handled here; they are relayed to the activity. Stopforeground
        // removes the notification and stops the service.
        if (intent.getAction().equals("com.caldalor.acid.pro.action.startforeground")) {
            showNotification("com.caldalor.acid.pro.action.startforeground");
        } else if (intent.getAction().equals("com.caldalor.acid.pro.action.play")) {
            broadcastAction("com.caldalor.acid.pro.action.play");
        } else if (intent.getAction().equals("com.caldalor.acid.pro.action.reset")) {
            broadcastAction("com.caldalor.acid.pro.action.reset");
        } else if (intent.getAction().equals("com.caldalor.acid.pro.action.stopforeground")) {
            Toast.makeText(this, "Service Stoped", Toast.LENGTH_SHORT).show();
            stopForeground(true);
            stopSelf();
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, unless
        // there are start intents still to deliver.
        return START_NOT_STICKY;
    }

    /**
     * Builds the notification for one state string: the startforeground action or one of the
     * scommand messages from MainActivity.
     */
    private void showNotification(String s) {
        RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.status_bar);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.caldalor.acid.pro.action.main");
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // All these PendingIntents share request code 0 but carry different actions, so they stay
        // distinct instead of replacing each other.
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Intent playIntent = new Intent(this, NotificationService.class);
        playIntent.setAction("com.caldalor.acid.pro.action.play");
        PendingIntent pPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        Intent resetIntent = new Intent(this, NotificationService.class);
        resetIntent.setAction("com.caldalor.acid.pro.action.reset");
        PendingIntent pResetIntent = PendingIntent.getService(this, 0, resetIntent, 0);

        Intent closeIntent = new Intent(this, NotificationService.class);
        closeIntent.setAction("com.caldalor.acid.pro.action.stopforeground");
        PendingIntent pcloseIntent = PendingIntent.getService(this, 0, closeIntent, 0);

        views.setOnClickPendingIntent(R.id.status_bar_play, pPlayIntent);
        views.setOnClickPendingIntent(R.id.status_bar_reset, pResetIntent);

        // On the custom view, only the pause message shows the play icon. Every other string,
        // startforeground included, shows pause and the playing text.
        if ("com.caldalor.acid.pro.scommand.play".equals(s)) {
            views.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause);
            views.setTextViewText(R.id.status_bar_artist_name, "EF is playing");
        } else if ("com.caldalor.acid.pro.scommand.pause".equals(s)){
            views.setImageViewResource(R.id.status_bar_play, R.drawable.ic_play);
            views.setTextViewText(R.id.status_bar_artist_name, "EF is paused");
        } else {
            views.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause);
            views.setTextViewText(R.id.status_bar_artist_name, "EF is playing");
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "EF channel");

        builder.setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentIntent(intent)
                .setPriority(Notification.PRIORITY_LOW)
                .setAutoCancel(true);

        // From API 24 the custom layout is used. Below it, plain text and action buttons are used,
        // chosen by the same string. A string matching none of the four cases there leaves no text
        // and no actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setCustomContentView(views);
        } else {
            if ("com.caldalor.acid.pro.scommand.play".equals(s)) {
                builder.setContentText("EF is playing")
                        .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_pause, "Pause", pPlayIntent).build())
                        .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_reset, "Reset", pResetIntent).build());
            } else if ("com.caldalor.acid.pro.action.startforeground".equals(s)){
                builder.setContentText("EF is playing")
                        .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_pause, "Pause", pPlayIntent).build())
                        .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_reset, "Reset", pResetIntent).build());
            } else if ("com.caldalor.acid.pro.scommand.pause".equals(s)){
                builder.setContentText("EF is paused")
                        .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_play, "Play", pPlayIntent).build())
                        .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_reset, "Reset", pResetIntent).build());
            } else if ("com.caldalor.acid.pro.scommand.reset".equals(s)) {
                builder.setContentText("EF is playing")
                    .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_pause, "Pause", pPlayIntent).build())
                    .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_reset, "Reset", pResetIntent).build());
            }
        }
        status = builder.build();
        // Assigning rather than OR-ing replaces every flag the builder set, including auto-cancel,
        // with the ongoing flag alone.
        status.flags = Notification.FLAG_ONGOING_EVENT;
        // Only the startforeground action promotes the service; every later update just re-posts
        // under the same ID.
        if ("com.caldalor.acid.pro.action.startforeground".equals(s)) {
            startForeground(NOTIFICATION_ID, status);
        } else {
            notificationManager.notify(NOTIFICATION_ID, status);
        }

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Log.i(LOG_TAG, "Handle clicked " + intent.getAction());
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process, such
     * as MainActivity's, get it.
     */
    public void broadcastAction(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Called directly by the bound MainActivity. Every string except scommand.stopforeground
     * rebuilds the notification through showNotification.
     */
    public void handleCommand(String command) {
        if ("com.caldalor.acid.pro.scommand.stopforeground".equals(command)) {
            stopForeground(true);
        } else {
            showNotification(command);
        }
    }
}
