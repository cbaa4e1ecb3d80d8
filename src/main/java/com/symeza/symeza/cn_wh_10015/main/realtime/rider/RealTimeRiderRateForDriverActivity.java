/*
 * Activity with no behavior; tests expect finished-task notifications to open it.
 */
package com.symeza.symeza.cn_wh_10015.main.realtime.rider;

import android.app.Activity;

public class RealTimeRiderRateForDriverActivity extends Activity {
}
