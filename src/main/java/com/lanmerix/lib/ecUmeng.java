/*
 * Passes a purchase's money, item, count, price and source straight to UMGameAgent.pay.
 */
package com.lanmerix.lib;

import com.umeng.analytics.game.UMGameAgent;

public class ecUmeng {
	public static void Purchase(double money, String item, int number, double price, int source) {
		UMGameAgent.pay(money, item, number, price, source);
	}
}
