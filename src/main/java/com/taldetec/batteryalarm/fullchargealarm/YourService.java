/*
 * Runs in the foreground and watches battery broadcasts, sounding the alarm when the level reaches
 * a user-set limit. onStartCommand registers the receiver, opens the preferences file the activity
 * writes and promotes the service with a notification. On each charging broadcast the receiver
 * rereads the upper limit, replaces the notification and starts App's shared looping player when
 * the percentage equals that limit. Discharging broadcasts do the same with the lower limit. The
 * alarmSounded flag, shared by both checks, stops repeated broadcasts at one level from restarting
 * the player.
 */
package com.taldetec.batteryalarm.fullchargealarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class YourService extends Service {
    IntentFilter intentfilter;
    int deviceStatus;

    MainActivity obj;
    /**
     * Refreshed from preferences on each matching broadcast, so a limit saved in the dialog takes
     * effect from the next broadcast.
     */
    int Upper, Lower;
    // Set once a broadcast at the limit has started the alarm, so that later broadcasts at the same
    // level do not restart it after the stop button paused it.
    boolean alarmSounded;
    SharedPreferences settings;

    private static final String NOTIF_CHANNEL_ID = "my_channel_01";
    private static final int NOTIF_ID = 101;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand and the receiver both run on the main thread. The sticky broadcast
        // delivered by this registration is therefore handled only after settings is assigned
        // below.
        intentfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(broadcastreceiver, intentfilter);


        settings = getSharedPreferences("YOUR_PREF_NAME", MODE_PRIVATE);
        // App starts this service with startForegroundService from Android O onward, and that
        // requires the service to call startForeground.
        startForeground();
        return super.onStartCommand(intent, flags, startId);
    }



    /**
     * On Android O and later, Notification.Builder needs a channel id, so the channel is created
     * there. Older versions use the builder without a channel.
     */
    private void startForeground() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mNotificationManager.createNotificationChannel(new NotificationChannel(NOTIF_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
        startForeground(NOTIF_ID, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, NOTIF_CHANNEL_ID) : new Notification.Builder(this))
                .setContentTitle(name)
                .setSmallIcon(R.mipmap.icon)
                .build());
    }

    @Override
    public void onDestroy() {
        // Balances the registration made in onStartCommand.
        unregisterReceiver(broadcastreceiver);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and runs only as a started service.
        return null;
    }

    private BroadcastReceiver broadcastreceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            deviceStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            float batteryPct = level / (float) scale;
            // The percentage is truncated and compared for exact equality with the limits. For
            // example, level 50 on scale 100 gives 50.
            int percentage = (int) (batteryPct * 100);
            if (deviceStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                Upper = settings.getInt("UPPER_LIMIT", 100);

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                CharSequence name = getString(R.string.app_name);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel(String.valueOf(name), name, NotificationManager.IMPORTANCE_DEFAULT);
                    mChannel.setDescription(String.valueOf(name));
                    // Sound is cleared on the channel so the notification itself stays silent and
                    // the alarm comes from the media player.
                    mChannel.setSound(null, null);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
                Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? new Notification.Builder(YourService.this, String.valueOf(name)) : new Notification.Builder(YourService.this))
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("CHARGING! ALARM ON")
                        .setSmallIcon(R.mipmap.icon)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .build();
                // Replaces the foreground notification under id 1 on every charging broadcast so
                // its text shows the current mode.
                YourService.this.startForeground(1, notification);

                // The check is equality, so only the first broadcast reporting exactly the limit
                // starts the alarm; a level that jumps past it does not.
                if (percentage == Upper && !alarmSounded) {


                    // Starting the player with looping set keeps it repeating until the activity's
                    // stop icon pauses it.
                    App.mediaPlayer.start();
                    App.mediaPlayer.setLooping(true);
                }
                // Example with Upper 90: a broadcast at 90 starts the player and sets the flag,
                // another at 90 does nothing, and one at 91 clears the flag, so a later return to
                // 90 starts it again.
                alarmSounded = percentage == Upper;
            }
            if (deviceStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                Lower = settings.getInt("LOWER_LIMIT", 20);

                // Tapping the discharging notification opens MainActivity. The charging
                // notification has no content intent.
                Intent notificationIntent = new Intent(YourService.this, MainActivity.class);
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                CharSequence name = getString(R.string.app_name);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel(String.valueOf(name), name, NotificationManager.IMPORTANCE_DEFAULT);
                    mChannel.setDescription(String.valueOf(name));
                    mChannel.setSound(null, null);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
                Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? new Notification.Builder(YourService.this, String.valueOf(name)) : new Notification.Builder(YourService.this))
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("DISCHARGING! ALARM ON")
                        .setContentIntent(PendingIntent.getActivity(YourService.this, 0, notificationIntent, 0))
                        .setSmallIcon(R.mipmap.icon)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .build();
                YourService.this.startForeground(1, notification);

                if (percentage == Lower && !alarmSounded) {


                    App.mediaPlayer.start();
                    App.mediaPlayer.setLooping(true);
                }
                // The flag is shared with the charging branch, so the next broadcast sets or
                // clears it from whichever limit matches that broadcast's status. Broadcasts with
                // any other status leave it unchanged.
                alarmSounded = percentage == Lower;

            }
            if (deviceStatus == BatteryManager.BATTERY_STATUS_FULL) {

            }
            if (deviceStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {

            }
            if (deviceStatus == BatteryManager.BATTERY_STATUS_UNKNOWN) {

            }

        }
    };
}
