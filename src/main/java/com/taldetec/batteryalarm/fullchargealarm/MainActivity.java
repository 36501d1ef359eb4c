/*
 * Shows live battery details and lets the user set the alarm limits. onCreate loads the banner and
 * interstitial ads, binds the views and registers a receiver for ACTION_BATTERY_CHANGED. Each
 * broadcast updates the percentage, health, temperature, plug type, voltage and status text. The
 * settings icon opens the limits dialog, either at once or after the interstitial closes, and the
 * dialog saves the limits to the preferences file the background service reads. The stop icon
 * pauses the shared alarm player that the service starts.
 */
package com.taldetec.batteryalarm.fullchargealarm;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends Activity {
    TextView percentage, health, temperature, charging_type, technology, voltage, status;
    IntentFilter intentfilter;
    Button button;
    String currentBatteryStatus = "Battery Info";
    int deviceStatus, batteryLevel;
    EditText upperLimit;
    EditText lowerLimit;
    ImageView StopAlaram, setting;
    Button DoneLevels;
    /**
     * These defaults match the ones the service falls back on. The dialog overwrites them, but the
     * service reads the saved preferences, not these fields.
     */
    static int LowerLimit = 20;
    static int UpperLimit = 100;
    private InterstitialAd mInterstitialAd;
    /**
     * Set at the end of onCreate and used by showAlertbox when Done is pressed, so it must exist
     * before the dialog is opened.
     */
    SharedPreferences.Editor editor;
    ImageView privacy_Policy ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < 40) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        MobileAds.initialize(this, getResources().getString(R.string.App_Id));





        setContentView(R.layout.new_designe);
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequests = new AdRequest.Builder().build();
        mAdView.loadAd(adRequests);

        percentage = findViewById(R.id.percentage);
        health = findViewById(R.id.health);
        temperature = findViewById(R.id.temperature);
        technology = findViewById(R.id.technology);
        charging_type = findViewById(R.id.charging_type);
        voltage = findViewById(R.id.voltage);
        status = findViewById(R.id.status);
        StopAlaram = findViewById(R.id.StopAlaram);
        setting = findViewById(R.id.setting);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.Interstial_Id));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        // Closing the ad opens the limits dialog, so the settings icon always leads to the dialog,
        // whether or not an ad was shown.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

                showAlertbox();
            }
        });




        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering for it delivers the current
        // state at once and the views fill without waiting for a change.
        intentfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(broadcastreceiver, intentfilter);


        StopAlaram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This only pauses the player and leaves looping set. It is the service's
                // alarmSounded flag that stops the next broadcast at the same level from starting
                // it again.
                if (App.mediaPlayer.isPlaying()) {
                    App.mediaPlayer.pause();
                }
            }
        });


        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    showAlertbox();
                }

            }
        });

        privacy_Policy = findViewById(R.id.privacy_Policy);
        privacy_Policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://privacy-policy.example/home"));
                startActivity(intent);
            }
        });


        // Uses the same file name and mode as the service, so the limits saved here are the ones
        // it reads.
        SharedPreferences pref = getSharedPreferences("YOUR_PREF_NAME", MODE_PRIVATE);
         editor = pref.edit();


    }


    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. The receiver writes to this activity's views,
        // so it must stop once the activity is destroyed.
        unregisterReceiver(broadcastreceiver);
        super.onDestroy();
    }

    /**
     * Builds and shows a new full-width limits dialog, with no title, each time it is called, and
     * saves the entered limits when Done is pressed.
     */
    public void showAlertbox() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.exit_dilog);
        // Touches outside the dialog do not close it. Done is the button wired to dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);

        // These fields are reassigned to the new dialog's views on every call, so the Done
        // listener reads the dialog that is currently shown.
        DoneLevels = dialog.findViewById(R.id.DoneLevels);
        upperLimit = dialog.findViewById(R.id.upperLimit);
        lowerLimit = dialog.findViewById(R.id.lowerLimit);

        DoneLevels.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // An empty box restores the default, 100 for the upper limit and 20 for the lower.
                // Otherwise Integer.parseInt reads the text, and text that is not a whole number
                // throws NumberFormatException before the dialog is dismissed or anything is
                // saved.
                if (upperLimit.getText().toString().isEmpty()) {
                    UpperLimit = 100;
                } else {
                    UpperLimit = Integer.parseInt(upperLimit.getText().toString());
                }

                if (lowerLimit.getText().toString().isEmpty()) {
                    LowerLimit = 20;
                } else {
                    LowerLimit = Integer.parseInt(lowerLimit.getText().toString());
                }
                dialog.dismiss();
                // The keys UPPER_LIMIT and LOWER_LIMIT are what the service rereads on each
                // charging or discharging broadcast. commit writes them synchronously.
                editor.putInt("UPPER_LIMIT", UpperLimit); // Saving integer
                editor.putInt("LOWER_LIMIT", LowerLimit); // Saving integer
                editor.commit();
                Toast.makeText(MainActivity.this, "Limits Set Sucessfully",
                        Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show();
    }


    /**
     * Refreshes the text views from each battery broadcast. It is registered without a handler, so
     * it runs on the main thread and can set views directly.
     */
    private BroadcastReceiver broadcastreceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            deviceStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // The percentage is level divided by scale, times 100, truncated: level 50 with scale
            // 100 gives 0.5 and then 50.
            float batteryPct = level / (float) scale;
            int percentage = (int) (batteryPct * 100);
            // Each of the five known statuses shows the same text. Any other status value, such as
            // the -1 default when the extra is missing, leaves the previous text in place.
            if (deviceStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                MainActivity.this.percentage.setText(percentage + " %");
            }
            if (deviceStatus == BatteryManager.BATTERY_STATUS_DISCHARGING) {
                MainActivity.this.percentage.setText(percentage + " %");

            }
            if (deviceStatus == BatteryManager.BATTERY_STATUS_FULL) {
                MainActivity.this.percentage.setText(percentage + " %");
            }
            if (deviceStatus == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
                MainActivity.this.percentage.setText(percentage + " %");

            }
            if (deviceStatus == BatteryManager.BATTERY_STATUS_UNKNOWN) {
                MainActivity.this.percentage.setText(percentage + " %");

            }
            // These string keys are the values of the matching BatteryManager EXTRA_ constants, so
            // the same data is read again.
            boolean present = intent.getBooleanExtra("present", false);
            String technology = intent.getStringExtra("technology");
            int plugged = intent.getIntExtra("plugged", -1);
            int scale1 = intent.getIntExtra("scale", -1);
            int health = intent.getIntExtra("health", 0);
            int status = intent.getIntExtra("status", 0);
            int rawlevel = intent.getIntExtra("level", -1);
            int voltage = intent.getIntExtra("voltage", 0);
            int temperature = intent.getIntExtra("temperature", 0);
            int level1 = 0;

            // When no battery is present, the detail views keep whatever they showed before.
            if (present) {
                // display battery status
                if (rawlevel >= 0 && scale1 > 0) {
                    level1 = (rawlevel * 100) / scale1;
                }
                // temperature extra is in tenths of a degree Celsius
                float temp = temperature / 10f;
                // For example, an extra of 315 gives 31.5 °C, and 31.5 × 1.8 + 32 = 88.7 °F.
                double tempF = (temp * 1.8) + 32;
                final float batteryTemp = (float) tempF;

                // The upper-cased health label matches the upper-case plug and status text, for
                // example OVER HEAT.
                MainActivity.this.health.setText(getHealthString(health).toUpperCase());
                MainActivity.this.temperature.setText(temp + "°C" + " / " + batteryTemp + "°F");
                MainActivity.this.technology.setText(technology);
                MainActivity.this.charging_type.setText(getPlugTypeString(plugged));
                MainActivity.this.voltage.setText(String.valueOf(voltage) + " mV");
                MainActivity.this.status.setText(getStatusString(status));
            }
        }
    };




    /**
     * Maps a BatteryManager health code to a label. Codes without a case, such as
     * BATTERY_HEALTH_UNKNOWN or the 0 the receiver uses when the extra is missing, give Unknown.
     */
    private String getHealthString(int health) {
        String healthString = "Unknown";
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_DEAD:
                healthString = "Dead";
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                healthString = "Good";
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                healthString = "Over Heat";
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                healthString = "Over Voltage";
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                healthString = "Failure";
                break;
            default:
                break;
        }
        return healthString;
    }

    /**
     * Only AC and USB have labels. Any other value, including 0 when unplugged and the receiver's
     * -1 default, gives NO PLUGGED.
     */
    private String getPlugTypeString(int plugged) {
        String plugType = "NO PLUGGED";
        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                plugType = "AC";
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                plugType = "CHARGING USB";
                break;
            default:
                break;
        }
        return plugType;
    }

    /**
     * BATTERY_STATUS_UNKNOWN, and any value without a case, falls through to the UNKNOWN default.
     */
    private String getStatusString(int status) {
        String statusString = "UNKNOWN";
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                statusString = "CHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                statusString = "DISCHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                statusString = "FULL";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                statusString = "NOT CHARGING";
                break;
            default:
                break;
        }
        return statusString;
    }

}
