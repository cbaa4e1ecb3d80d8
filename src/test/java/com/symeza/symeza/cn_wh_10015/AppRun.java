/*
 * Wires the app together as a device would after login. It sets the user and URLs in SymeZaUtil
 * from system properties, builds the first screen, and passes the service intent that screen
 * requested to a real CoreService, which it creates and starts. A loop then idles the main looper
 * every 100 ms and prints what appeared since the last pass. The notification shadow prints each
 * notification at the moment it is posted.
 */
package com.symeza.symeza.cn_wh_10015;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.symeza.symeza.cn_wh_10015.model.UserModel;
import com.symeza.symeza.cn_wh_10015.websocket.CoreService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The start run, not a test: the app started under Robolectric as a phone starts it, with what
 * the app's login (not in this code) hands over given as -Dkey=, -DuserType= and -Durls=URL,URL.
 * It prints each notification, broadcast and started screen as it happens, for -Dseconds= or,
 * without it, until it is stopped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.PrintingNotificationManager.class)
public class AppRun {
	@Implements(NotificationManager.class)
	public static class PrintingNotificationManager extends ShadowNotificationManager {
		@Override
		@Implementation
		protected void notify(String tag, int id, Notification notification) {
			// Calls super first, so the notification is still recorded as the standard shadow
			// records it.
			super.notify(tag, id, notification);
			System.out.println("notification " + id + ": "
					+ notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
					+ notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | tap: "
					+ (notification.contentIntent == null ? null : shadowOf(
							notification.contentIntent).getSavedIntent().getComponent()
							.getClassName()));
		}
	}

	@Test
	public void run() throws Exception {
		// userType defaults to 1. Without -Dkey the key is null, and without -Durls the split
		// throws NullPointerException.
		SymeZaUtil.userModel = new UserModel(System.getProperty("key"),
				Integer.parseInt(System.getProperty("userType", "1")));
		SymeZaUtil.setSocketUrls(System.getProperty("urls").split(","));
		Application app = RuntimeEnvironment.getApplication();

		Robolectric.buildActivity(SymeZa.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		// Flags 0 and start id 1, as for a first start, using the very intent that SymeZa sent.
		ServiceController<CoreService> service = Robolectric.buildService(CoreService.class,
				started).create().startCommand(0, 1);

		long seconds = Long.getLong("seconds", 0);
		// With -Dseconds=30 the loop ends about 30 000 ms from now; 0 or an absent property loops
		// until the process is killed.
		long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		int printed = 0;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// printed persists across passes, so each broadcast is printed only once.
			for (; printed < broadcasts.size(); printed++) {
				Intent i = broadcasts.get(printed);
				System.out.println("broadcast " + i.getAction() + " " + i.getExtras());
			}
			// Each call removes the intent it returns, so this drains the queue until it gives
			// null.
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
				System.out.println("screen " + i.getComponent().getClassName() + " "
						+ i.getExtras());
			}
			Thread.sleep(100);
		}
		service.destroy();
	}
}
