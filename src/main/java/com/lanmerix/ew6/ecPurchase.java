/*
 * Starts an Alipay payment for an in-game item and reports the outcome back to EW6Activity.
 * AlipayPurchase builds a string of key="value" pairs joined by "&", signs it with RSA and
 * URL-encodes only the signature. It then calls PayTask.payV2 on a new thread and posts the result
 * map to alipayHandler. The handler reads the status and the order number, shows a toast and calls
 * EW6Activity.ResPurchase with one of the PAY_RESULT codes. The static fields TEMP_PRICE,
 * TEMP_ITEM and ODER_NO carry the current purchase from the request to that callback, so each
 * purchase overwrites the last.
 */
package com.lanmerix.ew6;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lanmerix.alipay.PayResult;
import com.lanmerix.alipay.SignUtils;
import com.lanmerix.lib.ecUmeng;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

class ecPurchase {
	/**
	 * Set by AlipayPurchase and read only in the success branch of alipayHandler, to report the
	 * price and item to ecUmeng.
	 */
	private static double TEMP_PRICE = 0.00;
	private static String TEMP_ITEM = "";
	
	// 请注意元素下标从0开始
	static String[][] EW6_Items = {
		{"欧陆战争6 - 威灵顿公爵", "60.00"},
		{"欧陆战争6 - 布吕歇尔", "72.00"},
		{"欧陆战争6 - 拿破仑", "84.00"},
		{"欧陆战争6 - 128勋章", "6.00"},
		{"欧陆战争6 - 1000勋章", "42.00"},
		{"欧陆战争6 - 3500勋章", "128.00"},
		{"欧陆战争6 - 10000勋章", "328.00"},
		{"欧陆战争6 - 将领槽位", "6.00"},
		{"欧陆战争6 - 将领槽位", "6.00"},
		{"欧陆战争6 - 将领槽位", "6.00"},
		{"欧陆战争6 - 将领槽位", "6.00"},
	};
	
	/**
	 * Result codes passed to EW6Activity.ResPurchase: success 0, cancel -1 and unknown -2 are sent
	 * by alipayHandler.
	 */
	static final int PAY_RESULT_CANCEL = -1;
	static final int PAY_RESULT_FAILED = 1;
	
	private static final String PARTNER = "YOUR_PARTNER_ID";
	// 商户私钥
	private static final String RSA_PRIVATE = "YOUR_RSA_PRIVATE_KEY";

	// 商户PID
	private static final String SELLER = "YOUR_SELLER_ID";

	private static boolean useAlipayOrder() {
		return false;
	}

	/**
	 * Order number of the latest purchase, set on the pay thread just before payV2;
	 * getOderNoFromResult returns it when it cannot parse the result.
	 */
	private static String ODER_NO = "";

	@SuppressLint("HandlerLeak") 
	private static Handler alipayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: { // 阿里支付回调，处理定单支付完成事件。
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				// The order number is parsed back out of the signed request that the SDK echoes in
				// its result, not taken from ODER_NO, unless parsing fails.
				String oderNo = getOderNoFromResult(payResult.getResult());
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(EW6Activity.GetContext(), "支付成功", Toast.LENGTH_SHORT).show();
					EW6Activity.ResPurchase(ecPurchase.PAY_RESULT_SUCCESS, oderNo);
					// Analytics are recorded only on success, using the price and item stored by
					// the most recent AlipayPurchase call.
					ecUmeng.Purchase(TEMP_PRICE, TEMP_ITEM, 1, TEMP_PRICE, 2);
				} else {
					if (TextUtils.equals(resultStatus, "6001")) {
						Toast.makeText(EW6Activity.GetContext(), "支付取消", Toast.LENGTH_SHORT).show();
						EW6Activity.ResPurchase(ecPurchase.PAY_RESULT_CANCEL, oderNo);
					} else {
						// 其他值判断为支付失败
						Toast.makeText(EW6Activity.GetContext(), "支付失败", Toast.LENGTH_SHORT).show();
						// Any status other than "9000" or "6001", including a null status, is
						// reported as PAY_RESULT_UNKNOW.
						EW6Activity.ResPurchase(PAY_RESULT_UNKNOW, oderNo);
					}
				}
			}
			break;
			default:
				break;
			}
		};
	};

	// 获取回调的订单号
	private static String getOderNoFromResult(String result)
	{
		// Fallback: if result is null or has no `"&subject=` marker, substring or indexOf throws
		// and this stored number is returned.
		String oderNo = ODER_NO;
		try
		{
			String startFlag = "&out_trade_no=\"";
			String endFlag = "\"&subject=";
			// Takes the text between the quotes of out_trade_no. For
			// `...&out_trade_no="A17"&subject="x"...` the start is just past the 15-character
			// start marker and the end is the last `"&subject=`, giving "A17". This depends on
			// getOrderInfo putting subject right after out_trade_no.
			oderNo = result.substring(result.indexOf(startFlag) + startFlag.length(), result.lastIndexOf(endFlag));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return oderNo;
	}

	/**
	 * create the order info. 创建订单信息
	 *
	 */
	private static String getOrderInfo(String oderNo, String subject,
                                       String body, String price) {

		// 签约合作者身份ID
		String orderInfo = "partner=" + "\"" + PARTNER + "\"";

		// 签约卖家支付宝账号
		orderInfo += "&seller_id=" + "\"" + SELLER + "\"";
		
		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + getOutTradeNo(useAlipayOrder(), oderNo) + "\"";

		// 商品名称
		orderInfo += "&subject=" + "\"" + subject + "\"";

		// 商品详情
		orderInfo += "&body=" + "\"" + body + "\"";

		// 商品金额
		orderInfo += "&total_fee=" + "\"" + price + "\"";

		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + EW6Activity.nativeGetNotifyUrl() + "\"";

		// 服务接口名称， 固定值
		orderInfo += "&service=\"mobile.securitypay.pay\"";

		// 支付类型， 固定值
		orderInfo += "&payment_type=\"1\"";

		// 参数编码， 固定值
		orderInfo += "&_input_charset=\"utf-8\"";

		// 设置未付款交易的超时时间
		orderInfo += "&it_b_pay=\"5m\"";

		// 支付宝处理完请求后，当前页面跳转到商户指定页面的路径
		orderInfo += "&return_url=\"m.alipay.com\"";

		// The field order matters: getOderNoFromResult expects `"&subject=` to follow the
		// out_trade_no value directly. The SDK receives this exact string, so reordering it or
		// adding fields changes what is signed.
		return orderInfo;
	}

	/**
	 * get the out_trade_no for an order. 生成商户订单号
	 *
	 */
	private static String getOutTradeNo(boolean useAlipayOrder, String oderNo) {
		// useAlipayOrder always returns false, so the caller's order number is what goes into
		// out_trade_no.
		if (useAlipayOrder) {
			SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss",
					Locale.CHINESE);
			Date date = new Date();
			String key = format.format(date);

			Random r = new Random();
			key = key + r.nextInt();
			key = key.substring(0, 15);
			return key;
		} else {
			return oderNo;
		}
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 *
	 * @param content
	 *            待签名订单信息
	 */
	private static String sign(String content) {
		// Signs the unencoded order string; AlipayPurchase URL-encodes the signature only after
		// this call.
		return SignUtils.sign(content, RSA_PRIVATE, false);
	}

	/**
	 * get the sign type we use. 获取签名方式
	 *
	 */
	private static String getSignType() {
		return "sign_type=\"RSA\"";
	}

	static void AlipayPurchase(final Activity activity, String oderNo, String price, String item){
		// Parses the price before any order is built, so a non-numeric price throws
		// NumberFormatException and no payment starts.
		TEMP_PRICE = Double.parseDouble(price);
		TEMP_ITEM = item;

		String orderInfo = getOrderInfo(oderNo, item, item, price);
		System.out.println(orderInfo);

		String sign = sign(orderInfo);
		try {
			/**
			 * 仅需对sign 做URL编码
			 */
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, the raw signature is still appended to payInfo.
			e.printStackTrace();
		}

		/**
		 * 完整的符合支付宝参数规范的订单信息
		 */
		final String payInfo = orderInfo + "&sign=" + "\"" + sign + "\"" + "&"
				+ getSignType();

		// payV2 is called with the full signed string and true; its map is wrapped in a
		// SDK_PAY_FLAG message for alipayHandler.
		Runnable payRunnable = new Runnable() {
			public void run() {
				ODER_NO = oderNo;
				// 构造PayTask 对象
				PayTask alipay = new PayTask(activity);
				// 调用支付接口，获取支付结果
				Map<String, String> result = alipay.payV2(payInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				alipayHandler.sendMessage(msg);
			}
		};

		// 在子线程中调用支付接口
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
	
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_AUTH_FLAG = 2;

	private static final int PAY_RESULT_SUCCESS = 0;
	private static final int PAY_RESULT_UNKNOW = -2;

}
