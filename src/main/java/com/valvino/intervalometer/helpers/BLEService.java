package com.valvino.intervalometer.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the app in the foreground, with a notification, while a shooting session runs.
 * ControlFragment starts it with the session and stops it when the session ends.
 */
public class BLEService extends Service {

    private static final String CHANNEL_ID = "session";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from API 26. Creating a channel with an existing id
        // does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Shooting session", NotificationManager.IMPORTANCE_LOW));
        }
        // The notification id must not be 0 for startForeground.
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setContentTitle("Intervalometer")
                .setContentText("Shooting session running")
                .build());
        // The service is not restarted if the process is killed; only a new session starts it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
