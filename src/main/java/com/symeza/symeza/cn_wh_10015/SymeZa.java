/*
 * Entry screen with no layout of its own; creating it asks Android to start CoreService.
 */
package com.symeza.symeza.cn_wh_10015;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.symeza.symeza.cn_wh_10015.websocket.CoreService;

/**
 * The app's first screen. It starts the socket service.
 */
public class SymeZa extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs on every creation; if CoreService already runs, Android only delivers this intent
		// to its onStartCommand again.
		startService(new Intent(this, CoreService.class));
	}
}
