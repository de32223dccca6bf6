package com.dalrotor.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Records what the game is told through Cocos2dxActivity's native calls. */
@Implements(Cocos2dxActivity.class)
public class GameShadow extends ShadowActivity {
	/** What the game was told, in order; cleared by each test. */
	public static final List<String> told = new CopyOnWriteArrayList<String>();

	/** Runs the UI thread until the game has been told entry; fails after five seconds. */
	public static void waitFor(String entry) throws InterruptedException {
		waitFor(() -> told.contains(entry));
		if (!told.contains(entry)) {
			fail("game not told " + entry + "; told " + told);
		}
	}

	/** Runs the UI thread until done holds, for five seconds at most. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Implementation
	protected static void onFacebookLoginSuccess(String accessToken, long expires) {
		told.add("loginSuccess " + accessToken + " " + expires);
	}

	@Implementation
	protected static void onFacebookLoginFailed(String why) {
		told.add("loginFailed " + why);
	}

	@Implementation
	protected static void onFacebookRequestSuccess(String reqId, String response) {
		told.add("requestSuccess " + reqId + " " + response);
	}

	@Implementation
	protected static void onFacebookRequestFailed(String reqId, String why) {
		told.add("requestFailed " + reqId + " " + why);
	}

	@Implementation
	protected static void onFacebookDialogSuccess(String reqId) {
		told.add("dialogSuccess " + reqId);
	}

	@Implementation
	protected static void onFacebookDialogFailed(String reqId) {
		told.add("dialogFailed " + reqId);
	}

	@Implementation
	protected static void onFacebookLogoutSuccess() {
		told.add("logoutSuccess");
	}

	@Implementation
	protected static void onFacebookLogoutFailed(String why) {
		told.add("logoutFailed " + why);
	}

	@Implementation
	protected static void onBuyItem(String sku) {
		told.add("buyItem " + sku);
	}

	@Implementation
	protected static void onBuyItemCancel(String sku) {
		told.add("buyItemCancel " + sku);
	}

	/** Shows whether the GL view was last paused or resumed. */
	@Implements(GLSurfaceView.class)
	public static class GLView extends ShadowGLSurfaceView {
		public boolean paused;

		@Implementation
		protected void onPause() {
			paused = true;
		}

		@Implementation
		protected void onResume() {
			paused = false;
		}
	}
}
