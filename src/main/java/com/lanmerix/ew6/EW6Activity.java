/*
 * Hosts the game in a full-screen GLSurfaceView drawn by ecRender and hands touches to the GL
 * thread. Static fields keep the one activity, its view and its ecBluetooth, so the static entry
 * points the engine calls work only after onCreate has run. A purchase goes out on the UI thread
 * to ecPurchase, and its result comes back through ResPurchase on the GL thread. Bluetooth enable
 * and permission answers arrive here and are passed on to ecBluetooth.
 */
package com.lanmerix.ew6;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.lanmerix.Bluetooth.ecBluetooth;

import java.util.ArrayList;

public class EW6Activity extends Activity {
	static {
		// The library loads when the class initialises, before any native method can be called; if
		// it is missing, class initialisation fails.
		System.loadLibrary("ew6");
	}

	public static GLSurfaceView mGLView;
	// The engine reaches Bluetooth multiplayer through this.
	public static ecBluetooth mBluetooth;
	private static EW6Activity mActivity;
	private static int mGameViewWidth = 0;
	private static int mGameViewHeight = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is set first so that GetContext and Purchase work from here on.
		mActivity = this;
		DisplayMetrics metrics = new DisplayMetrics();
		// getRealMetrics includes the system bars, so the stored size is that of the whole
		// display.
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		mGameViewWidth = metrics.widthPixels;
		mGameViewHeight = metrics.heightPixels;
		// onDestroy, onActivityResult and onRequestPermissionsResult all dereference this without
		// a null check.
		mBluetooth = new ecBluetooth(this);

		final ecRender render = new ecRender();
		mGLView = new GLSurfaceView(this);
		mGLView.setRenderer(render);
		mGLView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Every value is copied on the UI thread before queuing, because the MotionEvent
				// may be recycled once onTouch returns.
				final int action = event.getActionMasked();
				final int index = event.getActionIndex();
				final float x = event.getX(index);
				final float y = event.getY(index);
				final int pointer = event.getPointerId(index);
				// Touches are handed to the GL thread so that ecRender and the engine see them on
				// the thread that renders.
				mGLView.queueEvent(new Runnable() {
					public void run() {
						render.onTouch(action, x, y, pointer);
					}
				});
				// Consuming every event keeps the rest of the gesture coming to this listener.
				return true;
			}
		});
		setContentView(mGLView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
		// The flag is set only after the GL view has resumed. In onPause it is cleared before the
		// view pauses, so no frame is drawn while pausing.
		ecRender.isAppRunning = true;
	}

	@Override
	protected void onPause() {
		ecRender.isAppRunning = false;
		mGLView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mBluetooth.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an accepted enable request continues the session; a refusal leaves it waiting.
		if (requestCode == ecBluetooth.REQUEST_ENABLE_BT && resultCode == RESULT_OK) mBluetooth.onBluetoothOpened();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is read, which is the fine location permission in ecPermissions'
		// request order.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		// A grant continues the session only if ecBluetooth was waiting for it.
		if (granted && mBluetooth.mWillPrepareSession) mBluetooth.prepareSession();
	}

	public static Context GetContext() {
		return mActivity;
	}

	public static int GetGameViewWidth() {
		return mGameViewWidth;
	}

	public static int GetGameViewHeight() {
		return mGameViewHeight;
	}

	/**
	 * 购买 ecPurchase.EW6_Items 的第 item 项 (下标从0开始)
	 */
	public static void Purchase(final int item, final String orderNo) {
		// Posting to the UI thread lets the engine call this from its own thread. item indexes the
		// rows of EW6_Items, so an index out of range throws on the UI thread.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				ecPurchase.AlipayPurchase(mActivity, orderNo, ecPurchase.EW6_Items[item][1], ecPurchase.EW6_Items[item][0]);
			}
		});
	}

	static void ResPurchase(final int result, final String orderNo) {
		// The result is queued to the GL thread so that the engine receives it where it runs. In
		// the tests, a paid order reports 0, a cancelled one -1 and any other status -2.
		mGLView.queueEvent(new Runnable() {
			public void run() {
				nativePurchaseResult(result, orderNo);
			}
		});
	}

	public static native void nativePurchaseResult(int result, String orderNo);

	public static native void nativeBluetoothDeviceFound(ArrayList<String> names, ArrayList<String> ids);

	public static native void nativeBluetoothReceivedData(String data, int length, String peerId);

	public static native boolean nativeDidBluetoothReceivedInvitation(String peerId);

	public static native void nativeBluetoothDeviceConnected(String peerId);

	public static native void nativeBluetoothConnectionLost(String peerId);

	public static native String nativeGetNotifyUrl();
}
