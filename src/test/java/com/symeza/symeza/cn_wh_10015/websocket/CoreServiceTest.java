/*
 * Exercises CoreService under Robolectric, mostly without a server. Tests call its socket
 * callbacks (on, onError, onConnect, onDisconnect) directly and swap CoreService.socketStatic for
 * a recording SocketIO. They read the results from shadows: broadcasts with the package prefix
 * stripped, notifications by id, the vibrator pattern, wake locks, started activities and every
 * MediaPlayer created. setUp clears the statics and throttle timestamps that outlive a test, and
 * points the socket URL at a listener that never answers, so the service's own connect stays
 * pending. startThenLogIn creates the service before any user exists, so nothing connects, and
 * only then sets the user the handlers read.
 */
package com.symeza.symeza.cn_wh_10015.websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import appserver.AppServer;

import com.symeza.symeza.cn_wh_10015.R;
import com.symeza.symeza.cn_wh_10015.SymeZa;
import com.symeza.symeza.cn_wh_10015.SymeZaUtil;
import com.symeza.symeza.cn_wh_10015.base.EmptyService;
import com.symeza.symeza.cn_wh_10015.main.Content;
import com.symeza.symeza.cn_wh_10015.main.realtime.rider.RealTimeRiderRateForDriverActivity;
import com.symeza.symeza.cn_wh_10015.main.realtime.rider.RealTimeRiderWaittingDriverMapActivity;
import com.symeza.symeza.cn_wh_10015.main.taxi.realtime.RealTimeTaxiNewDispatchActivity;
import com.symeza.symeza.cn_wh_10015.model.UserModel;
import com.symeza.symeza.cn_wh_10015.util.StaticUtil;

import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
	private static final String PACKAGE = "com.symeza.symeza.cn_wh_10015";
	/**
	 * newDispatchOpensScreenWithItsExtras expects this to become credit 5 from avgRiderStar 2.5,
	 * callsuccess 85 from callTaxiRate 0.856 (85.6 is cut down, not rounded), and commission "0"
	 * from the empty string.
	 */
	private static final String DISPATCH = "{\"type\":\"NEW_DELIVERY_TASK\",\"tip\":\"2\","
			+ "\"amount\":\"30\",\"deliveryTaskID\":\"77\",\"requirementID\":\"5\","
			+ "\"fromAddress\":\"A\",\"toAddress\":\"B\",\"currency\":\"USD\",\"latitude\":\"1.5\","
			+ "\"longitude\":\"2.5\",\"commission\":\"\",\"avgRiderStar\":2.5,\"callTaxiRate\":0.856}";
	private Application app;
	/**
	 * Filled by the create listener with every MediaPlayer the service makes, so played() can
	 * search them all.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	/**
	 * Filled by recorder sockets, in call order.
	 */
	private final List<String> emitted = new ArrayList<String>();
	/** Accepts connections and never answers them, so a connect attempt stays pending. */
	private ServerSocket silentServer;
	private ServiceController<CoreService> controller;
	private CoreService service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// ShadowMediaPlayer throws on setDataSource when it has no media info for the source, so
		// this supplies default info for any source.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// These static throttle timestamps survive between tests in one JVM. Zero makes the next
		// sound and the next 30 s refresh broadcast due at once.
		setLong(null, "last_sound_play_time", 0);
		setLong(null, "last_get_arround_person_time", 0);
		// These static flags also outlive each test, so they are put back to the state before any
		// login.
		CoreService.isLogining = false;
		CoreService.isLogined = false;
		CoreService.socketStatic = null;
		Content.CONTENT_STATUS = CoreService.STATUS_ON_PROGRESS;
		// Port 0 takes any free port, so repeated or parallel runs don't collide.
		silentServer = new ServerSocket(0);
		SymeZaUtil.setSocketUrls("http://localhost:" + silentServer.getLocalPort());
		// With no user, a service created now does not connect, as
		// firstScreenStartsServiceThatConnectsOnlyWithKey checks.
		SymeZaUtil.userModel = null;
	}

	@After
	public void tearDown() throws Exception {
		// Null when a test destroyed the service itself and cleared the field; this keeps the
		// service from being destroyed twice.
		if (controller != null) {
			controller.destroy();
		}
		silentServer.close();
	}

	/** Creates the service as Android does, for the user now logged in, if any. */
	private void start() {
		// Runs onCreate only; no startCommand follows.
		controller = Robolectric.buildService(CoreService.class).create();
		service = controller.get();
	}

	/** Starts the service, then logs the user in: nothing connects. */
	private void startThenLogIn(int userType) {
		start();
		SymeZaUtil.userModel = new UserModel("key", userType);
	}

	private void push(String... entries) {
		// Sends one string holding a JSON array with a null ack. Two entries give "[{...},
		// {...}]", which stays valid JSON because each entry is an object.
		service.on("PUSH", null, Arrays.toString(entries));
	}

	private static String entry(String type, String msg) {
		// msg is inserted unescaped, so it must not contain quotes or backslashes.
		return "{\"type\":\"" + type + "\",\"msg\":\"" + msg + "\"}";
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// For example, PACKAGE + ".socket_logout" becomes "socket_logout". The list keeps the
			// order of sending.
			actions.add(i.getAction().replace(PACKAGE + ".", ""));
		}
		return actions;
	}

	private Notification notification(int id) {
		NotificationManager nm = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when nothing was posted under that id, which makes title and tap throw
		// NullPointerException.
		return shadowOf(nm).getNotification(id);
	}

	private String title(int id) {
		return notification(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private String tap(int id) {
		// The component of the intent the PendingIntent wraps, that is, the activity or service a
		// tap would start.
		return shadowOf(notification(id).contentIntent).getSavedIntent().getComponent()
				.getClassName();
	}

	private boolean played(int sound) {
		// Counts only players whose source is the raw resource URI of that id and that are in
		// STARTED; a player only created or prepared does not count.
		DataSource source = DataSource.toDataSource("android.resource://" + PACKAGE + "/" + sound);
		for (ShadowMediaPlayer player : players) {
			if (source.equals(player.getDataSource())
					&& player.getState() == ShadowMediaPlayer.State.STARTED) {
				return true;
			}
		}
		return false;
	}

	/** A socket whose sending the test sees. */
	private SocketIO recorder(final boolean connected) throws Exception {
		// isConnected returns the fixed value, emit records "event firstArg" (a JSONObject as its
		// text), and disconnect records the word.
		return new SocketIO("http://localhost:1") {
			@Override
			public boolean isConnected() {
				return connected;
			}

			@Override
			public void emit(String event, Object... args) {
				// Needs at least one argument, or args[0] throws ArrayIndexOutOfBoundsException.
				emitted.add(event + " " + args[0]);
			}

			@Override
			public void disconnect() {
				emitted.add("disconnect");
			}
		};
	}

	private static void setLong(Object target, String field, long value) throws Exception {
		// Finds only fields declared on CoreService itself; pass null as target for static ones
		// such as last_sound_play_time.
		Field f = CoreService.class.getDeclaredField(field);
		f.setAccessible(true);
		f.setLong(target, value);
	}

	private static int freePort() throws Exception {
		// Binding port 0 learns a free number. Closing leaves it unbound, free for a server to
		// take, or refusing connections if none does.
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	private static void waitFor(String what, Callable<Boolean> done) throws Exception {
		// Polls up to 150 times with 100 ms sleeps, about 15 s, then checks once more so a failure
		// reports what.
		for (int i = 0; i < 150 && !done.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(what, done.call());
	}

	@Test
	public void firstScreenStartsServiceThatConnectsOnlyWithKey() {
		// setup runs create, start and resume, so SymeZa's onCreate has already requested the
		// service.
		Robolectric.buildActivity(SymeZa.class).setup();
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(CoreService.class.getName(), intent.getComponent().getClassName());

		controller = Robolectric.buildService(CoreService.class, intent).create();
		// No user is set, so creation leaves socketStatic null but still registers the reconnect
		// receiver and builds the notification.
		assertNull(CoreService.socketStatic);
		assertTrue(shadowOf(app).hasReceiverForIntent(
				new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST)));
		assertEquals(R.drawable.icon_notification, controller.get().notification.icon);
		controller.destroy();

		// The same intent, now with a user, makes creation open a socket and mark login as in
		// progress.
		SymeZaUtil.userModel = new UserModel("key", 1);
		controller = Robolectric.buildService(CoreService.class, intent).create();
		assertNotNull(CoreService.socketStatic);
		assertTrue(CoreService.isLogining);
	}

	@Test
	public void logsInOverSocketAfterFailingOverFromDeadUrl() throws Exception {
		// The first URL points at a closed port, so the connection is refused and the service must
		// move to the live URL to log in.
		int port = freePort();
		AppServer server = new AppServer(port, Collections.singleton("key"));
		server.start();
		try {
			String live = "http://localhost:" + port;
			SymeZaUtil.setSocketUrls("http://localhost:" + freePort(), live);
			SymeZaUtil.userModel = new UserModel("key", 2);
			start();
			// Set once AppServer answers login for the accepted key with global.success.
			waitFor("logged in", () -> CoreService.isLogined);
			assertEquals(live, SymeZaUtil.socketUrl);
		} finally {
			server.stop();
		}
	}

	@Test
	public void loginReplyBranches() throws Exception {
		startThenLogIn(1);
		CoreService.socketStatic = recorder(true);
		// The error reply is answered by emitting login again; the recorder holds its exact
		// payload.
		service.on("loginCallBack", null, "error: global.socket.exception");
		assertEquals(Arrays.asList("login {\"key\":\"key\",\"signType\":\"1\"}"), emitted);
		// msg "0" without the success message also counts as failure: a second login is sent and
		// the state stays in progress.
		service.on("loginCallBack", null, "{\"msg\":\"0\"}");
		assertEquals(2, emitted.size());
		assertTrue(CoreService.isLogining);
		assertFalse(CoreService.isLogined);

		// A message of global.success switches from isLogining to isLogined.
		service.on("loginCallBack", null, "{\"message\":\"global.success\",\"msg\":\"0\"}");
		assertTrue(CoreService.isLogined);
		assertFalse(CoreService.isLogining);

		// Kept because the handler then nulls SymeZaUtil.userModel; the old object still shows its
		// key emptied to "".
		UserModel user = SymeZaUtil.userModel;
		service.on("loginCallBack", null, "{\"message\":\"mobileapp.user.unlogon\"}");
		assertEquals("", user.getKey());
		assertNull(SymeZaUtil.userModel);
		assertEquals(Arrays.asList("socket_logout"), broadcasts());
	}

	@Test
	public void urlKeptAfterSevenSecondsOrOnceConnected() throws Exception {
		// A second URL exists, so keeping the first proves no switch was chosen, not merely that
		// none was available.
		String first = SymeZaUtil.socketUrl;
		SymeZaUtil.setSocketUrls(first, "http://localhost:1");
		SymeZaUtil.userModel = new UserModel("key", 1);
		start();
		// From here the test plays the socket's part.
		CoreService.socketStatic.disconnect();
		// Eight seconds since connecting is past the seven-second window in the test's name, so an
		// error keeps the URL.
		setLong(service, "mConnectTime", System.currentTimeMillis() - 8000);
		service.onError(new SocketIOException("refused"));
		assertEquals(first, SymeZaUtil.socketUrl);

		// A fresh connect: after onConnect, the later onDisconnect also keeps the URL.
		service.connectSocket();
		CoreService.socketStatic.disconnect();
		service.onConnect();
		service.onDisconnect();
		assertEquals(first, SymeZaUtil.socketUrl);
	}

	@Test
	public void reconnectBroadcastConnects() {
		startThenLogIn(1);
		assertNull(CoreService.socketStatic);
		// Sent with the socketevent permission; delivery happens when the main looper is idled
		// below.
		app.sendBroadcast(new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST),
				PACKAGE + ".socketevent");
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(CoreService.socketStatic);
	}

	@Test
	public void sendsOnlyWhileConnected() throws Exception {
		startThenLogIn(1);
		// getService exposes the service to bound callers. Both sending paths check isConnected,
		// so only the first message is recorded.
		CoreService bound = ((CoreService.CoreServiceBinder) service.onBind(new Intent()))
				.getService();
		CoreService.socketStatic = recorder(true);
		bound.sendMessage("UUL", new JSONObject("{\"a\":1}"));
		CoreService.socketStatic = recorder(false);
		CoreService.sendMessageStatic("UUL", new JSONObject("{\"a\":2}"));
		assertEquals(Arrays.asList("UUL {\"a\":1}"), emitted);
	}

	@Test
	public void locationReplyOneMakesCurrentPositionOld() {
		startThenLogIn(2);
		SymeZaUtil.userModel.setMyLatitude(30.5);
		SymeZaUtil.userModel.setMyLongitude(114.3);
		// Zeroed so the assertion below passes only if the reply set it.
		StaticUtil.lastTimeForUpdateLocationError = 0;
		// msg "1" moves 30.5 and 114.3 into the old coordinates.
		service.on("UUL_CB", null, "{\"msg\":\"1\",\"key\":null}");
		assertEquals(30.5, SymeZaUtil.userModel.getMyOldLatitude(), 0);
		assertEquals(114.3, SymeZaUtil.userModel.getMyOldLongitude(), 0);
		assertTrue(StaticUtil.lastTimeForUpdateLocationError > 0);
	}

	@Test
	public void locationReplyInvalidKeyLogsOutOtherRepliesChangeNothing() {
		startThenLogIn(2);
		SymeZaUtil.userModel.setMyLatitude(30.5);
		service.on("UUL_CB", null, "{\"msg\":\"0\"}");
		// Neither msg "0" nor an empty object changes the old latitude or sends a broadcast.
		service.on("UUL_CB", null, "{}");
		assertEquals(0, SymeZaUtil.userModel.getMyOldLatitude(), 0);
		assertEquals(Collections.emptyList(), broadcasts());

		service.on("UUL_CB", null, "{\"message\":\"global.key.invalid\"}");
		// Unlike unlogon, the user object stays in place with only its key emptied.
		assertEquals("", SymeZaUtil.userModel.getKey());
		assertEquals(Arrays.asList("socket_logout"), broadcasts());
	}

	@Test
	public void batchVibratesAndIsHandledLastToFirst() {
		startThenLogIn(1);
		// Both entries share notification id 110. "first" remaining as its title shows the second
		// entry was handled first and then replaced.
		push(entry("SYSTEM_NOTIFY", "first"), entry("SYSTEM_NOTIFY", "second"));
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// One vibration for the whole batch. Android patterns alternate off and on, so this is
		// waits of 100, 200 and 300 ms, each followed by a 1000 ms buzz.
		assertArrayEquals(new long[] { 100, 1000, 200, 1000, 300, 1000 },
				shadowOf(vibrator).getPattern());
		assertEquals("first", title(110));
		assertEquals(EmptyService.class.getName(), tap(110));
	}

	@Test
	public void nearbyTaxiSoundsAndNotifies() {
		startThenLogIn(1);
		push(entry("NEW_REAL_TIME_TAXI", "A taxi is near"));
		assertEquals("A taxi is near", title(106));
		assertEquals(SymeZa.class.getName(), tap(106));
		assertTrue(played(R.raw.real_time_new_taxi));
	}

	@Test
	public void tapTargetFollowsContentScreen() {
		startThenLogIn(1);
		// setup leaves Content resumed, so its status is STATUS_FRONT.
		ActivityController<Content> content = Robolectric.buildActivity(Content.class).setup();
		push(entry("NEW_REAL_TIME_RIDER", "rider"));
		// In front, a tap opens nothing (EmptyService) and the push broadcasts newrealtimerider.
		assertEquals(EmptyService.class.getName(), tap(104));
		assertEquals(Arrays.asList("newrealtimerider"), broadcasts());
		content.pause();
		push(entry("NEW_REAL_TIME_DRIVER", "driver"));
		// Once paused, a tap reopens Content.
		assertEquals(Content.class.getName(), tap(105));
		content.stop().destroy();
		push(entry("NEW_RIDE_CALL", "call"));
		// Once destroyed, a tap opens the first screen.
		assertEquals(SymeZa.class.getName(), tap(103));
	}

	@Test
	public void refreshBroadcastOncePer30sButEveryRideCall() throws Exception {
		startThenLogIn(1);
		// Set directly, with no activity, so that refresh broadcasts become possible.
		Content.CONTENT_STATUS = CoreService.STATUS_FRONT;
		push(entry("NEW_REAL_TIME_TAXI", "taxi"));
		// Within 30 s of the taxi broadcast, the driver push broadcasts nothing, while ride calls
		// broadcast every time.
		push(entry("NEW_REAL_TIME_DRIVER", "driver"));
		push(entry("NEW_RIDE_CALL", "call"), entry("NEW_RIDE_CALL", "call"));
		assertEquals(Arrays.asList("newrealtimetaxi", "newridecall", "newridecall"),
				broadcasts());
		// Moving the last refresh 31 s into the past makes the next one due.
		setLong(null, "last_get_arround_person_time", System.currentTimeMillis() - 31000);
		push(entry("NEW_REAL_TIME_RIDER", "rider"));
		assertEquals("newrealtimerider", broadcasts().get(3));
	}

	@Test
	public void reservationsSoundNotifyAndBroadcast() {
		startThenLogIn(1);
		// Posts id 107 that opens nothing and broadcasts drivergradorder. NEW_RESERVE then posts
		// id 100, plays its sound and broadcasts ridercreateorder.
		push(entry("RESERVE_TASK_CREATED", "order taken"));
		assertEquals("order taken", title(107));
		assertEquals(EmptyService.class.getName(), tap(107));
		push(entry("NEW_RESERVE", "new order"));
		assertEquals("new order", title(100));
		assertTrue(played(R.raw.driver_grab_order));
		assertEquals(Arrays.asList("drivergradorder", "ridercreateorder"), broadcasts());
	}

	@Test
	public void driverAndRiderGetTheirOwnCancelAndCall() throws Exception {
		// For a driver (type 2), cancel and call use the rider sounds. For a rider they use the
		// driver sounds and also post notification 101.
		startThenLogIn(2);
		push(entry("RESERVE_TASK_CANCELED", "canceled"));
		// Zeroing the last sound time between pushes keeps the sound gap from muting the next
		// push.
		setLong(null, "last_sound_play_time", 0);
		push(entry("NEW_RIDE_CALL", "call"));
		assertTrue(played(R.raw.rider_cancel_order));
		assertTrue(played(R.raw.real_tim_rider_call));

		// Swapping the user needs no restart, because the handlers read SymeZaUtil.userModel on
		// each push.
		SymeZaUtil.userModel = new UserModel("key", 1);
		setLong(null, "last_sound_play_time", 0);
		push(entry("RESERVE_TASK_CANCELED", "canceled"));
		assertEquals("canceled", title(101));
		setLong(null, "last_sound_play_time", 0);
		push(entry("NEW_RIDE_CALL", "call"));
		assertTrue(played(R.raw.driver_cancel_order));
		assertTrue(played(R.raw.real_tim_driver_call));
		// A driver's cancel broadcasts ridercancelorder and a rider's broadcasts
		// drivercancelorder. The ride calls broadcast nothing here, since Content is not in front.
		assertEquals(Arrays.asList("ridercancelorder", "drivercancelorder"), broadcasts());
	}

	@Test
	public void taskLifecycleKeepsUsersTaskState() {
		startThenLogIn(1);
		UserModel user = SymeZaUtil.userModel;
		// TASK_STARTED sets status "1" and makes id 108 open the waiting map.
		push(entry("TASK_STARTED", "on the way"));
		assertEquals("1", user.getV2TaskStatus());
		assertEquals(RealTimeRiderWaittingDriverMapActivity.class.getName(), tap(108));
		// associateID becomes the task id, with type "1" and status "5"; id 108 now opens the
		// rating screen.
		push("{\"type\":\"TASK_FINISHED\",\"msg\":\"arrived\",\"associateID\":\"42\"}");
		assertEquals(Arrays.asList("42", "1", "5"),
				Arrays.asList(user.getV2TaskID(), user.getV2TaskType(), user.getV2TaskStatus()));
		assertEquals(RealTimeRiderRateForDriverActivity.class.getName(), tap(108));
		// TASK_CANCELED clears the id and status, reuses id 108 and plays the v2 cancel sound.
		push(entry("TASK_CANCELED", "canceled"));
		assertNull(user.getV2TaskID());
		assertNull(user.getV2TaskStatus());
		assertEquals("canceled", title(108));
		assertTrue(played(R.raw.v2_real_time_cancel));
		assertEquals(Arrays.asList("v2_task_start", "v2_task_finished", "v2_task_canceled"),
				broadcasts());
	}

	@Test
	public void newEventResumesAndRobbedTaskNeedsItsId() {
		startThenLogIn(1);
		// NEW_EVENT sets status "0" and posts id 109, broadcasting v2_task_resume before
		// new_event.
		push(entry("NEW_EVENT", "news"));
		assertEquals("0", SymeZaUtil.userModel.getV2TaskStatus());
		assertEquals("news", title(109));
		// Without associateID this push broadcasts nothing. The next push, with "9", passes it on
		// as requirementID.
		push(entry("DELIVERY_TASK_ROBBED", "taken"));
		push("{\"type\":\"DELIVERY_TASK_ROBBED\",\"msg\":\"taken\",\"associateID\":\"9\"}");
		assertEquals(Arrays.asList("v2_task_resume", "new_event", "newdispatchgrabedbyother"),
				broadcasts());
		assertEquals("9", shadowOf(app).getBroadcastIntents().get(2)
				.getStringExtra("requirementID"));
	}

	@Test
	public void newDispatchOpensScreenWithItsExtras() throws Exception {
		startThenLogIn(2);
		// The user is a driver; values in DISPATCH map to the extras checked below.
		push(DISPATCH);
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(RealTimeTaxiNewDispatchActivity.class.getName(),
				screen.getComponent().getClassName());
		assertEquals(5, screen.getIntExtra("credit", -1));
		assertEquals(85, screen.getIntExtra("callsuccess", -1));
		assertEquals("0", screen.getStringExtra("commission"));
		assertEquals("B", screen.getStringExtra("gotoaddress"));
		assertEquals("77", screen.getStringExtra("deliveryTaskID"));
		assertTrue(played(R.raw.v2_new_dispatch_sound));
		// A second dispatch while the first one's sound plays and its screen is lit; the player
		// now acts as Android's, where a stopped player starts only after a new prepare.
		players.get(0).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// The first dispatch's wake lock, so it can be checked alongside the one the second
		// dispatch takes.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		push(DISPATCH);
		PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
		assertTrue(played(R.raw.v2_new_dispatch_sound));
		// Neither dispatch may leave its wake lock held; waitFor allows about 15 s.
		waitFor("screen locks released", () -> !first.isHeld() && !second.isHeld());
	}

	@Test
	public void dispatchWithMissingFieldOpensNothingSilentRingerStillOpens() {
		startThenLogIn(2);
		// With toAddress missing, no screen starts.
		push(DISPATCH.replace("\"toAddress\":\"B\",", ""));
		assertNull(shadowOf(app).getNextStartedActivity());
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// A silent ringer still lets the screen open but plays nothing. played scans every player,
		// so the first push played nothing either.
		push(DISPATCH);
		assertNotNull(shadowOf(app).getNextStartedActivity());
		assertFalse(played(R.raw.v2_new_dispatch_sound));
	}

	@Test
	public void soundNeedsVoiceSettingNormalRingerAndGap() {
		startThenLogIn(1);
		app.getSharedPreferences("systemsettingvoicefile", Context.MODE_PRIVATE).edit()
				.putString("systemsettingvoicekey", "voice").commit();
		// With the value "voice", this push plays no new_reserve sound.
		push(entry("NEW_RESERVE", "order"));
		app.getSharedPreferences("systemsettingvoicefile", Context.MODE_PRIVATE).edit()
				.putString("systemsettingvoicekey", "novoice").commit();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// "novoice" with a silent ringer still plays nothing.
		push(entry("RESERVE_TASK_CREATED", "taken"));
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		push(entry("NEW_REAL_TIME_DRIVER", "driver"));
		// With "novoice" and a normal ringer, the driver sound plays. This rider push comes right
		// after, falls inside the gap since that sound, and stays silent.
		push(entry("NEW_REAL_TIME_RIDER", "rider"));
		assertFalse(played(R.raw.new_reserve));
		assertFalse(played(R.raw.driver_grab_order));
		assertTrue(played(R.raw.real_time_new_driver));
		assertFalse(played(R.raw.real_time_new_rider));
	}

	@Test
	public void destroyUnregistersDisconnectsAndReleases() throws Exception {
		// The user is set before creation; the wake lock is held from creation on.
		SymeZaUtil.userModel = new UserModel("key", 1);
		start();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// The real socket is shut before the swap, so the recorder sees only the disconnect from
		// onDestroy.
		CoreService.socketStatic.disconnect();
		CoreService.socketStatic = recorder(true);
		controller.destroy();
		// Cleared so tearDown does not destroy the service again.
		controller = null;
		assertFalse(lock.isHeld());
		assertEquals(Arrays.asList("disconnect"), emitted);
		assertFalse(CoreService.CoreServiceIsAlive);
		assertFalse(shadowOf(app).hasReceiverForIntent(
				new Intent(CoreService.RE_CONNECT_SOCKET_BROADCAST)));
	}
}
