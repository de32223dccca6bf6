/*
 * Runs TiredBirds under Robolectric and sends the game's commands through
 * Cocos2dxActivity.onBlaCommand, idling the main looper so they run. The tests check window flags,
 * the GL view and its renderer, pausing with the activity, vibration, leaderboard logs, the
 * dashboard, Facebook login, requests and dialogs, and buying with and without a bound store. They
 * also check alarm notifications, opening a URL, and exiting. Results the activity hands back to
 * the game are read from GameShadow.told, which start() clears before every test.
 */
package com.dalrotor.funnyfish2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.vending.billing.InAppBillingService;
import com.dalrotor.lib.Cocos2dxActivity;
import com.dalrotor.lib.Cocos2dxGLSurfaceView;
import com.dalrotor.lib.Cocos2dxRenderer;
import com.dalrotor.lib.GameShadow;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.ui.Dashboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class TiredBirdsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so tests can pause and resume the activity.
	 */
	private ActivityController<TiredBirds> controller;
	private TiredBirds activity;

	@Before
	public void start() {
		GameShadow.told.clear();
		controller = Robolectric.buildActivity(TiredBirds.class).setup();
		activity = controller.get();
	}

	/** Sends a command the way the game does, then runs the UI thread. */
	private static void send(String... command) {
		Cocos2dxActivity.onBlaCommand(command);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * True when any line under the "debug info" tag equals the message exactly, in any order.
	 */
	private boolean logged(String message) {
		return ShadowLog.getLogsForTag("debug info").stream().anyMatch(l -> l.msg.equals(message));
	}

	@Test
	public void startShowsTheGameFullScreenAndPausesItWithTheActivity() {
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// The GL view is the first child of the first child of the content view.
		ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		Cocos2dxGLSurfaceView view = (Cocos2dxGLSurfaceView) frame.getChildAt(0);
		// GLSurfaceView has no getter for its renderer, so the private field is read by
		// reflection.
		assertTrue(ReflectionHelpers.getField(view, "mRenderer") instanceof Cocos2dxRenderer);
		assertEquals(activity, OpenFeint.getContext());
		GameShadow.GLView gl = Shadow.extract(view);
		controller.pause();
		assertTrue(gl.paused);
		controller.resume();
		assertFalse(gl.paused);
	}

	@Test
	public void commandsRunOnTheUiThreadAndUnknownOnesChangeNothing() {
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// The command is called without idling: the vibrator is still at 0 ms, which shows the
		// work waits for the main looper.
		Cocos2dxActivity.onBlaCommand(new String[] {"vibrate"});
		assertEquals(0, shadowOf(vibrator).getMilliseconds());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(300, shadowOf(vibrator).getMilliseconds());

		// An unknown command must leave the activity running, start nothing and tell the game
		// nothing.
		send("dance", "1");
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(GameShadow.told.isEmpty());
	}

	@Test
	public void changeCommandsSubmitToTheAppsLeaderboardsAndViewrankingOpensTheDashboard() {
		send("changemoney", "11");
		send("changemission", "12");
		send("changewr", "13");
		send("changescore", "14");
		// Each change command goes to its own leaderboard id, and each of the four submits logs
		// one success line.
		assertTrue(logged("SubmitScore(11) on 1143797"));
		assertTrue(logged("SubmitScore(12) on 1143787"));
		assertTrue(logged("SubmitScore(13) on 1143817"));
		assertTrue(logged("SubmitScore(14) on 1143777"));
		assertEquals(4, ShadowLog.getLogsForTag("debug info").stream()
				.filter(l -> l.msg.equals("Leaderboard submit score: success!")).count());

		send("viewranking");
		assertEquals(Dashboard.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void fbloginReusesTheSavedTokenWhenTheGameGivesIt() {
		// The expiry is 3,600,000 ms ahead, one hour from now, so the saved session is still valid
		// when it is read.
		long expires = System.currentTimeMillis() + 3_600_000;
		activity.getPreferences(Context.MODE_PRIVATE).edit().putString("access_token", "saved")
				.putLong("access_expires", expires).commit();
		// The game passes the saved token, so login is reported at once with the stored expiry and
		// no login screen starts.
		send("fblogin", "false", "", "", "appid", "", "saved");
		assertEquals("loginSuccess saved " + expires, GameShadow.told.get(0));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void fbloginThroughTheLoginScreenSavesTheSessionOrReportsTheCancel() {
		// With no token passed, the login screen opens. A RESULT_OK answer is reported and the new
		// token is saved to preferences.
		send("fblogin", "false", "", "", "appid");
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "fresh").putExtra("expires_in", "0"));
		assertEquals("loginSuccess fresh 0", GameShadow.told.get(0));
		assertEquals("fresh", activity.getPreferences(Context.MODE_PRIVATE).getString("access_token", null));

		// The token passed here differs from the saved one, so the login screen opens again. Its
		// cancel reaches the game as "loginFailed onCancel".
		send("fblogin", "true", "", "", "appid", "", "other");
		login = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		assertEquals("loginFailed onCancel", GameShadow.told.get(1));
	}

	@Test
	public void facebookCommandsAfterLoginReportTheirResultsWithTheirIds() throws Exception {
		activity.getPreferences(Context.MODE_PRIVATE).edit().putString("access_token", "tok").commit();
		send("fblogin", "false", "", "", "appid", "", "tok");

		send("fbrequest", "r1", "me/friends");
		// The expected JSON has the slash in the path escaped as \/.
		GameShadow.waitFor("requestSuccess r1 {\"path\":\"me\\/friends\",\"access_token\":\"tok\"}");
		// The trailing argument has no value after it, and the dialog still reports success.
		send("fbdialog", "d1", "apprequests", "message", "hi", "title", "Play", "unpaired");
		send("fbfeed", "f1", "friend", "pic.png", "Fish", "A game", "https://example.com/");
		assertTrue(GameShadow.told.contains("dialogSuccess d1"));
		assertTrue(GameShadow.told.contains("dialogSuccess f1"));
		send("fblogout");
		GameShadow.waitFor("logoutSuccess");
		// After logout, even the same saved token leads to the login screen.
		send("fblogin", "false", "", "", "appid", "", "tok");
		assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void facebookRequestOrDialogBeforeLoginFailsWithItsId() throws Exception {
		// Before any login, the dialog fails straight away, while the request's failure is
		// awaited.
		send("fbdialog", "d2", "apprequests", "message", "hi");
		assertEquals("dialogFailed d2", GameShadow.told.get(0));
		send("fbrequest", "r2", "me");
		GameShadow.waitFor("requestFailed r2 onFacebookError");
	}

	@Test
	public void buyWithThePlayStoreIsAnsweredUnpaid() throws Exception {
		// Binds the given store under the Play Store's component. start() then builds a new
		// activity that sets up billing with it, and idling delivers the connection.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), new InAppBillingService());
		start();
		shadowOf(Looper.getMainLooper()).idle();
		send("buy", "gem");
		// The store never completes a payment, so the game hears a cancel for the item, after the
		// inventory query succeeded.
		GameShadow.waitFor("buyItemCancel gem");
		assertTrue(logged("Query inventory was successful."));
	}

	@Test
	public void buyWithoutBillingIsCancelled() throws Exception {
		send("buy", "gem");
		GameShadow.waitFor("buyItemCancel gem");
	}

	@Test
	public void alarmSchedulesTheNotificationWhichOpensTheApp() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The second alarm replaces the first: one remains, due 5,000 ms after now on the
		// elapsed-realtime clock.
		send("alarm", "60000", "first");
		send("alarm", "5000", "Come back");
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
		assertEquals(SystemClock.elapsedRealtime() + 5000, alarm.getTriggerAtMs());

		// Firing the alarm posts a notification under the id R.string.notification. Its ticker and
		// content text are the alarm's message, and tapping it opens TiredBirds.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.string.notification);
		assertEquals("Come back", n.tickerText.toString());
		assertEquals("Come back", shadowOf(n).getContentText().toString());
		assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle().toString());
		assertEquals("icon", app.getResources().getResourceEntryName(n.icon));
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		assertEquals(TiredBirds.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		send("alarm", "5000", "again");
		// Cancelling clears the alarm just scheduled.
		new NotificationSender(app).cancelAlarms();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void openurlViewsTheUrl() {
		send("openurl", "https://example.com/fish");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/fish", view.getDataString());
	}

	@Test
	public void exitFinishesAndEndsTheProcess() {
		// System.exit is turned into an exception so the test JVM survives. The earlier manager is
		// restored in finally so later tests run without the trap.
		SecurityManager before = System.getSecurityManager();
		ExitTrap trap = new ExitTrap();
		System.setSecurityManager(trap);
		try {
			send("exit");
		} catch (SecurityException e) {
			Log.d("test", "exit trapped");
		} finally {
			System.setSecurityManager(before);
		}
		assertTrue(activity.isFinishing());
		assertEquals(Integer.valueOf(0), trap.status);
	}

	/** Turns System.exit into an exception; left uninstrumented, as it runs inside the JVM's checks. */
	@DoNotInstrument
	private static class ExitTrap extends SecurityManager {
		Integer status;

		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int code) {
			// The code is recorded before the throw, so the test can read the exit status.
			status = code;
			throw new SecurityException("exit trapped");
		}
	}
}
