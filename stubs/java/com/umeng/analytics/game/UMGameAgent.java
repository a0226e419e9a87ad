/*
 * Stand-in for Umeng's game analytics (an analytics service is not rebuilt here): pay logs the
 * event under the tag "UMGameAgent" and sends nothing.
 */
package com.umeng.analytics.game;

import android.util.Log;

public class UMGameAgent {
	public static void pay(double money, String item, int number, double price, int source) {
		Log.i("UMGameAgent", "pay(" + money + ", " + item + ", " + number + ", " + price + ", " + source + ")");
	}
}
