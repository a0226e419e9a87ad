/*
 * Runs one RFCOMM link at a time under a fixed service name and UUID. AcceptThread waits for an
 * incoming peer and ConnectThread dials one; either hands its socket to connected(), which stops
 * every other worker and starts a ConnectedThread that reads until the link ends. mState and the
 * three thread fields are guarded by this object's lock, and worker threads re-enter it through
 * connected() and lost(). Every worker marks itself cancelled before closing its socket, so the
 * IOException that its own close causes is not reported as a lost link.
 */
package com.lanmerix.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.lanmerix.lib.ecLogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Listens for a peer, connects to one and reads the connected socket, each on its own thread,
 * and tells the Handler what happens.
 */
public class BluetoothChatService {
	private static String TAG = "BluetoothChatService";
	private static final String NAME = "EW6Bluetooth";
	private static final UUID MY_UUID = UUID.fromString("87e4d15b-4988-4478-8caa-bdf1c01c7049");

	/**
	 * mState moves only through these values: start() sets LISTEN, connect() sets CONNECTING,
	 * connected() sets CONNECTED, and stop() and lost() set NONE.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	// Messages to the Handler; 6 is ecBluetooth's own send request.
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_CONNECTED = 4;
	public static final int MESSAGE_LOST = 5;

	private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	private final Handler mHandler;
	private AcceptThread mAcceptThread;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = STATE_NONE;

	public BluetoothChatService(Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * 开始监听
	 */
	public synchronized void start() {
		// Any dial or link in progress is dropped before listening, but an existing AcceptThread
		// is kept, so a second server socket is never opened.
		mConnectThread = cancel(mConnectThread);
		mConnectedThread = cancel(mConnectedThread);
		if (mAcceptThread == null) {
			try {
				// The constructor opens the server socket and throws if the adapter cannot listen,
				// so in that case no thread is started.
				mAcceptThread = new AcceptThread();
				mAcceptThread.start();
			} catch (IOException e) {
				ecLogUtil.ecLogError(TAG, "listen failed: " + e);
			}
		}
		mState = STATE_LISTEN;
	}

	public synchronized void connect(BluetoothDevice device, boolean secure) {
		// The accept thread is left running, so an incoming peer can still win the race; whichever
		// path reaches connected() first stops the other.
		mConnectThread = cancel(mConnectThread);
		mConnectedThread = cancel(mConnectedThread);
		try {
			mConnectThread = new ConnectThread(device, secure);
			mConnectThread.start();
			mState = STATE_CONNECTING;
		} catch (IOException e) {
			ecLogUtil.ecLogError(TAG, "connect failed: " + e);
			// A socket that cannot even be created is reported the same way as a failed dial.
			lost(device.getAddress());
		}
	}

	private synchronized void connected(BluetoothSocket socket, String address) {
		// stop() also cancels the calling thread. The AcceptThread's loop therefore ends after its
		// first peer, and ConnectThread clears mConnectThread beforehand so that its own socket is
		// not closed.
		stop();
		mConnectedThread = new ConnectedThread(socket, address);
		mConnectedThread.start();
		mState = STATE_CONNECTED;
		mHandler.obtainMessage(MESSAGE_CONNECTED, address).sendToTarget();
	}

	private synchronized void lost(String address) {
		mState = STATE_NONE;
		mHandler.obtainMessage(MESSAGE_LOST, address).sendToTarget();
	}

	public synchronized void stop() {
		mConnectThread = cancel(mConnectThread);
		mConnectedThread = cancel(mConnectedThread);
		mAcceptThread = cancel(mAcceptThread);
		mState = STATE_NONE;
	}

	public void write(byte[] out) {
		ConnectedThread thread;
		synchronized (this) {
			// Writes are dropped silently unless a link is up. The thread is read under the lock
			// but written to outside it, so a blocking write does not hold up stop() or the
			// workers' callbacks.
			if (mState != STATE_CONNECTED) return;
			thread = mConnectedThread;
		}
		thread.write(out);
	}

	/**
	 * Returns null so that callers cancel and clear a field in one assignment, as in
	 * mConnectThread = cancel(mConnectThread).
	 */
	private static <T extends Worker> T cancel(T worker) {
		if (worker != null) worker.cancel();
		return null;
	}

	private abstract static class Worker extends Thread {
		/**
		 * This is volatile because cancel() runs on a different thread from run(), which reads the
		 * flag after its blocking call fails.
		 */
		volatile boolean mCancelled = false;

		abstract void close() throws IOException;

		void cancel() {
			mCancelled = true;
			// interrupt() alone does not unblock socket calls; close() is what makes accept,
			// connect or read throw.
			interrupt();
			try {
				close();
			} catch (IOException e) {
				ecLogUtil.ecLogError(TAG, "close failed: " + e);
			}
		}
	}

	private class AcceptThread extends Worker {
		private final BluetoothServerSocket mServerSocket;

		AcceptThread() throws IOException {
			mServerSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
		}

		public void run() {
			try {
				while (!mCancelled) {
					BluetoothSocket socket = mServerSocket.accept();
					connected(socket, socket.getRemoteDevice().getAddress());
				}
			} catch (IOException e) {
				ecLogUtil.ecLogDebug(TAG, "accept ended: " + e);
			}
		}

		void close() throws IOException {
			mServerSocket.close();
		}
	}

	private class ConnectThread extends Worker {
		private final BluetoothSocket mSocket;
		private final String mAddress;

		ConnectThread(BluetoothDevice device, boolean secure) throws IOException {
			mSocket = secure ? device.createRfcommSocketToServiceRecord(MY_UUID) : device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
			mAddress = device.getAddress();
		}

		public void run() {
			try {
				mSocket.connect();
			} catch (IOException e) {
				ecLogUtil.ecLogError(TAG, "connect failed: " + e);
				// A failure after cancel comes from this worker's own close(), so it is not
				// reported.
				if (!mCancelled) lost(mAddress);
				return;
			}
			// The check and the hand-over share the service lock with stop() and connect(). A
			// cancel therefore either comes first, and this returns, or comes later and closes the
			// new ConnectedThread.
			synchronized (BluetoothChatService.this) {
				if (mCancelled) return;
				mConnectThread = null;
				connected(mSocket, mAddress);
			}
		}

		void close() throws IOException {
			mSocket.close();
		}
	}

	private class ConnectedThread extends Worker {
		private final BluetoothSocket mSocket;
		private final String mAddress;

		ConnectedThread(BluetoothSocket socket, String address) {
			mSocket = socket;
			mAddress = address;
		}

		public void run() {
			// Each read becomes one MESSAGE_READ string of at most 1024 bytes. A sender's message
			// may be split or joined across reads, so the receiver has to reframe it.
			byte[] buffer = new byte[1024];
			try {
				InputStream in = mSocket.getInputStream();
				int bytes;
				while ((bytes = in.read(buffer)) != -1) {
					mHandler.obtainMessage(MESSAGE_READ, new String(buffer, 0, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				ecLogUtil.ecLogDebug(TAG, "read ended: " + e);
			}
			// Both end of stream (-1) and a read error reach this line.
			if (!mCancelled) lost(mAddress);
		}

		void write(byte[] buffer) {
			try {
				mSocket.getOutputStream().write(buffer);
			} catch (IOException e) {
				ecLogUtil.ecLogError(TAG, "write failed: " + e);
			}
		}

		void close() throws IOException {
			mSocket.close();
		}
	}
}
