/*
 * Runs a Bluetooth multiplayer session for the game activity and relays its events to native code
 * on the GL thread. SetupBluetoothSession records the role and stage, then either asks the user to
 * enable Bluetooth or goes to onBluetoothOpened, which creates the chat service and, once location
 * permission is held, calls prepareSession: a server asks to become discoverable, while a client
 * registers the broadcast receiver and starts discovery. Discovered devices build up in two static
 * lists, and a snapshot of both is queued to native code after each new device. Outgoing packets
 * are JSON strings ending in '#', passed to the handler; incoming text is split on '#' and each
 * packet is parsed and forwarded.
 */
package com.lanmerix.Bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.widget.ArrayAdapter;

import com.lanmerix.ew6.EW6Activity;
import com.lanmerix.lib.ecLogUtil;
import com.lanmerix.lib.ecPermissions;

import java.util.ArrayList;

import org.json.JSONObject;

public class ecBluetooth {
	
	protected static String TAG = "ecBluetooth"; 
	/**
	 * Request code passed with the enable-Bluetooth intent in SetupBluetoothSession, so the
	 * outcome comes back to the activity under this code.
	 */
	public static final int REQUEST_ENABLE_BT = 2561;
	private EW6Activity mGameActivity;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothHandler bluetoothHandler;
	private ArrayAdapter<String> mArrayAdapter;
	private boolean mReceiverRegistered = false;

	private static int MESSAGE_ID;
	/**
	 * Parallel lists: index i of mDeviceName and mDeviceId describe the same device. They are
	 * static, so all instances share them, and only ReleaseBluetoothSession clears them.
	 */
	private static ArrayList<String> mDeviceName = new ArrayList<String>();
	private static ArrayList<String> mDeviceId = new ArrayList<String>();

	// Member fields
	private BluetoothChatService mChatService = null;

	/**
	 * Empty until OnBluetoothConnected stores the peer address after its delay; every received
	 * packet is reported to native code with this address.
	 */
	private String mBluetoothConnectedDevice = "";
	private boolean mMultiPlayerIsServer = false;
	/**
	 * Embedded in every device entry built by BluetoothDeviceFound; reset to 0 on release.
	 */
	private int mMultiPlayerStageId = 0;
	public boolean mWillPrepareSession = false;
	

	/**
	 * 系统初始游戏过来
	 */
	public ecBluetooth(Activity activity) {
		// The activity must be an EW6Activity, otherwise the cast throws ClassCastException.
		mGameActivity = (EW6Activity)activity;
		bluetoothHandler = new BluetoothHandler(this.mGameActivity,this);
		// Null on hardware without Bluetooth, which is why several methods check the adapter
		// before using it.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	/**
	 * 发现新设备
	 * @param device
	 */
	private void BluetoothDeviceFound(BluetoothDevice device)
	{
		ecLogUtil.ecLogDebug(TAG, "设备名字:" +  device.getName() + ",设备地址:" + device.getAddress());
		// 查重
		boolean isNew = true ;
		// Discovery can report the same device more than once, and OnBluetoothConnected also
		// passes devices here, so addresses are compared to keep each device listed only once.
		for (String address :  mDeviceId) {
			if (address.equals(device.getAddress())) {
				isNew = false ;
				break ;
			}
		}
		if (isNew) {
			String deviceName = device.getName();
			if (deviceName == null) deviceName = "Bluetooth";
			// Example: with stage id 3 and a device that has no name, the entry is
			// "11,android.3:Bluetooth".
			mDeviceName.add("11,android." + mMultiPlayerStageId + ":" + deviceName);
			mDeviceId.add(device.getAddress());
			// Native calls run on the GL thread. They receive copies, as the lists change on this thread.
			final ArrayList<String> deviceNames = new ArrayList<String>(mDeviceName);
			final ArrayList<String> deviceIds = new ArrayList<String>(mDeviceId);
			EW6Activity.mGLView.queueEvent(new Runnable() {
				public void run() {
					EW6Activity.nativeBluetoothDeviceFound(deviceNames, deviceIds);
				}
			});
		}
	}
	

	private void OnReceive(Context context,Intent intent) 
	{
		String action = intent.getAction();
		// Intents with no action are ignored before the switch.
		if (action == null) return;
		ecLogUtil.ecLogDebug(TAG, "Action:" +  action);

		switch (action) {
		case BluetoothDevice.ACTION_FOUND://发现设备广播
			BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); //获取 BluetoothDevice
			BluetoothDeviceFound(bluetoothDevice);
			break;
		case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:// 搜索完成广播
			ecLogUtil.ecLogDebug(TAG,"搜索完成");
			break;
		default:
			break;
		}
	}
	
	/**
	 * 注册广播
	 */
	private void RegisterBluetoothReceiver() 
	{
		// Set so that onDestroy unregisters the receiver only if it was registered.
		mReceiverRegistered = true;
		IntentFilter intentFilter = new IntentFilter() ;
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);//每找到一个设备，就会发送一个该广播 BluetoothDevice.ACTION_FOUND
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);//搜索完成发送该广播 BluetoothAdapter.ACTION_DISCOVERY_FINISHED
		mGameActivity.registerReceiver(mReceiver, intentFilter);	
	}

	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(final Context context, final Intent intent) 
		{
			OnReceive(context,intent);
		}
	};

	private void discoveringDevices() 
	{
		if (mBluetoothAdapter == null) InitBluetooth();
		// startDiscovery returns false if discovery could not start; in that case nothing is
		// logged and no devices arrive.
		if (mBluetoothAdapter.startDiscovery()) {
			ecLogUtil.ecLogDebug(TAG, "Discovering other bluetooth devices...");
		}
	}

	/**
	 * 创建连接
	 * @param addres
	 */
	public void BluetoothConnect(String addres) 
	{
		// Cancel discovery because it's costly and we're about to connect
		if (mBluetoothAdapter != null)
			mBluetoothAdapter.cancelDiscovery();
		// start() is called only when the service reports STATE_NONE.
		if (mChatService != null && mChatService.getState() == BluetoothChatService.STATE_NONE) mChatService.start();
		if (mBluetoothAdapter != null) {
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(addres);
			mChatService.connect(device, true);
		}
	}

	/**
	 * 收到的信息
	 * @param message
	 */
	public void BluetoothGotMessage(String message)
	{
		// One read can hold several '#'-terminated packets. Example: "{A}#{B}#" splits into two
		// elements, because split drops trailing empty strings.
		String[] dataArray = message.split("#");
		ecLogUtil.ecLogDebug(TAG, "Java Bluetooth All-Data Receive->message:" + message);
		for (int i = 0; i < dataArray.length; i++)
		{
			String content = dataArray[i];
			ecLogUtil.ecLogDebug(TAG, "Java Bluetooth Data Receive->" + i + "/" + (dataArray.length - 1) + ",message:" + content);
			// A chunk that is not valid JSON, or lacks any of the three keys, throws; the
			// exception is printed and the remaining chunks are still handled.
			try {
				JSONObject objData = new JSONObject(content);
				final String data = objData.getString("data");
				final int length = objData.getInt("length");
				final String peerId = objData.getString("peerId");
				
				EW6Activity.mGLView.queueEvent(new Runnable() {
                    public void run()    {
						// mBluetoothConnectedDevice is read when the runnable runs on the GL
						// thread, not when the packet is parsed.
						EW6Activity.nativeBluetoothReceivedData(data, length, mBluetoothConnectedDevice);
                    }
                });
				
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}

	}

	/**
	 * 开启后返回
	 */
	public void onBluetoothOpened() 
	{
		// Initialize the BluetoothChatService to perform bluetooth connections
		if (mChatService == null) mChatService = new BluetoothChatService(bluetoothHandler);
		ecLogUtil.ecLogDebug(TAG,"onBluetoothOpened->isServer:" + mMultiPlayerIsServer + ", stageId:" + mMultiPlayerStageId);
		// Set before the permission check, so it is true on both branches.
		mWillPrepareSession = true;
		if (!ecPermissions.haveLocationPermission(mGameActivity)) {
			ecPermissions.requestLocationPermissions(mGameActivity);
		} else {
			prepareSession();
		}
	}


	/**
	 * 设备是否支持蓝牙、检查蓝牙是否打开, 检查蓝牙权限
	 */
	public void BluetoothRequirementInit()
	{
		mWillPrepareSession = false;
		if (mBluetoothAdapter != null) {
			ecLogUtil.ecLogDebug(TAG, "Device does not support Bluetooth");
			//如果本地蓝牙没有开启，则开启
			if (!mBluetoothAdapter.isEnabled()) {
				// Started with startActivity, not startActivityForResult, so no result comes back
				// from this request.
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				mGameActivity.startActivity(enableBtIntent);		
			}
			//检查权限
			ecPermissions.requestLocationPermissions(mGameActivity);
		}
	}
	
	public boolean BluetoothRequirementSuccess()
	{
		boolean r = true;
		// Success needs all three: an adapter, Bluetooth enabled, and location permission.
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) r = false;
		if (!ecPermissions.haveLocationPermission(mGameActivity)) r = false;
		return r;
	}
	
	public void BluetoothSendPacket(String data,int length,String peerId)
	{
		// Built by string concatenation and ended with '#' to match the split in
		// BluetoothGotMessage. Example: data "ab", length 2, peerId "p" gives
		// {"data":"ab","length":2,"peerId":"p"}#.
		String jsonString ="{\"data\":\"" +data+ "\",\"length\":"+ length +",\"peerId\":\""+ peerId +"\"}#";

        Message msg = new Message();
        msg.what = 6;
        msg.obj = jsonString;
        bluetoothHandler.sendMessage(msg);
	}
	
	public String GetBluetoothName()
	{
		String deviceName = "";
		if (mBluetoothAdapter != null)
			deviceName = mBluetoothAdapter.getName();       //获取本地蓝牙名称
		return deviceName;
	}
	
	public void InitBluetooth() 
	{
		// Check if bluetooth is supported
		if (mBluetoothAdapter == null) ecLogUtil.ecLogDebug(TAG, "Device does not support Bluetooth");
	}

	/**
	 * 连接成功
	 * @param address
	 */
	public void OnBluetoothConnected(final String address)
	{
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one; the report runs 1000 ms later.
		new Handler().postDelayed(new Runnable()
		{
			public void run() 
			{
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
				mBluetoothConnectedDevice = address;
				// A server first adds the peer to the device list, then reports the connection
				// only if native code confirms an invitation from that address; a client reports
				// it straight away.
				if (mMultiPlayerIsServer) {
					BluetoothDeviceFound(device);
					EW6Activity.mGLView.queueEvent(new Runnable() {
                        public void run() 
                        {
							if(EW6Activity.nativeDidBluetoothReceivedInvitation(address))
							{
								EW6Activity.nativeBluetoothDeviceConnected(address);
							}
                        }
                    });
				} else {
					EW6Activity.mGLView.queueEvent(new Runnable() {
                        public void run()
                        {
                        	EW6Activity.nativeBluetoothDeviceConnected(address);
                        }
                    });
				}
			}
		}, 1000);
	}

	public void OnBluetoothConnectionLost(final String peerId)
	{
		EW6Activity.mGLView.queueEvent(new Runnable() {
            public void run()
            {
            	EW6Activity.nativeBluetoothConnectionLost(peerId);				
            }
        });
	}

	/**
	 * 蓝牙接口释放
	 */
	public void ReleaseBluetoothSession()
	{
		// Clears the static device lists, so the next discovery starts with an empty list.
		mMultiPlayerStageId = 0;
		mWillPrepareSession = false;
		mDeviceName.clear();
		mDeviceId.clear();
		// Stop the Bluetooth chat services
		if (mChatService != null) mChatService.stop();
	}

	/**
	 * 开始设置
	 * @param isServer
	 * @param stageId
	 */
	public void SetupBluetoothSession(boolean isServer, int stageId)
	{
		mMultiPlayerStageId = stageId;
		mMultiPlayerIsServer = isServer;
		// Assumes an adapter exists; with Bluetooth off, the flow continues only when the enable
		// request returns.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			mGameActivity.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		} else {
			onBluetoothOpened();
		}
	}

	/**
	 * 准备发送消息
	 *
	 * @param message  A string of text to send.
	 */
	public void doSendMessage(String message) 
	{
		ecLogUtil.ecLogDebug(TAG, "Java Bluetooth Data Send->message:" + message);
		// Get the message bytes and tell the BluetoothChatService to write
		byte[] send = message.getBytes();
		mChatService.write(send);
	}

	
	public void prepareSession() 
	{
		// mChatService must already exist, so onBluetoothOpened has to run before this method.
		if (mChatService.getState() == BluetoothChatService.STATE_NONE) mChatService.start();
		if (mMultiPlayerIsServer) {
			ensureDiscoverable();
		} else {
			RegisterBluetoothReceiver();
			discoveringDevices();
		}
	}

	private void ensureDiscoverable() 
	{
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) 
		{
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			// Requests 60 seconds of discoverability, and only when the adapter is not already
			// connectable and discoverable.
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);
			mGameActivity.startActivity(discoverableIntent);
		}
	}

	public void onDestroy()
	{
		// Make sure we're not doing discovery anymore
		if (mBluetoothAdapter != null) mBluetoothAdapter.cancelDiscovery();
		// Unregister broadcast listeners
		if (mBluetoothAdapter != null && mReceiverRegistered) mGameActivity.unregisterReceiver(mReceiver);
		// Stop the Bluetooth chat services
		if (mChatService != null) mChatService.stop();
	}
}
