/*
 * Maps lifecycle callbacks to status codes, which each subclass stores in a static field of its
 * own through setStatus, always after calling super.
 */
package com.symeza.symeza.cn_wh_10015.base;

import android.app.Activity;

import com.symeza.symeza.cn_wh_10015.websocket.CoreService;

/**
 * A screen whose CONTENT_STATUS CoreService reads: STATUS_ON_PROGRESS before it is created and
 * after it is destroyed, STATUS_FRONT while it is resumed, STATUS_BACKGROUND once it is paused.
 */
public abstract class StatusActivity extends Activity {
	protected abstract void setStatus(int status);

	@Override
	protected void onResume() {
		super.onResume();
		setStatus(CoreService.STATUS_FRONT);
	}

	@Override
	protected void onPause() {
		super.onPause();
		setStatus(CoreService.STATUS_BACKGROUND);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Overwrites the STATUS_BACKGROUND that onPause left, so a finished screen no longer reads
		// as merely hidden.
		setStatus(CoreService.STATUS_ON_PROGRESS);
	}
}
