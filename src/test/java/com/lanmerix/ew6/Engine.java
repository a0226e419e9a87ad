/*
 * Reads the native calls recorded under the log tag "ew6engine" and polls until an expected one
 * arrives.
 */
package com.lanmerix.ew6;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLog;

/** What the engine stand-in received, read from its log. */
public class Engine {
	public static List<String> calls() {
		List<String> calls = new ArrayList<String>();
		// Calls come back in log order.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ew6engine")) calls.add(item.msg);
		return calls;
	}

	/** Lets the main looper (and its clock), the app's threads and the GL thread run until the engine gets the call, for 5 s at most. */
	public static boolean received(String call) throws InterruptedException {
		// Each round advances the main looper clock by 10 ms and sleeps 10 ms, for 500 rounds.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			CountDownLatch latch = new CountDownLatch(1);
			// The latch counts down only after every GL event queued before it has run, so touches
			// and results queued earlier have reached the engine.
			EW6Activity.mGLView.queueEvent(latch::countDown);
			latch.await(5, TimeUnit.SECONDS);
			// The check looks at the whole list, so earlier calls do not hide a match.
			if (calls().contains(call)) return true;
			Thread.sleep(10);
		}
		return false;
	}
}
