/*
 * Runs TiredBirds under Robolectric and drives it the way the native game does, with string
 * commands through onBlaCommand. It checks the results the platform shadows record: view size,
 * process kill, vibration, leaderboard logs and started activities. It also checks the messages
 * collected in GameShadow.told. The Facebook tests follow one session through login, a reused
 * session, requests, dialogs, logout and activity recreation.
 */
package com.dalrotor.funnyfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;

import com.dalrotor.lib.Cocos2dxGLSurfaceView;
import com.dalrotor.lib.GameShadow;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.R;
import com.openfeint.api.ui.Dashboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class TiredBirdsTest {
	private TiredBirds activity;

	@Before
	public void start() {
		// told is shared across tests, so it is cleared first; indexes such as told.get(0) then
		// refer to this test's messages.
		GameShadow.told.clear();
		activity = Robolectric.buildActivity(TiredBirds.class).setup().get();
	}

	private static void send(String... command) {
		// The command is only queued on the main looper here. Idling runs it, so its effects are
		// in place before any assertion.
		TiredBirds.onBlaCommand(command);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startFindsTheGameViewAndTakesItsSizeAfterLayout() {
		Cocos2dxGLSurfaceView view = (Cocos2dxGLSurfaceView) activity.findViewById(R.id.game_gl_surfaceview);
		// The view has a size only after the layout pass that idling runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.getWidth() > 0);
		assertEquals(view.getWidth(), activity.screenWidth);
		assertEquals(view.getHeight(), activity.screenHeight);
		assertEquals(activity, OpenFeint.getContext());
	}

	@Test
	public void exitKillsTheProcess() {
		send("exit");
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void vibrateVibrates300ms() {
		send("vibrate");
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void changeCommandsSubmitToTheirLeaderboardsAndViewrankingOpensTheDashboard() {
		send("changemoney", "1");
		send("changemission", "2");
		send("changewr", "3");
		send("changescore", "4");
		// Each change command is expected to log its score and leaderboard id, then a success
		// line, in this order. The test compares the tag's whole log, so no other line may appear.
		String[] expected = {"SubmitScore(1) on 1001606", "Leaderboard submit score: success!",
				"SubmitScore(2) on 1001626", "Leaderboard submit score: success!",
				"SubmitScore(3) on 1001616", "Leaderboard submit score: success!",
				"SubmitScore(4) on 1001586", "Leaderboard submit score: success!"};
		assertEquals(String.join("\n", expected), String.join("\n",
				ShadowLog.getLogsForTag("debug info").stream().map(l -> l.msg).toArray(String[]::new)));

		send("viewranking");
		assertEquals(Dashboard.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void fbloginAsksForThePermissionsAndReportsTheSession() {
		// The last argument is a colon-separated permission list that must reach the login screen
		// as a comma-separated scope, so "email:publish_stream" becomes "email,publish_stream".
		send("fblogin", "false", "appid", "email:publish_stream");
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("email,publish_stream", login.intent.getStringExtra("scope"));
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "tok").putExtra("expires_in", "0"));
		assertEquals("loginSuccess tok 0", GameShadow.told.get(0));

		// With a session already open, a second login reports it again and starts no login screen.
		send("fblogin", "false", "appid", "email");
		assertEquals("loginSuccess tok 0", GameShadow.told.get(1));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void facebookCommandsGoThroughTheHandler() throws Exception {
		// A token saved in the activity's preferences lets the login succeed without the login
		// screen.
		activity.getPreferences(Context.MODE_PRIVATE).edit().putString("access_token", "tok").commit();
		send("fblogin", "false", "appid", "email");
		send("fbrequest", "r1", "me");
		// The request's answer is awaited, whereas the feed dialog's success is checked straight
		// after send.
		GameShadow.waitFor("requestSuccess r1 {\"path\":\"me\",\"access_token\":\"tok\"}");
		send("fbfeed", "f1", "friend", "pic.png", "Fish", "A game", "https://example.com/");
		assertTrue(GameShadow.told.contains("dialogSuccess f1"));
		send("fblogout");
		GameShadow.waitFor("logoutSuccess");
		send("fblogin", "false", "appid", "email");
		// After logout the saved session is gone, so login opens the login screen again.
		assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void fbloginAfterRecreationLogsInThroughTheNewActivity() {
		// The recreated activity replaces the one built in start(). The login result it receives
		// must still reach the game, with a missing expires_in reported as 0.
		ActivityController<TiredBirds> controller = Robolectric.buildActivity(TiredBirds.class).setup();
		controller.recreate();
		send("fblogin", "false", "appid", "email");
		shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().putExtra("access_token", "tok"));
		assertEquals("loginSuccess tok 0", GameShadow.told.get(0));
	}
}
