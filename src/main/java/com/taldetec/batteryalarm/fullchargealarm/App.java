/*
 * Starts the battery-watching service when the process starts, as a foreground service from
 * Android O onward, and creates the shared alarm player.
 */
package com.taldetec.batteryalarm.fullchargealarm;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;

public class App extends Application {

    static MediaPlayer mediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(new Intent(this, YourService.class));
        else
            startService(new Intent(this, YourService.class));
        // The same player is started by the service's alarm and paused by the activity's stop
        // icon.
        mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.a1);

    }

}
