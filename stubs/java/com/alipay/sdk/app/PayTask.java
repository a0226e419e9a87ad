/*
 * Stand-in for Alipay's payment SDK (a billing service is not rebuilt here). payV2 pays nothing:
 * it answers "6001" (cancelled by the user) unless a test's own call to setResultStatus sets
 * another status; with "9000" its result carries the order string, as a paid order's does.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
	private static String sResultStatus = "6001";

	public static void setResultStatus(String resultStatus) {
		sResultStatus = resultStatus;
	}

	/**
	 * The activity is ignored here, while Alipay's PayTask uses it to show its payment pages.
	 */
	public PayTask(Activity activity) {
	}

	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Log.i("PayTask", "payV2: " + orderInfo);
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", sResultStatus);
		result.put("result", "9000".equals(sResultStatus) ? orderInfo : "");
		return result;
	}
}
