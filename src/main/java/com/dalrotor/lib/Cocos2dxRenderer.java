/*
 * Passes the GL surface's size changes and frame draws straight to native code.
 */
package com.dalrotor.lib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Hands the surface size and each frame to the native game. */
public class Cocos2dxRenderer implements GLSurfaceView.Renderer {

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// GLSurfaceView calls this on its GL thread after creation and after each size change.
		nativeResize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		nativeRender();
	}

	private static native void nativeResize(int width, int height);

	private static native void nativeRender();
}
