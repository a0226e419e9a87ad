/*
 * Robolectric tests of EW6Activity: startup view, touch forwarding, rendering gated by
 * ecRender.isAppRunning, and screen cutout detection. Engine calls are read back from the log
 * through Engine.
 */
package com.lanmerix.ew6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class EW6ActivityTest {
	private ActivityController<EW6Activity> controller;
	private EW6Activity activity;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(EW6Activity.class).setup();
		activity = controller.get();
	}

	@Test
	public void startShowsGameViewAndTouchReachesEngine() throws Exception {
		assertEquals("com.lanmerix.ew6", activity.getPackageName());
		// The activity shows no action bar.
		assertNull(activity.getActionBar());
		// The GL view is the first child of the content root.
		assertSame(EW6Activity.mGLView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// An ACTION_DOWN at (12, 34) for pointer id 0 reaches the engine as nativeTouch(0, 12.0,
		// 34.0, 0).
		EW6Activity.mGLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12f, 34f, 0));
		assertTrue(Engine.received("nativeTouch(0, 12.0, 34.0, 0)"));
	}

	@Test
	public void rendererDrawsOnlyWhileAppRuns() {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		ecRender render = new ecRender();
		render.onSurfaceCreated(null, null);
		render.onSurfaceChanged(null, 640, 360);
		// nativeInit gets the full real display size, then the surface change gives
		// nativeResize(640, 360) and the first frame one nativeRender.
		render.onDrawFrame(null);
		controller.pause();
		// After pause, isAppRunning is false, so this frame adds no call to the list.
		render.onDrawFrame(null);
		assertEquals(Arrays.asList("nativeInit(" + metrics.widthPixels + ", " + metrics.heightPixels + ", 1, false)",
				"nativeResize(640, 360)", "nativeRender()"), Engine.calls());
	}

	@Test
	public void screenCutoutOnlyOnOppoWithTheFeature() {
		ShadowBuild.setBrand("oppo");
		// The oppo brand alone is not enough; the system feature must also be present.
		assertFalse(ecRender.isScreenCutout());
		shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
		assertTrue(ecRender.isScreenCutout());
		ShadowBuild.setBrand("Google");
		// The same feature under another brand gives false.
		assertFalse(ecRender.isScreenCutout());
	}
}
