/*
 * Bridges a GLSurfaceView to native rendering code: each Renderer callback is forwarded to a
 * static native method. Surface creation calls nativeInit with the game view size read from
 * EW6Activity and a flag saying whether the screen has a cutout. Later size changes go to
 * nativeResize. Frames are drawn only while the static isAppRunning is true, and touches are
 * passed on unchanged. The cutout flag is worked out per device brand through reflection, package
 * features or the getprop command.
 */
package com.lanmerix.ew6;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Build;

import com.lanmerix.lib.ecLogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ecRender implements GLSurfaceView.Renderer {
	private static String TAG = "ecRender";

	/**
	 * Instance field initializers run before this body, so the logged sizes are the values already
	 * read from EW6Activity.
	 */
	ecRender() {
		ecLogUtil.ecLogInfo(TAG, "ecRender: GameViewWidth:" + mGameViewWidth + ", GameViewHeight:" + mGameViewHeight);
	}

	/**
	 * Static and shared by every ecRender; while false, onDrawFrame skips nativeRender.
	 */
	static boolean isAppRunning = false;

	@Override
	public void onDrawFrame(GL10 gl) {
		if (isAppRunning) {
			nativeRender();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Receives the real surface size, which may differ from the game view size given to
		// nativeInit.
		nativeResize(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Native init runs on each surface creation, and isScreenCutout is evaluated again each
		// time.
		nativeInit(mGameViewWidth, mGameViewHeight, 1, isScreenCutout());
	}

	void onTouch(int action, float x, float y, int index) {
		nativeTouch(action, x, y, index);
	}

	public static native void nativeInit(int width, int height, int mode, boolean isScreenCutout);
	
	public static native void nativeRender();

	public static native void nativeResize(int width, int height);

	public static native void nativeTouch(int action, float x, float y, int index);

	@SuppressLint("PrivateApi")
	public static boolean isScreenCutout()
	{
		{
			boolean result = false;
			// Locale.ROOT keeps the uppercase brand matching the case labels, whatever the device
			// locale.
			String DeviceBrand = Build.BRAND.toUpperCase(Locale.ROOT);
			ecLogUtil.ecLogInfo(TAG, "DeviceBrand:" + DeviceBrand);
			
			int index = -1;
			// An unlisted brand keeps index -1, matches no case in either switch, and returns
			// false.
			switch (DeviceBrand) {
				case "VIVO":
					index = 0;
					break;
				case "OPPO":
					index = 1;
					break;
				case "HUAWEI":
					index = 2;
					break;
				case "HONOR":
					index = 3;
					break;
				case "XIAOMI":
					index = 4;
					break;
			}

			switch (index) {
				case 0://VIVO
					try {
						Class ftFeature = Class.forName("android.util.FtFeature");
						Method method = ftFeature.getDeclaredMethod("isFeatureSupport", int.class);
						// For VIVO the two feature values are only printed and result stays false.
						boolean isNotchScreen = (boolean) method.invoke(ftFeature, 0x00000020);//是否有刘海
						boolean isRoundScreen = (boolean) method.invoke(ftFeature, 0x00000008);//是否有圆角
						System.out.println("notch:" + isNotchScreen + ", rounded:" + isRoundScreen);
						result = false;
					} catch (Exception e) {
						e.printStackTrace();
						result = false;
					}
					break;
				case 1://OPPO
					PackageManager packageManager = EW6Activity.GetContext().getPackageManager();
					// OPPO is reported as having a cutout only if the package manager lists this
					// system feature.
					if (packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism"))
						result = true;
					break;
				case 2://HUAWEI
				case 3://HONOR
				{
					try {
						// HUAWEI and HONOR share this branch; a missing class or method is caught
						// and gives false.
						Class<?> HwNotchSizeUtil = Class.forName("com.huawei.android.util.HwNotchSizeUtil");
						Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
						result = (boolean) get.invoke(HwNotchSizeUtil);
					} catch (Exception e) {
						e.printStackTrace();
						result = false;
					}
				}
					break;
				case 4://XIAOMI
				{
					String key = "ro.miui.notch";
					String value = null;
					BufferedReader reader = null;
					Process p;
					try {
						// Runs getprop and reads only the first output line.
						p = Runtime.getRuntime().exec("getprop " + key);
						reader = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
						value = reader.readLine();
						reader.close();
					} catch (IOException e) {
						ecLogUtil.ecLogError(TAG, "Unable to read sysprop " + key);
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// True only when the property is exactly "1"; an IOException or empty output
					// leaves value null and gives false.
					result = value != null && value.equals("1");
				}
					break;
			}

			ecLogUtil.ecLogInfo(TAG, "isScreenCutout:" + (result ? "true" : "false"));
			return result;
		}
	}

	private int mGameViewWidth = EW6Activity.GetGameViewWidth();
	private int mGameViewHeight = EW6Activity.GetGameViewHeight();
}
