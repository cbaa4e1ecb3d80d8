/*
 * Service with no work; onBind returns null, so every bind request is refused.
 */
package com.symeza.symeza.cn_wh_10015.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that does nothing. Notifications that should open nothing point at it.
 */
public class EmptyService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
