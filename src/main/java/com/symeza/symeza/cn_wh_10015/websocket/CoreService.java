/*
 * Keeps a socket.io connection to the server open in a background Android service, logs in over it
 * with the stored user key, and turns server pushes into notifications, sounds, vibration,
 * broadcasts and activity launches. onCreate calls startService, which calls connectSocket; the
 * socket then reports back through the IOCallback methods here, onConnect sends the login package,
 * and the server's "loginCallBack" reply sets isLogined. Every other named event passes through
 * on() into serverPushMessageToMe, which hands each pushed JSON object to showNotification or
 * progressNewDispatchEvent, and from there to the per-event progress helpers. Connection state
 * lives in static fields (socketStatic, isLogining, isLogined), so other classes can read it and
 * call sendMessageStatic without binding. A failure within seven seconds of a connect attempt may
 * switch to another socket URL, and a permission-guarded broadcast can request a reconnect at any
 * time.
 */
package com.symeza.symeza.cn_wh_10015.websocket;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;

import com.symeza.symeza.cn_wh_10015.SymeZa;
import com.symeza.symeza.cn_wh_10015.SymeZaUtil;
import com.symeza.symeza.cn_wh_10015.R;
import com.symeza.symeza.cn_wh_10015.StringUtil;
import com.symeza.symeza.cn_wh_10015.base.EmptyService;
import com.symeza.symeza.cn_wh_10015.main.Content;
import com.symeza.symeza.cn_wh_10015.main.ordertaxi.AppointCallCarActivity;
import com.symeza.symeza.cn_wh_10015.main.ordertaxi.OrderTaxiForDriverOrderListActivity;
import com.symeza.symeza.cn_wh_10015.main.realtime.rider.RealTimeRiderRateForDriverActivity;
import com.symeza.symeza.cn_wh_10015.main.realtime.rider.RealTimeRiderWaitingGrabedMapActivity;
import com.symeza.symeza.cn_wh_10015.main.realtime.rider.RealTimeRiderWaittingDriverMapActivity;
import com.symeza.symeza.cn_wh_10015.main.taxi.realtime.RealTimeTaxiNewDispatchActivity;
import com.symeza.symeza.cn_wh_10015.util.StaticUtil;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service object is the socket's IOCallback, so the connection callbacks below run against
 * this instance's fields. It is reachable through CoreServiceBinder, and also through static
 * fields for callers that never bind.
 */
public class CoreService extends Service implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, IOCallback {
	/**
	 * Window in milliseconds used by changeSocketUrl. An error or disconnect less than 7000 ms
	 * after mConnectTime counts as a URL that does not work. The long time difference is promoted
	 * to double for the comparison.
	 */
	private static final double CONNECT_DISCONNECT_GAP_TIME = 7000;
	/**
	 * Returned from onBind; its getService gives bound clients this running instance.
	 */
	private final IBinder mBinder = new CoreServiceBinder();
	private static final String TAG = CoreService.class.getSimpleName();
	private static final int ID_NOTIFICATION = 1;
	/**
	 * Both are set up in onCreate. The one Notification object is reused for every post: its
	 * ticker, time and latest event info are overwritten before each notify, so each post carries
	 * the values of the most recent event.
	 */
	public NotificationManager notificationManager;
	public Notification notification;
	/**
	 * The single live connection, shared statically; null means no socket. connectSocket sets it,
	 * and onError and onDisconnect clear it. sendMessage and sendMessageStatic check it before
	 * emitting.
	 */
	public static SocketIO socketStatic = null;
	/**
	 * True from the start of connectSocket until a login reply arrives or the attempt fails.
	 * connectSocket does nothing while it is set, so overlapping attempts cannot open two sockets.
	 */
	public static boolean isLogining = false;
	/**
	 * Becomes true only when the login reply carries "global.success". It is cleared by
	 * sendLoginPackage, onError, onDisconnect, endService and an "unlogon" notice.
	 */
	public static boolean isLogined = false;
	/**
	 * Month-day and 24-hour time with seconds and no year; the result is used as the content text
	 * of every notification posted here.
	 */
	private static SimpleDateFormat dateformat = new SimpleDateFormat(
			"MM-dd HH:mm:ss");
	/**
	 * Set in onCreate and onStartCommand and cleared in onDestroy, so other code can check whether
	 * the service is running.
	 */
	public static boolean CoreServiceIsAlive = false;

	/**
	 * Compared against the CONTENT_STATUS value that progressStatus reads from a screen class. The
	 * match decides which screen, if any, a notification tap opens, and whether a refresh
	 * broadcast is sent instead.
	 */
	public static final int STATUS_ON_PROGRESS = 0;
	public static final int STATUS_BACKGROUND = 1;
	public static final int STATUS_FRONT = 2;

	/**
	 * Static timestamps in milliseconds, so they survive across service instances in the same
	 * process. Each is paired with a 30000 ms gap below. last_get_arround_person_time is shared by
	 * all three real-time event types: a taxi broadcast at t=0 suppresses a rider broadcast at
	 * t=10 s.
	 */
	private static long last_sound_play_time = 0;
	private static long last_get_arround_person_time = 0;
	private static long last_get_order_taxi_time = 0;
	private static final long SOUND_PLAY_GAP = 30000;
	private static final long GET_ARROUND_PERSON_GAP = 30000;
	private static final long GET_ORDER_TAXI_TIME = 30000;

	// 服务重连的广播名
	public static final String RE_CONNECT_SOCKET_BROADCAST = "com.symeza.symeza.cn_wh_10015.reconnectsocket";
	/**
	 * Registered in onCreate with the socketevent permission and unregistered in onDestroy. Every
	 * matching broadcast calls connectSocket.
	 */
	private ReconnectSocketListener mReconnectListener;
	/**
	 * Milliseconds the callback thread sleeps before re-sending the login package after a
	 * retryable login reply.
	 */
	private static final int RECONNECT_TIMEOUT = 2000;

	/**
	 * Partial CPU wake lock held while a connection attempt is running. It is replaced at the
	 * start of each attempt and released in onError, onDisconnect and onDestroy.
	 */
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Screen-waking lock taken by progressNewDispatchEvent and released by a timer ten seconds
	 * later.
	 */
	private PowerManager.WakeLock mNewDispatchWL;
	// 用于socket无法连接的时候变更连接的url
	private long mConnectTime;
	/**
	 * Set once changeSocketUrl has handled a failure for the current attempt. onError and
	 * onDisconnect both call changeSocketUrl, so without this flag one failed attempt could switch
	 * the URL twice.
	 */
	private boolean mSocketIsDisConnected;
	/**
	 * Set by onConnect. Once the current URL has connected, later disconnects no longer switch
	 * URLs until connectSocket resets the flag.
	 */
	private boolean mCanConnect;

	/**
	 * Connects only when there is no socket or no completed login. If a login is still pending,
	 * connectSocket is reached but returns at its isLogining guard.
	 */
	public void startService() {
		// 连接服务端
		if (SymeZaUtil.isDebug)
			Log.i(TAG, "CoreService startService");
		if (socketStatic == null || !isLogined) {
			connectSocket();
		}
	}

	/**
	 * 连接socket
	 */
	public void connectSocket() {
		// Without a key there is nothing to log in with, so no socket is opened and no wake lock
		// is taken.
		if (SymeZaUtil.userModel == null
				|| StringUtil.isEmpty(SymeZaUtil.userModel.getKey())) {
			if (SymeZaUtil.isDebug)
				Log.i(TAG, "Usermodel is null or key is null");
			return;
		}

		if (SymeZaUtil.isDebug)
			Log.i(TAG, "connectSocket");
		// A second call while an attempt is running does nothing. isLogining is reset by onError,
		// onDisconnect, a failed create or connect here, or a login reply.
		if (!isLogining) {
			// Drops the previous attempt's wake lock before acquiring a new one, so this field
			// never holds more than one.
			if (null != mWakeLock) {
				mWakeLock.release();
				mWakeLock = null;
			}

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			mWakeLock.acquire();
			isLogining = true;
			try {
				// Any existing connection is disconnected and dropped first, so socketStatic
				// refers only to the new attempt.
				if (socketStatic != null) {
					socketStatic.disconnect();
					socketStatic = null;
				}
				// The constructor can throw, for example on a URL it cannot parse. socketStatic is
				// then still null, so the connect block below is skipped and only isLogining is
				// reset.
				socketStatic = new SocketIO(SymeZaUtil.socketUrl);
			} catch (Exception e) {
				isLogining = false;
				Log.e(TAG, "create socket error : " + e.getMessage());
			}
			if (socketStatic != null) {
				try {
					// Stamps the attempt time and clears both flags, so changeSocketUrl judges
					// this attempt on its own.
					mConnectTime = (new Date()).getTime();
					mSocketIsDisConnected = false;
					mCanConnect = false;
					// Passes this service as the IOCallback. The outcome arrives later through
					// onConnect, onError or onDisconnect, not as a return value.
					socketStatic.connect(CoreService.this);
				} catch (Exception e) {
					isLogining = false;
					Log.e(TAG,
							"socket connect error : " + e.getMessage()
									+ ", socket : " + socketStatic);
				}
			}
		}
	}

	/**
	 * json 格式消息回调
	 */
	@Override
	public void onMessage(JSONObject json, IOAcknowledge ack) {
		// Unnamed JSON and string messages are only logged in debug builds; the server's named
		// events arrive through on().
		if (SymeZaUtil.isDebug)
			Log.e(TAG, "onMessage:" + json.toString());
	}

	/**
	 * string 格式消息回调
	 */
	@Override
	public void onMessage(String data, IOAcknowledge ack) {
		if (SymeZaUtil.isDebug)
			Log.e(TAG, "onMessage:" + data);
	}

	/**
	 * 异常回调
	 */
	@Override
	public void onError(SocketIOException socketIOException) {
		// Resets all connection state as if never logged in and releases the attempt's wake lock.
		// Only after that does changeSocketUrl decide whether to retry on another URL. The order
		// matters: with isLogining still true, the connectSocket call inside changeSocketUrl would
		// return at once.
		Log.e(TAG, "socket connect error : " + socketIOException.getMessage()
				+ ", socket : " + socketStatic);
		isLogined = false;
		socketStatic = null;
		isLogining = false;
		if (null != mWakeLock) {
			mWakeLock.release();
			mWakeLock = null;
		}
		changeSocketUrl();
	}

	/**
	 * io断开回调
	 */
	@Override
	public void onDisconnect() {
		// Same reset as onError, in the same order and for the same reason, so a retry from
		// changeSocketUrl is not blocked by isLogining.
		if (SymeZaUtil.isDebug)
			Log.e(TAG, "Socket disconnect!!!");
		isLogining = false;
		isLogined = false;
		socketStatic = null;
		if (null != mWakeLock) {
			mWakeLock.release();
			mWakeLock = null;
		}
		changeSocketUrl();
	}

	/**
	 * 当B给的连接地址不对时候，尝试切换另一组连接地址
	 */
	private void changeSocketUrl() {
		// Acts only on the first failure of an attempt that never connected. Example: an attempt
		// stamped at t=0 fails at t=3000 ms; 3000 < 7000, so if SymeZaUtil allows it, the URL is
		// switched and connectSocket starts over with fresh flags and time. A failure at t=9000 ms
		// only sets the flag, and nothing retries.
		if (!mSocketIsDisConnected && !mCanConnect) {
			mSocketIsDisConnected = true;
			// 连接断开了
			// 在 7 秒内断开的切换socket的url
			if (((new Date()).getTime() - mConnectTime < CONNECT_DISCONNECT_GAP_TIME)
					&& SymeZaUtil.couldChangeSocketUrl()) {
				// 可以切换url
				SymeZaUtil.changeSocketUrl();
				connectSocket();
			}
		}
	}

	/**
	 * 建立连接回调
	 */
	@Override
	public void onConnect() {
		// isLogining stays true until the login reply arrives. mCanConnect marks this URL as
		// working, so later disconnects do not switch URLs.
		isLogining = true;
		mSocketIsDisConnected = false;
		mCanConnect = true;
		// 重置连接成功时间
		mConnectTime = (new Date()).getTime();
		sendLoginPackage();
	}

	/**
	 * 监听自定义事件
	 */
	@Override
	public void on(String event, IOAcknowledge ack, Object... args) {
		// Only the first argument is used. The handlers cast it to String. Exceptions that
		// serverPushMessageToMe does not catch itself, such as a non-string loginCallBack payload,
		// end up in the catch here and are only logged.
		if (SymeZaUtil.isDebug && args != null && args.length > 0)
			Log.e(TAG, "on:" + args[0].toString());
		if (args != null && args.length > 0) {
			try {
				serverPushMessageToMe(event, args[0]);
			} catch (Exception e) {
				Log.e(TAG, "string to json error : " + e.getMessage());
			}
		}
	}

	/**
	 * 给服务端发送消息
	 * 
	 * @param msg
	 */
	public void sendMessage(String functionName, JSONObject msg) {
		// 判断是否已经连接
		if (socketStatic != null && socketStatic.isConnected()) {
			// Drops the message without error when there is no connected socket; nothing is queued
			// for later.
			socketStatic.emit(functionName, msg);
		}
	}

	/**
	 * 给服务端发送消息
	 * 
	 * @param msg
	 */
	public static void sendMessageStatic(String functionName, JSONObject msg) {
		// 判断是否已经连接
		if (socketStatic != null && socketStatic.isConnected()) {
			// Static form of sendMessage over the same shared socket, for callers that hold no
			// service reference.
			socketStatic.emit(functionName, msg);
		}
	}

	/**
	 * 接收服务端推送的消息 收到服务端推送的消息后客户端根据消息的方法名，
	 * 处理对应的方法，可以通过发送普通的广播处理
	 * 
	 * @param event
	 * @param object
	 */
	private void serverPushMessageToMe(String event, Object object) {
		// The login reply is a string. The marker must occur after position 0, as it does inside a
		// JSON body like {"msg":"global.socket.exception"} at position 8. Such a reply makes this
		// callback thread sleep 2000 ms and send the login again, with isLogining still true.
		if ("loginCallBack".equals(event)) {
			String loginResult = (String) object;
			if (!StringUtil.isEmpty(loginResult)
					&& loginResult.indexOf("global.socket.exception") > 0) {
				try {
					Thread.sleep(RECONNECT_TIMEOUT);
					sendLoginPackage();
				} catch (Exception e) {
					Log.e(TAG, "get login result json error : " + e.getMessage());
				}
			} else {
				// Any other reply ends the login attempt before its content is examined.
				isLogining = false;
				try {
					JSONObject json = new JSONObject(loginResult);
					// "message" takes precedence over "msg" when both are present.
					if (json.has("msg") || json.has("message")) {
						try {
							String result = "";

							if (json.has("message")) {
								result = json.getString("message");
							} else if (json.has("msg")) {
								result = json.getString("msg");
							}

							if (SymeZaUtil.isDebug)
								Log.e(TAG, result);

							// Outcomes by value: "global.success" marks the login done. "0" or
							// "global.socket.exception" waits 2000 ms and logs in again. An
							// unlogon or invalid-key value clears the session and broadcasts a
							// logout. Any other value leaves isLogined false and schedules no
							// retry.
							if ("global.success".equals(result)) {
								if (SymeZaUtil.isDebug)
									Log.e(TAG, "socket login success!!!");
								isLogined = true;
							} else if ("0".equals(result)) {
								// empty json 数据
								Thread.sleep(RECONNECT_TIMEOUT);
								sendLoginPackage();
							} else if ("global.socket.exception"
									.equals(result)) {
								// 抛异常的场合，尝试重连
								Thread.sleep(RECONNECT_TIMEOUT);
								sendLoginPackage();
							} else if ("mobileapp.user.unlogon".equals(result)
									|| "global.key.invalid".equals(result)) {
								// The key is blanked on the model object before the static
								// reference is dropped, so any other holder of that object also
								// sees an empty key. connectSocket and sendLoginPackage refuse to
								// run until a model with a key is set again.
								SymeZaUtil.userModel.setKey("");
								SymeZaUtil.userModel = null;
								Intent i = new Intent();
								i.setAction("com.symeza.symeza.cn_wh_10015.socket_logout");
								// FLAG_ACTIVITY_NEW_TASK is set only above API level 7. The
								// broadcast reaches only receivers holding the socketevent
								// permission.
								if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								}
								sendBroadcast(
										i,
										"com.symeza.symeza.cn_wh_10015.socketevent");
							}
						} catch (Exception e) {
							Log.e(TAG,
									"get login result json error : "
											+ e.getMessage());
						}
					} else if (json.has("messageType")) {
						try {
							String result = "";
							if (json.has("message")) {
								result = json.getString("message");
							} else if (json.has("msg")) {
								result = json.getString("msg");
							}
							if (SymeZaUtil.isDebug)
								Log.e(TAG, result);
							if ("mobileapp.user.unlogon".equals(result)) {
								isLogined = false;
								socketStatic.disconnect();
								SymeZaUtil.userModel.setKey("");
							}
						} catch (Exception e) {
							Log.e(TAG,
									"get login result json error : "
											+ e.getMessage());
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "string to json erro : " + e.getMessage());
				}
			}
		} else if ("UUL_CB".equals(event)) {
			// {"msg":"1","key":null}
			try {
				JSONObject json = new JSONObject((String) object);
				updateLocationPush(json);
			} catch (Exception e) {
				Log.e(TAG, "string to json erro : " + e.getMessage());
			}
		} else if ("UUL_CB".equals(event)) {
			try {
				JSONObject json = new JSONObject((String) object);
				updateLocationPush(json);
			} catch (Exception e) {
				Log.e(TAG, "string to json erro : " + e.getMessage());
			}
		} else {
			// Every other event carries a JSON array of message objects. The device vibrates once
			// per push, not once per item: the pattern waits 100 ms, buzzes 1000 ms, and repeats
			// that with 200 and 300 ms pauses; -1 means no repeat. Items are then handled from the
			// last to the first.
			try {
				JSONArray array = new JSONArray((String) object);
				if (SymeZaUtil.isDebug)
					Log.i(TAG, "serverPushMessageToMe : " + array.toString());
				if (array != null && array.length() > 0) {
					int index = array.length() - 1;
					Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					long[] pattern = { 100, 1000, 200, 1000, 300, 1000 }; // 停止 开启
																			// 停止 开启
					vibrator.vibrate(pattern, -1);

					for (; index >= 0; index--) {
						// An element that is not a JSON object throws here and ends the loop for
						// the remaining items; the catch below only logs it.
						JSONObject o = (JSONObject) array.get(index);
						// Objects with both "type" and "msg" become notifications. A
						// NEW_DELIVERY_TASK without "msg" opens the dispatch screen instead. Any
						// other object is skipped.
						if (o.has("type") && o.has("msg")) {
							showNotification(o.getString("type"),
									o.getString("msg"), o);
						} else if (o.has("type")
								&& "NEW_DELIVERY_TASK".equals(o
										.getString("type"))) {
							progressNewDispatchEvent(o);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "string to json array : " + e.getMessage());
			}
		}
	}

	/**
	 * Handles the reply to a location update. "1" counts as success. An unlogon or invalid-key
	 * reply blanks the key and broadcasts a logout but keeps userModel. Any other value, or a
	 * reply with neither field, goes to alertLocationUpdateError.
	 */
	private void updateLocationPush(JSONObject json) {
		if (json.has("msg") || json.has("message")) {
			try {
				String result = "";

				if (json.has("message")) {
					result = json.getString("message");
				} else if (json.has("msg")) {
					result = json.getString("msg");
				}
				if (SymeZaUtil.isDebug)
					Log.i(TAG, "updateLocationPush result : " + result);
				if ("1".equals(result)) {
					updateLocationSuccess();
				} else if ("mobileapp.user.unlogon".equals(result)
						|| "global.key.invalid".equals(result)) {
					SymeZaUtil.userModel.setKey("");
					Intent i = new Intent();
					i.setAction("com.symeza.symeza.cn_wh_10015.socket_logout");
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					sendBroadcast(i,
							"com.symeza.symeza.cn_wh_10015.socketevent");
				} else {
					alertLocationUpdateError();
				}
			} catch (Exception e) {
				Log.e(TAG, "update location error : " + e.getMessage());
			}
		} else {
			alertLocationUpdateError();
		}
	}

	/**
	 * Copies the current coordinates into the "old" pair, making them the last position the server
	 * accepted, and records the success time in StaticUtil.lastTimeForUpdateLocationError.
	 */
	private void updateLocationSuccess() {
		SymeZaUtil.userModel.setMyOldLatitude(SymeZaUtil.userModel
				.getMyLatitude());

		SymeZaUtil.userModel.setMyOldLongitude(SymeZaUtil.userModel
				.getMyLongitude());
		StaticUtil.lastTimeForUpdateLocationError = (new Date()).getTime();
		updateLastTimeNotify();
	}

	private void updateLastTimeNotify() {
	}

	private void alertLocationUpdateError() {
	}

	/**
	 * Wakes the screen, stamps the shared notification, plays the throttled sound, then branches
	 * on eventType. Each kind posts under its own ID: 100 reserve, 101 reserve cancel, 103 ride
	 * call, 104 rider, 105 driver, 106 taxi, 107 reserve created, 108 trip steps, 109 new event,
	 * 110 system. Kinds can therefore coexist, while a repeat of one kind replaces its earlier
	 * notice.
	 */
	private void showNotification(String eventType, String msg, JSONObject o) {
		try {
			// The screen-dim lock with ACQUIRE_CAUSES_WAKEUP turns the screen on and is released
			// right after the keyguard is disabled. Failures here are logged and do not stop the
			// notification.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
			wl.acquire();
			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
			kl.disableKeyguard();
			wl.release();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		String dateString = dateformat.format(new Date());
		int notificationId = 0;
		// 监听器向状态栏上写内容
		notification.tickerText = msg;
		// Defaults of 0 keep the notification from adding its own sound, vibration or lights;
		// sound comes from playSound, and vibration was already done by the caller.
		notification.defaults = 0;
		notification.when = (new Date()).getTime();
		playSound(eventType);
		// A value other than STATUS_ON_PROGRESS, STATUS_BACKGROUND or STATUS_FRONT leaves
		// pendingIntent null.
		int progressStatus = progressStatus(eventType);
		if (SymeZaUtil.isDebug)
			Log.e(TAG, "progressStatus : " + progressStatus);
		// System messages post through processSystemMessage under ID 110, with no status-dependent
		// target.
		if ("SYSTEM_NOTIFY".equals(eventType)) {
			processSystemMessage(o);
		} else if ("NEW_REAL_TIME_TAXI".equals(eventType)) {
			notificationId = 106;
			PendingIntent pendingIntent = null;
			// On-progress opens SymeZa. Background brings Content forward with SINGLE_TOP. Front
			// targets EmptyService and, at most once per 30 s shared window, broadcasts
			// newrealtimetaxi so the visible screen can refresh.
			switch (progressStatus) {
			case STATUS_ON_PROGRESS:
				Intent intent = new Intent(CoreService.this, SymeZa.class);
				pendingIntent = PendingIntent.getActivity(CoreService.this, 0,
						intent, 0);
				break;
			case STATUS_BACKGROUND:
				Intent intent1 = new Intent(CoreService.this, Content.class);
				intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				pendingIntent = PendingIntent.getActivity(CoreService.this, 0,
						intent1, 0);
				break;
			case STATUS_FRONT:
				Intent intent2 = new Intent(CoreService.this,
						EmptyService.class);
				pendingIntent = PendingIntent
						.getActivity(CoreService.this, 0, intent2, 0);
				if ((new Date()).getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
					Intent i = new Intent("com.symeza.symeza.cn_wh_10015.newrealtimetaxi");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendBroadcast(i,
							"com.symeza.symeza.cn_wh_10015.socketevent");
					last_get_arround_person_time = (new Date()).getTime();
				}
				break;
			}
			// Cancelling first removes the earlier notice of this kind, so the new one is posted
			// in its place rather than updated.
			notificationManager.cancel(notificationId);
			// Title is the pushed message text, content text is the formatted time, and a tap
			// fires pendingIntent.
			notification.setLatestEventInfo(CoreService.this, msg, dateString,
					pendingIntent);
			notificationManager.notify(notificationId, notification);
		} else if ("NEW_REAL_TIME_DRIVER".equals(eventType)) {
			notificationId = 105;
			PendingIntent pendingIntent = null;
			switch (progressStatus) {
			case STATUS_ON_PROGRESS:
				Intent intent = new Intent(CoreService.this, SymeZa.class);
				pendingIntent = PendingIntent.getActivity(CoreService.this, 0,
						intent, 0);
				break;
			case STATUS_BACKGROUND:
				Intent intent1 = new Intent(CoreService.this, Content.class);
				intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				pendingIntent = PendingIntent.getActivity(CoreService.this, 0,
						intent1, 0);
				break;
			case STATUS_FRONT:
				Intent intent2 = new Intent(CoreService.this,
						EmptyService.class);
				pendingIntent = PendingIntent
						.getActivity(CoreService.this, 0, intent2, 0);
				// Shares last_get_arround_person_time with the taxi and rider branches, so one
				// broadcast within 30 s blocks the other two kinds as well.
				if ((new Date()).getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
					Intent i = new Intent("com.symeza.symeza.cn_wh_10015.newrealtimedriver");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendBroadcast(i,
							"com.symeza.symeza.cn_wh_10015.socketevent");
					last_get_arround_person_time = (new Date()).getTime();
				}
				break;
			}
			notificationManager.cancel(notificationId);
			notification.setLatestEventInfo(CoreService.this, msg, dateString,
					pendingIntent);
			notificationManager.notify(notificationId, notification);
		} else if ("NEW_REAL_TIME_RIDER".equals(eventType)) {
			notificationId = 104;
			PendingIntent pendingIntent = null;
			switch (progressStatus) {
			case STATUS_ON_PROGRESS:
				Intent intent = new Intent(CoreService.this, SymeZa.class);
				pendingIntent = PendingIntent.getActivity(CoreService.this, 0,
						intent, 0);
				break;
			case STATUS_BACKGROUND:
				Intent intent1 = new Intent(CoreService.this, Content.class);
				intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				pendingIntent = PendingIntent.getActivity(CoreService.this, 0,
						intent1, 0);
				break;
			case STATUS_FRONT:
				Intent intent2 = new Intent(CoreService.this,
						EmptyService.class);
				pendingIntent = PendingIntent
						.getActivity(CoreService.this, 0, intent2, 0);
				// Same shared 30 s window as the taxi and driver branches.
				if ((new Date()).getTime() - last_get_arround_person_time > GET_ARROUND_PERSON_GAP) {
					Intent i = new Intent("com.symeza.symeza.cn_wh_10015.newrealtimerider");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					sendBroadcast(i,
							"com.symeza.symeza.cn_wh_10015.socketevent");
					last_get_arround_person_time = (new Date()).getTime();
				}
				break;
			}
			notificationManager.cancel(notificationId);
			notification.setLatestEventInfo(CoreService.this, msg, dateString,
					pendingIntent);
			notificationManager.notify(notificationId, notification);
		} else if ("NEW_RIDE_CALL".equals(eventType)) {
			notificationId = 103;
			PendingIntent pendingIntent = null;
			switch (progressStatus) {
			case STATUS_ON_PROGRESS:
				Intent intent = new Intent(CoreService.this, SymeZa.class);
				pendingIntent = PendingIntent.getActivity(CoreService.this, 0,
						intent, 0);
				break;
			// Unlike the other real-time branches, the background case uses ACTION_MAIN with
			// FLAG_UPDATE_CURRENT instead of SINGLE_TOP.
			case STATUS_BACKGROUND:
				Intent intent1 = new Intent(getApplicationContext(),
						Content.class);
				intent1.setAction(Intent.ACTION_MAIN);
				pendingIntent = PendingIntent.getActivity(CoreService.this, 0,
						intent1, PendingIntent.FLAG_UPDATE_CURRENT);
				break;
			case STATUS_FRONT:
				Intent intent2 = new Intent(CoreService.this,
						EmptyService.class);
				pendingIntent = PendingIntent
						.getActivity(CoreService.this, 0, intent2, 0);

				// The newridecall broadcast in the front case has no time window; it goes out for
				// every ride-call push.
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_wh_10015.newridecall");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sendBroadcast(i,
						"com.symeza.symeza.cn_wh_10015.socketevent");
				break;
			}
			notificationManager.cancel(notificationId);
			notification.setLatestEventInfo(CoreService.this, msg, dateString,
					pendingIntent);
			notificationManager.notify(notificationId, notification);
		} else if ("NEW_RESERVE".equals(eventType)) {
			notificationId = 100;
			// The tap target is EmptyService whatever the screen status, so progressStatus is not
			// consulted in this branch.
			Intent intent2 = new Intent(CoreService.this, EmptyService.class);
			PendingIntent pendingIntent = PendingIntent
					.getActivity(CoreService.this, 0, intent2, 0);

			// The ridercreateorder broadcast is gated by last_get_order_taxi_time against the 30 s
			// gap.
			if ((new Date()).getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_wh_10015.ridercreateorder");
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i,
						"com.symeza.symeza.cn_wh_10015.socketevent");
			}

			notificationManager.cancel(notificationId);
			notification.setLatestEventInfo(CoreService.this, msg, dateString,
					pendingIntent);
			notificationManager.notify(notificationId, notification);
		} else if ("RESERVE_TASK_CREATED".equals(eventType)) {
			notificationId = 107;
			PendingIntent pendingIntent = PendingIntent.getActivity(CoreService.this, 0,
					new Intent(CoreService.this, EmptyService.class), 0);

			if ((new Date()).getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_wh_10015.drivergradorder");
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i,
						"com.symeza.symeza.cn_wh_10015.socketevent");
			}

			notificationManager.cancel(notificationId);
			notification.setLatestEventInfo(CoreService.this, msg, dateString,
					pendingIntent);
			notificationManager.notify(notificationId, notification);
		} else if ("RESERVE_TASK_CANCELED".equals(eventType)) {
			notificationId = 101;

			PendingIntent pendingIntent = null;
			// User type 2 gets the ridercancelorder broadcast, every other type gets
			// drivercancelorder. Both share the same tap target and the same 30 s gate.
			if (2 == SymeZaUtil.userModel.getUserType()) {
				pendingIntent = PendingIntent.getActivity(CoreService.this, 0,
						new Intent(CoreService.this, EmptyService.class), 0);
				if ((new Date()).getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
					Intent i = new Intent();
					i.setAction("com.symeza.symeza.cn_wh_10015.ridercancelorder");
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					sendBroadcast(i,
							"com.symeza.symeza.cn_wh_10015.socketevent");
				}
			} else {
				pendingIntent = PendingIntent.getActivity(CoreService.this, 0,
						new Intent(CoreService.this, EmptyService.class), 0);
				if ((new Date()).getTime() - last_get_order_taxi_time > GET_ORDER_TAXI_TIME) {
					Intent i = new Intent();
					i.setAction("com.symeza.symeza.cn_wh_10015.drivercancelorder");
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					sendBroadcast(i,
							"com.symeza.symeza.cn_wh_10015.socketevent");
				}
			}

			notificationManager.cancel(notificationId);
			notification.setLatestEventInfo(CoreService.this, msg, dateString,
					pendingIntent);
			notificationManager.notify(notificationId, notification);
		} else if ("DELIVERY_TASK_ACCEPTED".equals(eventType)) {
			// The remaining kinds delegate to progress helpers. Trip steps post under ID 108, so
			// each step replaces the previous one; NEW_EVENT uses 109; DELIVERY_TASK_ROBBED only
			// broadcasts.
			progressDeliveryTaskAcceptedEvent(progressStatus, msg, dateString);
		} else if ("DELIVERY_TASK_ROBBED".equals(eventType)) {
			progressTaskGrabedByOtherEvent(progressStatus, msg, dateString, o);
		} else if ("TASK_CANCELED".equals(eventType)) {
			progressTaskCanceledEvent(progressStatus, msg, dateString);
		} else if ("TASK_FINISHED".equals(eventType)) {
			progressTaskFinishedEvent(progressStatus, msg, dateString, o);
		} else if ("TASK_ARRIVED_START_POINT".equals(eventType)) {
			progressTaskDriverAtRiderFromPlaceEvent(progressStatus, msg,
					dateString, o);
		} else if ("TASK_STARTED".equals(eventType)) {
			progressTaskRiderOnCar(progressStatus, msg, dateString, o);
		} else if ("TASK_RESUME_WAITING_RIDER".equals(eventType)) {
			progressTaskDriverWrongPressRiderOnCar(progressStatus, msg,
					dateString, o);
		} else if ("NEW_EVENT".equals(eventType)) {
			progressNewEvent(progressStatus, msg, dateString, o);
		}
	}

	/**
	 * Posts the "msg" text under ID 110 with a tap target of EmptyService. A null object, a
	 * missing field or an empty message posts nothing. The ticker is whatever showNotification set
	 * just before.
	 */
	private void processSystemMessage(JSONObject o) {
		if (o != null && o.has("msg")) {
			try {
				String msg = o.getString("msg");
				if (!StringUtil.isEmpty(msg)) {
					Intent intent = new Intent(getApplicationContext(),
							EmptyService.class);
					intent.setAction(Intent.ACTION_MAIN);
					PendingIntent pendingIntent = PendingIntent.getActivity(
							CoreService.this, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					String dateString = dateformat.format(new Date());
					int notificationId = 110;
					
					// 监听器向状态栏上写内容
					notificationManager.cancel(notificationId);
					notification.setLatestEventInfo(CoreService.this, msg,
							dateString, pendingIntent);
					notificationManager.notify(notificationId, notification);
				}
			} catch (Exception e) {
				Log.e(TAG,
						"get system notification message error : "
								+ e.getMessage());
			}
		}
	}

	/**
	 * Resets the V2 task status to "0", broadcasts v2_task_resume, posts under ID 109, then
	 * broadcasts new_event. progressStatus is not used, and a null object does nothing.
	 */
	private void progressNewEvent(int progressStatus, String msg,
			String dateString, JSONObject o) {
		int notificationId = 109;
		PendingIntent pendingIntent = null;
		if (o != null) {
			try {
				Intent intent = new Intent(getApplicationContext(),
						EmptyService.class);
				intent.setAction(Intent.ACTION_MAIN);
				pendingIntent = PendingIntent.getActivity(CoreService.this, 0,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);

				SymeZaUtil.userModel.setV2TaskStatus("0");
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_wh_10015.v2_task_resume");
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i,
						"com.symeza.symeza.cn_wh_10015.socketevent");
				// 监听器向状态栏上写内容
				notificationManager.cancel(notificationId);

				notification.setLatestEventInfo(CoreService.this, msg,
						dateString, pendingIntent);
				notificationManager.notify(notificationId, notification);

				Intent newEventIntent = new Intent();
				newEventIntent
						.setAction("com.symeza.symeza.cn_wh_10015.new_event");
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					newEventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(newEventIntent,
						"com.symeza.symeza.cn_wh_10015.socketevent");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * For TASK_RESUME_WAITING_RIDER: puts the V2 status back to "0", broadcasts v2_task_resume,
	 * and posts under 108 with a tap opening RealTimeRiderWaittingDriverMapActivity.
	 */
	private void progressTaskDriverWrongPressRiderOnCar(int progressStatus,
			String msg, String dateString, JSONObject o) {
		int notificationId = 108;
		PendingIntent pendingIntent = null;
		if (o != null) {
			try {
				Intent intent = new Intent(getApplicationContext(),
						RealTimeRiderWaittingDriverMapActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
				pendingIntent = PendingIntent.getActivity(CoreService.this, 0,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);

				SymeZaUtil.userModel.setV2TaskStatus("0");
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_wh_10015.v2_task_resume");
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i,
						"com.symeza.symeza.cn_wh_10015.socketevent");
				// 监听器向状态栏上写内容
				notificationManager.cancel(notificationId);

				notification.setLatestEventInfo(CoreService.this, msg,
						dateString, pendingIntent);
				notificationManager.notify(notificationId, notification);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * For TASK_STARTED: sets the V2 status to "1", broadcasts v2_task_start, and posts under 108
	 * with the same waiting-map target.
	 */
	private void progressTaskRiderOnCar(int progressStatus, String msg,
			String dateString, JSONObject o) {
		int notificationId = 108;
		PendingIntent pendingIntent = null;
		if (o != null) {
			try {
				Intent intent = new Intent(getApplicationContext(),
						RealTimeRiderWaittingDriverMapActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
				pendingIntent = PendingIntent.getActivity(CoreService.this, 0,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);

				SymeZaUtil.userModel.setV2TaskStatus("1");
				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_wh_10015.v2_task_start");
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i,
						"com.symeza.symeza.cn_wh_10015.socketevent");
				// 监听器向状态栏上写内容
				notificationManager.cancel(notificationId);

				notification.setLatestEventInfo(CoreService.this, msg,
						dateString, pendingIntent);
				notificationManager.notify(notificationId, notification);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * For TASK_ARRIVED_START_POINT: changes no stored status, broadcasts
	 * v2_task_arrived_start_point, and posts under 108.
	 */
	private void progressTaskDriverAtRiderFromPlaceEvent(int progressStatus,
			String msg, String dateString, JSONObject o) {
		int notificationId = 108;
		PendingIntent pendingIntent = null;
		if (o != null) {
			try {
				Intent intent = new Intent(getApplicationContext(),
						RealTimeRiderWaittingDriverMapActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
				pendingIntent = PendingIntent.getActivity(CoreService.this, 0,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);

				Intent i = new Intent();
				i.setAction("com.symeza.symeza.cn_wh_10015.v2_task_arrived_start_point");
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				sendBroadcast(i,
						"com.symeza.symeza.cn_wh_10015.socketevent");
				// 监听器向状态栏上写内容
				notificationManager.cancel(notificationId);

				notification.setLatestEventInfo(CoreService.this, msg,
						dateString, pendingIntent);
				notificationManager.notify(notificationId, notification);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Needs "associateID": a missing key throws and is only logged, and an empty one sends
	 * nothing. The ID is passed on as the "requirementID" extra. No notification is posted, though
	 * the vibration and sound from earlier steps have already happened.
	 */
	private void progressTaskGrabedByOtherEvent(int progressStatus, String msg,
			String dateString, JSONObject o) {
		if (o != null) {
			try {
				String requirementID = o.getString("associateID");
				if (!StringUtil.isEmpty(requirementID)) {
					Intent i = new Intent();
					i.setAction("com.symeza.symeza.cn_wh_10015.newdispatchgrabedbyother");
					i.putExtra("requirementID", requirementID);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					sendBroadcast(i,
							"com.symeza.symeza.cn_wh_10015.socketevent");
				}
			} catch (Exception e) {
				Log.e(TAG, "DELIVERY_TASK_ROBBED error : " + e.getMessage());
			}
		}
	}

	/**
	 * Stores the finished task as the V2 task (ID from "associateID", type "1", status "5") when
	 * the ID is present and non-empty. Errors there, including a null object, are logged and the
	 * broadcast and notification still follow. A tap opens the rating screen.
	 */
	private void progressTaskFinishedEvent(int progressStatus, String msg,
			String dateString, JSONObject o) {
		try {
			if (o.has("associateID")) {
				String taskId = o.getString("associateID");
				if (!StringUtil.isEmpty(taskId)) {
					SymeZaUtil.userModel.setV2TaskID(taskId);
					SymeZaUtil.userModel.setV2TaskType("1");
					SymeZaUtil.userModel.setV2TaskStatus("5");
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
		int notificationId = 108;
		Intent intent = new Intent(getApplicationContext(),
				RealTimeRiderRateForDriverActivity.class);

		intent.setAction(Intent.ACTION_MAIN);
		PendingIntent pendingIntent = PendingIntent.getActivity(CoreService.this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent i = new Intent();
		i.setAction("com.symeza.symeza.cn_wh_10015.v2_task_finished");
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		sendBroadcast(i, "com.symeza.symeza.cn_wh_10015.socketevent");
		// 监听器向状态栏上写内容
		notificationManager.cancel(notificationId);

		notification.setLatestEventInfo(CoreService.this, msg, dateString,
				pendingIntent);
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Created on first cancel and reused for later ones.
	 */
	private MediaPlayer mTaskCanceledSound = null;

	/**
	 * Plays the cancel clip directly, outside playSound's preference, ringer-mode and 30 s checks,
	 * then clears all V2 task state before broadcasting and posting under 108.
	 */
	private void progressTaskCanceledEvent(int progressStatus, String msg,
			String dateString) {
		if (mTaskCanceledSound == null) {
			mTaskCanceledSound = MediaPlayer.create(CoreService.this,
					R.raw.v2_real_time_cancel);
		}
		if (mTaskCanceledSound != null) {
			mTaskCanceledSound.start();
		}
		SymeZaUtil.userModel.clearV2Status();
		int notificationId = 108;
		PendingIntent pendingIntent = PendingIntent.getActivity(CoreService.this, 0,
				new Intent(CoreService.this, EmptyService.class), 0);

		Intent i = new Intent();
		i.setAction("com.symeza.symeza.cn_wh_10015.v2_task_canceled");
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		sendBroadcast(i, "com.symeza.symeza.cn_wh_10015.socketevent");
		// 监听器向状态栏上写内容
		notificationManager.cancel(notificationId);

		notification.setLatestEventInfo(CoreService.this, msg, dateString,
				pendingIntent);
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Stops and releases the dispatch sound only while it is playing, so a fresh player is created
	 * below. A finished player is kept and simply started again. The screen is then woken for ten
	 * seconds through mNewDispatchWL.
	 */
	private void progressNewDispatchEvent(JSONObject o) {
		if (mV2NewDispatchSound != null && mV2NewDispatchSound.isPlaying()) {
			mV2NewDispatchSound.stop();
			mV2NewDispatchSound.release();
			mV2NewDispatchSound = null;
		}
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mNewDispatchWL = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
			mNewDispatchWL.acquire();

			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
			kl.disableKeyguard();

			// 10 秒后释放唤醒锁
			Timer timer = new Timer();
			// Releases the lock acquired above, and clears the field unless a later dispatch has
			// put its own lock there.
			final PowerManager.WakeLock dispatchWL = mNewDispatchWL;
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					dispatchWL.release();
					if (dispatchWL == mNewDispatchWL) {
						mNewDispatchWL = null;
					}
				}
			};
			timer.schedule(task, 1000 * 10);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		try {
			// getString throws when a key is absent, which skips the whole launch and is logged at
			// the outer catch. Present but empty values reach the else branch and are logged
			// instead.
			String tip = o.getString("tip");
			String amount = o.getString("amount");
			String deliveryTaskID = o.getString("deliveryTaskID");
			if (!StringUtil.isEmpty(tip) && !StringUtil.isEmpty(amount)
					&& !StringUtil.isEmpty(deliveryTaskID)) {
				if (mV2NewDispatchSound == null) {
					mV2NewDispatchSound = MediaPlayer.create(this,
							R.raw.v2_new_dispatch_sound);
				}
				if (mV2NewDispatchSound != null
						&& !mV2NewDispatchSound.isPlaying()) {
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					// In silent ringer mode no sound plays, but the dispatch screen is still
					// launched below.
					boolean ringerSilent = (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
					if (ringerSilent) {
						if (SymeZaUtil.isDebug)
							Log.e(TAG, "not play sound, is RINGER_MODE_SILENT");
					} else {
						try {
							// Raises the music stream to 80% of its maximum, truncated: a maximum
							// of 15 gives 12. This is the stream MediaPlayer uses by default.
							audioManager.setStreamVolume(
									AudioManager.STREAM_MUSIC,
									(int) (audioManager
											.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8),
									0);
							mV2NewDispatchSound.start();
							// The dispatch sound also updates the StaticUtil location-error time
							// and increments its sound-played counter.
							StaticUtil.lastTimeForUpdateLocationError = (new Date())
									.getTime();
							StaticUtil.update_location_error_sound_played_count++;

							if (SymeZaUtil.isDebug)
								Log.e(TAG, "play new dispatch sound");
						} catch (Exception ex) {
							Log.e(TAG,
									"play new dispatch sound erro : "
											+ ex.getMessage());
						}
					}
				}
				// A missing "commission" key throws like the other getString calls; an empty value
				// is sent as "0".
				String commissionValue = o.getString("commission");
				if (StringUtil.isEmpty(commissionValue)) {
					commissionValue = "0";
				}
				Intent intent = new Intent(getApplicationContext(),
						RealTimeTaxiNewDispatchActivity.class);
				// NEW_TASK is required to start an activity from a service. CLEAR_TOP reuses an
				// existing dispatch screen in the task instead of stacking another.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("amount", o.getString("amount"));
				intent.putExtra("deliveryTaskID",
						o.getString("deliveryTaskID"));
				intent.putExtra("requirementID", o.getString("requirementID"));
				intent.putExtra("fromaddress", o.getString("fromAddress"));
				intent.putExtra("gotoaddress", o.getString("toAddress"));
				intent.putExtra("tip", o.getString("tip"));
				intent.putExtra("currency", o.getString("currency"));
				intent.putExtra("latitude", o.getString("latitude"));
				intent.putExtra("longitude", o.getString("longitude"));
				intent.putExtra("commission", commissionValue);
				// "avgRiderStar":2.5,
				String starScore = o.getString("avgRiderStar");
				int avgRiderStar = 0;
				try {
					avgRiderStar = (int) (SymeZaUtil.stringToDouble(starScore) * 2);
				} catch (Exception e) {
					Log.e(TAG,
							"avgRiderStar, string to int error : "
									+ e.getMessage());
				}
				intent.putExtra("credit", avgRiderStar);

				// "callTaxiRate":1.0
				String callTaxiRateString = o.getString("callTaxiRate");
				double callTaxiRate = 0;
				try {
					callTaxiRate = 100 * SymeZaUtil
							.stringToDouble(callTaxiRateString);
				} catch (Exception e) {
					Log.e(TAG,
							"avgRiderStar, string to int error : "
									+ e.getMessage());
				}
				intent.putExtra("callsuccess", (int) callTaxiRate);
				startActivity(intent);
			} else {
				Log.e(TAG, "progressNewDispatchEvent have field null : "
						+ String.format("%s, %s, %s", tip, amount,
								deliveryTaskID));
			}
		} catch (Exception e) {
			Log.e(TAG, "progressNewDispatchEvent error : " + e.getMessage());
		}
	}

	/**
	 * Both the on-progress and background statuses open RealTimeRiderWaitingGrabedMapActivity,
	 * while front targets EmptyService. The delivery_task_accepted broadcast is sent whatever the
	 * status.
	 */
	private void progressDeliveryTaskAcceptedEvent(int progressStatus,
			String msg, String dateString) {
		int notificationId = 108;

		Intent intent = new Intent(getApplicationContext(),
				RealTimeRiderWaitingGrabedMapActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		PendingIntent pendingIntent = null;
		// Values other than the three statuses leave pendingIntent null.
		switch (progressStatus) {
		case STATUS_ON_PROGRESS:
			pendingIntent = PendingIntent.getActivity(CoreService.this, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case STATUS_BACKGROUND:
			pendingIntent = PendingIntent.getActivity(CoreService.this, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			break;
		case STATUS_FRONT:
			pendingIntent = PendingIntent
					.getActivity(CoreService.this, 0, new Intent(
							CoreService.this, EmptyService.class), 0);
			break;
		}
		Intent i = new Intent();
		i.setAction("com.symeza.symeza.cn_wh_10015.delivery_task_accepted");
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		sendBroadcast(i, "com.symeza.symeza.cn_wh_10015.socketevent");

		// 监听器向状态栏上写内容
		notificationManager.cancel(notificationId);

		notification.setLatestEventInfo(CoreService.this, msg, dateString,
				pendingIntent);
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * Sound plays only when the stored "systemsettingvoicekey" equals "novoice", which is also the
	 * default when the key is unset. The ringer must not be silent, and at least 30000 ms must
	 * have passed since the last sound.
	 */
	private void playSound(String event) {
		boolean shouldPlaySound = true;
		SharedPreferences sp = getSharedPreferences(
				"systemsettingvoicefile", MODE_PRIVATE);
		if (sp != null) {
			String s = sp.getString("systemsettingvoicekey", "novoice");
			if (!"novoice".equals(s)) {
				shouldPlaySound = false;
			}
		}

		if (shouldPlaySound
				&& (new Date()).getTime() - last_sound_play_time >= SOUND_PLAY_GAP) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			boolean ringerSilent = (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT);
			if (!ringerSilent) {
				audioManager.setStreamVolume(
						AudioManager.STREAM_MUSIC,
						(int) (audioManager
								.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.8),
						0);
				// The timestamp is taken before the event is matched, so a type without a clip
				// still starts the 30 s quiet window. Example: SYSTEM_NOTIFY at t=0 mutes a
				// NEW_RIDE_CALL at t=20 s.
				last_sound_play_time = (new Date()).getTime();
				if ("NEW_RIDE_CALL".equals(event)) {
					// User type 2 hears the real_tim_rider_call clip, every other type hears
					// real_tim_driver_call.
					if (2 == SymeZaUtil.userModel.getUserType()) {
						// 司机端
						if (newCallSoundForDriver == null) {
							newCallSoundForDriver = MediaPlayer.create(
									CoreService.this,
									R.raw.real_tim_rider_call);
						}

						if (newCallSoundForDriver != null) {
							newCallSoundForDriver.start();
						}
					} else {
						// 乘客端
						if (newCallSoundForRider == null) {
							newCallSoundForRider = MediaPlayer.create(
									CoreService.this,
									R.raw.real_tim_driver_call);
						}

						if (newCallSoundForRider != null) {
							newCallSoundForRider.start();
						}
					}
				} else if ("NEW_REAL_TIME_DRIVER".equals(event)) {
					if (newDriverSound == null) {
						newDriverSound = MediaPlayer.create(CoreService.this,
								R.raw.real_time_new_driver);
					}

					if (newDriverSound != null) {
						newDriverSound.start();
					}
				} else if ("NEW_REAL_TIME_TAXI".equals(event)) {
					if (newTaxiSound == null) {
						newTaxiSound = MediaPlayer.create(CoreService.this,
								R.raw.real_time_new_taxi);
					}

					if (newTaxiSound != null) {
						newTaxiSound.start();
					}
				} else if ("NEW_REAL_TIME_RIDER".equals(event)) {
					if (newRiderSound == null) {
						newRiderSound = MediaPlayer.create(CoreService.this,
								R.raw.real_time_new_rider);
					}
					if (newRiderSound != null) {
						newRiderSound.start();
					}
				} else if ("NEW_RESERVE".equals(event)) {
					// 乘客发单
					if (riderCreateOrderTaxiSound == null) {
						riderCreateOrderTaxiSound = MediaPlayer.create(
								CoreService.this, R.raw.new_reserve);
					}
					if (riderCreateOrderTaxiSound != null) {
						riderCreateOrderTaxiSound.start();
					}
				} else if ("RESERVE_TASK_CREATED".equals(event)) {
					// 司机抢单到单子
					if (driverGrabOrderSound == null) {
						driverGrabOrderSound = MediaPlayer.create(
								CoreService.this, R.raw.driver_grab_order);
					}
					if (driverGrabOrderSound != null) {
						driverGrabOrderSound.start();
					}
				} else if ("RESERVE_TASK_CANCELED".equals(event)) {
					// Cancel sounds split on user type 2 the same way the broadcasts do in
					// showNotification.
					if (2 == SymeZaUtil.userModel.getUserType()) {
						if (riderCancelOrderTaxiSound == null) {
							riderCancelOrderTaxiSound = MediaPlayer.create(
									CoreService.this, R.raw.rider_cancel_order);
						}
						if (riderCancelOrderTaxiSound != null) {
							riderCancelOrderTaxiSound.start();
						}
					} else {
						if (driverCancelOrderTaxiSound == null) {
							driverCancelOrderTaxiSound = MediaPlayer.create(
									CoreService.this,
									R.raw.driver_cancel_order);
						}
						if (driverCancelOrderTaxiSound != null) {
							driverCancelOrderTaxiSound.start();
						}
					}
				}
			}
		}

	}

	private MediaPlayer locationUpdateFailedSound = null;
	/**
	 * One lazily created player per clip, kept for the service's lifetime and restarted on each
	 * matching event.
	 */
	private MediaPlayer newCallSoundForDriver = null;
	private MediaPlayer newCallSoundForRider = null;
	private MediaPlayer newDriverSound = null;
	private MediaPlayer newTaxiSound = null;
	private MediaPlayer newRiderSound = null;
	private MediaPlayer riderCreateOrderTaxiSound = null;
	private MediaPlayer driverGrabOrderSound = null;
	private MediaPlayer riderCancelOrderTaxiSound = null;
	private MediaPlayer driverCancelOrderTaxiSound = null;
	private MediaPlayer mV2NewDispatchSound;

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false reports the error as unhandled, which by MediaPlayer's contract leads to
		// the completion callback.
		return false;
	}

	/**
	 * 登陆socket
	 */
	public void sendLoginPackage() {
		// Refuses to run without a key, just like connectSocket.
		if (SymeZaUtil.userModel == null
				|| StringUtil.isEmpty(SymeZaUtil.userModel.getKey())) {
			if (SymeZaUtil.isDebug)
				Log.i(TAG, "Usermodel is null or key is null");
			return;
		}
		// Marks a login as pending and not complete until the loginCallBack reply decides.
		isLogining = true;
		isLogined = false;
		JSONObject o = new JSONObject();
		try {
			// On a fresh object, accumulate behaves like put. The login payload is the key plus
			// the user type as a string, so type 2 sends signType "2".
			o.accumulate("key", SymeZaUtil.userModel.getKey());
			o.accumulate("signType",
					String.valueOf(SymeZaUtil.userModel.getUserType()));
			socketStatic.emit("login", o);
		} catch (JSONException e) {
			Log.e(TAG, "socket connect error : " + e.getMessage());
			// A JSON build failure closes the socket, and the resulting disconnect callback resets
			// the rest of the state.
			socketStatic.disconnect();
		}
	}

	/**
	 * 结束服务
	 */
	public void endService() {
		// Only closes the socket and clears isLogined. socketStatic and isLogining are reset by
		// whichever disconnect callback follows.
		if (null != socketStatic) {
			socketStatic.disconnect();
		}
		isLogined = false;
	}

	@Override
	public void onCreate() {
		if (SymeZaUtil.isDebug)
			Log.v(TAG, "CoreService Started.");
		// The null check keeps the receiver from being registered twice. The permission argument
		// means only senders holding socketevent can trigger a reconnect.
		CoreServiceIsAlive = true;
		if (null == mReconnectListener) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(RE_CONNECT_SOCKET_BROADCAST);
			mReconnectListener = new ReconnectSocketListener();
			registerReceiver(mReconnectListener, intentFilter,
					"com.symeza.symeza.cn_wh_10015.socketevent", null);
		}
		notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		// The shared notification gets its icon and auto-cancel flag once here, so every notice
		// disappears when tapped.
		notification = new Notification();
		notification.icon = R.drawable.icon_notification;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// 在后台连接socket
		startService();
	}

	/**
	 * Maps an event to the CONTENT_STATUS of the screen that cares about it, for comparison with
	 * the STATUS_ constants. RESERVE_TASK_CANCELED depends on user type, and unlisted events fall
	 * back to Content's status.
	 */
	private int progressStatus(String eventType) {
		if ("NEW_REAL_TIME_DRIVER".equals(eventType)
				|| "NEW_REAL_TIME_RIDER".equals(eventType)
				|| "NEW_REAL_TIME_TAXI".equals(eventType)
				|| "NEW_RIDE_CALL".equals(eventType)) {
			return Content.CONTENT_STATUS;
		} else if ("NEW_RESERVE".equals(eventType)) {
			return OrderTaxiForDriverOrderListActivity.CONTENT_STATUS;
		} else if ("RESERVE_TASK_CREATED".equals(eventType)) {
			return AppointCallCarActivity.CONTENT_STATUS;
		} else if ("RESERVE_TASK_CANCELED".equals(eventType)) {
			if (2 == SymeZaUtil.userModel.getUserType()) {
				return OrderTaxiForDriverOrderListActivity.CONTENT_STATUS;
			} else {
				return AppointCallCarActivity.CONTENT_STATUS;
			}
		} else if ("DELIVERY_TASK_ACCEPTED".equals(eventType)) {
			return RealTimeRiderWaitingGrabedMapActivity.CONTENT_STATUS;
		}
		return Content.CONTENT_STATUS;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (SymeZaUtil.isDebug)
			Log.i(TAG, "CoreService onStartCommand");
		// Re-marks the service alive on every start request, not only at creation.
		CoreServiceIsAlive = true;
		// 这里确保如果这个Service被kill掉之后，系统会为我们重新创建该Service
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Unregisters first so no reconnect request can arrive while the service shuts down, then
		// closes the socket and releases the connection wake lock.
		if (null != mReconnectListener) {
			unregisterReceiver(mReconnectListener);
			mReconnectListener = null;
		}
		CoreServiceIsAlive = false;
		endService();
		if (null != mWakeLock) {
			mWakeLock.release();
		}
		if (SymeZaUtil.isDebug)
			Log.v(TAG, "CoreService Ended.");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class CoreServiceBinder extends Binder {
		/**
		 * Gives bound clients the running instance, so they can call sendMessage or connectSocket
		 * directly.
		 */
		public CoreService getService() {
			return CoreService.this;
		}
	}

	/**
	 * 监听器
	 * 
	 */
	private class ReconnectSocketListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast carrying RE_CONNECT_SOCKET_BROADCAST starts a new attempt, subject to
			// connectSocket's own key and isLogining checks.
			if (SymeZaUtil.isDebug)
				Log.i(TAG, "receieve reconnect socket broadcast");
			if (null != intent) {
				String action = intent.getAction();
				// 接收socket连接的是否的广播
				if (RE_CONNECT_SOCKET_BROADCAST.equals(action)) {
					connectSocket();
				}
			}
		}
	}
}
