/*
 * Dispatches each message by its what code to the matching ecBluetooth method and passes msg.obj
 * as a String.
 */
package com.lanmerix.Bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanmerix.ew6.EW6Activity;

/**
 * Brings BluetoothChatService's news and the engine's send requests to ecBluetooth on the main thread.
 */
public class BluetoothHandler extends Handler {
	private ecBluetooth mBluetooth;

	public BluetoothHandler(EW6Activity activity, ecBluetooth bluetooth) {
		// Using the main looper makes every callback run on the UI thread, whichever thread sent
		// the message.
		super(Looper.getMainLooper());
		mBluetooth = bluetooth;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// This code must stay distinct from MESSAGE_READ, MESSAGE_CONNECTED and MESSAGE_LOST (2, 4
		// and 5).
		case 6:
			mBluetooth.doSendMessage((String) msg.obj);
			break;
		case BluetoothChatService.MESSAGE_READ:
			mBluetooth.BluetoothGotMessage((String) msg.obj);
			break;
		case BluetoothChatService.MESSAGE_CONNECTED:
			mBluetooth.OnBluetoothConnected((String) msg.obj);
			break;
		case BluetoothChatService.MESSAGE_LOST:
			mBluetooth.OnBluetoothConnectionLost((String) msg.obj);
			break;
		// Unknown codes are ignored.
		default:
			break;
		}
	}
}
