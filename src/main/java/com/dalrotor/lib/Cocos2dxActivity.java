package com.dalrotor.lib;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.WindowManager;

import com.dalrotor.funnyfish2.BlaCommandMessage;

/**
 * Java side of the native game: passes the game's commands to the running activity and declares
 * the calls that tell the game a result (implemented by libgame).
 */
public class Cocos2dxActivity extends Activity {

	/** Read in onCreate: false gives a full-screen window. */
	protected boolean hasStatusBar = true;
	protected int glver;
	public int screenWidth;
	public int screenHeight;

	private static Cocos2dxActivity sActivity;
	private static Handler sHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!hasStatusBar) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		sActivity = this;
		sHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				sActivity.handlerBlaCommand(((BlaCommandMessage) msg.obj).command);
			}
		};
	}

	/** Hands the engine the path of the package's APK, where it reads its assets. */
	public void setPackageName(String packageName) {
		try {
			nativeSetApkPath(getPackageManager().getApplicationInfo(packageName, 0).sourceDir);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static void vibrate(long ms) {
		((Vibrator) sActivity.getSystemService(VIBRATOR_SERVICE)).vibrate(ms);
	}

	/** The game's entry for commands; they run on the UI thread. */
	public static void onBlaCommand(String[] command) {
		sHandler.sendMessage(sHandler.obtainMessage(0, new BlaCommandMessage(command)));
	}

	protected void handlerBlaCommand(String[] command) {
	}

	private static native void nativeSetApkPath(String apkPath);

	protected static native void onFacebookLoginSuccess(String accessToken, long expires);

	protected static native void onFacebookLoginFailed(String why);

	protected static native void onFacebookRequestSuccess(String reqId, String response);

	protected static native void onFacebookRequestFailed(String reqId, String why);

	protected static native void onFacebookDialogSuccess(String reqId);

	protected static native void onFacebookDialogFailed(String reqId);

	protected static native void onFacebookLogoutSuccess();

	protected static native void onFacebookLogoutFailed(String why);

	protected static native void onBuyItem(String sku);

	protected static native void onBuyItemCancel(String sku);
}
