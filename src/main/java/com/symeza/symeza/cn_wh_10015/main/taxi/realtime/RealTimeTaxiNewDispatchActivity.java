/*
 * Activity with no behavior that CoreService starts for a driver's dispatch, with extras.
 */
package com.symeza.symeza.cn_wh_10015.main.taxi.realtime;

import android.app.Activity;

public class RealTimeTaxiNewDispatchActivity extends Activity {
}
