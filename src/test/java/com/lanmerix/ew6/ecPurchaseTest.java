/*
 * Tests purchases made through EW6Activity.Purchase against the payment result the code receives,
 * the order string PayTask logs and the pay event UMGameAgent logs. It also checks that SignUtils
 * signatures verify for both algorithms.
 */
package com.lanmerix.ew6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alipay.sdk.app.PayTask;
import com.lanmerix.alipay.SignUtils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ecPurchaseTest {
	private static final String ITEM = "欧陆战争6 - 128勋章";

	@Before
	public void setUp() {
		// Building the activity sets the static mActivity and mGLView that Purchase and Engine
		// use.
		Robolectric.buildActivity(EW6Activity.class).setup();
	}

	@After
	public void unpaid() {
		// PayTask keeps its status in a static field across tests, so it is reset here.
		PayTask.setResultStatus("6001");
	}

	@Test
	public void unpaidOrderIsCancelled() throws Exception {
		EW6Activity.Purchase(3, "A1001");
		assertTrue(Engine.received("nativePurchaseResult(-1, A1001)"));
		String order = ShadowLog.getLogsForTag("PayTask").get(0).msg;
		// For item 3, the logged order carries the order number, the item name as both subject and
		// body, a total of 6.00 and the notify URL.
		assertTrue(order, order.contains("&out_trade_no=\"A1001\"&subject=\"" + ITEM + "\"&body=\"" + ITEM
				+ "\"&total_fee=\"6.00\"&notify_url=\"http://localhost:8080/ew6/notify\""));
	}

	@Test
	public void paidOrderIsCountedAndOtherStatusFails() throws Exception {
		PayTask.setResultStatus("9000");
		EW6Activity.Purchase(3, "A1001");
		assertTrue(Engine.received("nativePurchaseResult(0, A1001)"));
		// A paid order records one pay event of 6.0 with source 2.
		assertEquals("pay(6.0, " + ITEM + ", 1, 6.0, 2)", ShadowLog.getLogsForTag("UMGameAgent").get(0).msg);
		PayTask.setResultStatus("4000");
		EW6Activity.Purchase(3, "A1001");
		assertTrue(Engine.received("nativePurchaseResult(-2, A1001)"));
	}

	@Test
	public void signatureVerifiesAndUnreadableKeyGivesNone() throws Exception {
		// A fresh key pair is used, and each signature is checked with its public key.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String privateKey = Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.DEFAULT);
		for (boolean rsa2 : new boolean[] {false, true}) {
			Signature verifier = Signature.getInstance(rsa2 ? "SHA256withRSA" : "SHA1withRSA");
			verifier.initVerify(keys.getPublic());
			verifier.update("订单".getBytes("UTF-8"));
			assertTrue(verifier.verify(Base64.decode(SignUtils.sign("订单", privateKey, rsa2), Base64.DEFAULT)));
		}
		// A string that is not a valid encoded key yields "".
		assertEquals("", SignUtils.sign("订单", "YOUR_RSA_PRIVATE_KEY", false));
	}
}
