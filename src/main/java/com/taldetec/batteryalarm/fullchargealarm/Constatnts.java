/*
 * Declares an activity subclass that adds nothing to AppCompatActivity.
 */
package com.taldetec.batteryalarm.fullchargealarm;

import android.support.v7.app.AppCompatActivity;

public class Constatnts extends AppCompatActivity {
}
