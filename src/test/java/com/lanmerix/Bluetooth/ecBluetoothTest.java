/*
 * Robolectric tests that drive ecBluetooth through EW6Activity: enabling, permission, discovery,
 * hosting, joining, packet framing, link loss and release. ListeningAdapter records the server
 * socket the code listens on, so that a test can connect a peer to it. Engine.received pumps the
 * main looper and the GL thread until the expected native call appears in the log. setUp builds a
 * fresh activity, whose onCreate replaces the static ecBluetooth.
 */
package com.lanmerix.Bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.lanmerix.ew6.EW6Activity;
import com.lanmerix.ew6.Engine;
import com.lanmerix.lib.ecPermissions;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ecBluetoothTest.ListeningAdapter.class)
public class ecBluetoothTest {
	/**
	 * The same permissions, in the same order, as ecPermissions requests.
	 */
	private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static final String PHONE = "00:11:22:33:44:55";
	private static final String PEER = "AA:BB:CC:DD:EE:FF";

	/** Keeps the server socket that the code listens on, so that a test can connect a peer to it. */
	@Implements(BluetoothAdapter.class)
	public static class ListeningAdapter extends ShadowBluetoothAdapter {
		/**
		 * This is static so the tests can reach it without the shadow instance; each listen call
		 * overwrites it with the newest socket.
		 */
		static BluetoothServerSocket server;

		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			return server = super.listenUsingRfcommWithServiceRecord(name, uuid);
		}
	}

	private ActivityController<EW6Activity> controller;
	private EW6Activity activity;
	private ecBluetooth bluetooth;
	private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(EW6Activity.class).setup();
		activity = controller.get();
		bluetooth = EW6Activity.mBluetooth;
		bluetooth.ReleaseBluetoothSession();
	}

	private void grantLocation() {
		shadowOf(activity.getApplication()).grantPermissions(LOCATION);
	}

	private BluetoothDevice found(String address, String name) {
		// The device is sent in an ACTION_FOUND broadcast, as system discovery would send it.
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		return device;
	}

	/** Hosts stage 5 and lets PEER connect; gives the peer's socket. */
	private BluetoothSocket host() throws Exception {
		// With the adapter already on and location granted, SetupBluetoothSession goes straight to
		// listening without an enable or permission request. deviceConnected then makes accept()
		// return, which leads to connected() and MESSAGE_CONNECTED.
		shadowOf(adapter).setEnabled(true);
		grantLocation();
		bluetooth.SetupBluetoothSession(true, 5);
		BluetoothSocket socket = shadowOf(ListeningAdapter.server).deviceConnected(adapter.getRemoteDevice(PEER));
		assertTrue(Engine.received("nativeBluetoothDeviceConnected(" + PEER + ")"));
		return socket;
	}

	@Test
	public void joinScansListsAndConnects() throws Exception {
		// With the adapter off, a join first asks to enable Bluetooth. The RESULT_OK answer then
		// makes ecBluetooth ask for location, and the grant starts discovery.
		bluetooth.SetupBluetoothSession(false, 3);
		Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		shadowOf(adapter).setEnabled(true);
		shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		grantLocation();
		activity.onRequestPermissionsResult(ecPermissions.REQUEST_LOCATION, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertTrue(adapter.isDiscovering());

		// PHONE found twice is listed once, and a device without a name is listed as Bluetooth.
		// The list grows in the order devices were found, and 3 follows the stage given to
		// SetupBluetoothSession.
		found(PHONE, "Phone");
		found(PHONE, "Phone");
		found(PEER, null);
		assertTrue(Engine.received("nativeBluetoothDeviceFound([11,android.3:Phone, 11,android.3:Bluetooth], [" + PHONE + ", " + PEER + "])"));
		bluetooth.BluetoothConnect(PHONE);
		assertTrue(Engine.received("nativeBluetoothDeviceConnected(" + PHONE + ")"));
	}

	@Test
	public void hostListsAndAcceptsThePeer() throws Exception {
		host();
		Intent discoverable = shadowOf(activity).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
		// A host asks to stay discoverable for 60 seconds.
		assertEquals(60, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		assertTrue(Engine.calls().contains("nativeBluetoothDeviceFound([11,android.5:Bluetooth], [" + PEER + "])"));
		// Once the peer links, it is listed with stage 5 and the engine is asked about its
		// invitation.
		assertTrue(Engine.calls().contains("nativeDidBluetoothReceivedInvitation(" + PEER + ")"));
	}

	@Test
	public void packetsGoOutAndComeInSplit() throws Exception {
		BluetoothSocket socket = host();
		bluetooth.BluetoothSendPacket("abc", 3, "peer1");
		// Each packet goes out as a JSON object with data, length and peerId, followed by '#'. The
		// send passes through the handler's code 6, so the main looper has to idle before the
		// bytes appear.
		String sent = "{\"data\":\"abc\",\"length\":3,\"peerId\":\"peer1\"}#";
		byte[] written = new byte[sent.length()];
		shadowOf(Looper.getMainLooper()).idle();
		new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(written);
		assertEquals(sent, new String(written));

		// A single write carries two whole frames and the start of a third. Both whole frames are
		// delivered with peerId replaced by the link's real address, and the partial frame waits
		// for more bytes.
		shadowOf(socket).getInputStreamFeeder().write(("{\"data\":\"x1\",\"length\":2,\"peerId\":\"p\"}#"
				+ "{\"data\":\"y\",\"length\":1,\"peerId\":\"p\"}#{\"data\":").getBytes());
		assertTrue(Engine.received("nativeBluetoothReceivedData(y, 1, " + PEER + ")"));
		assertTrue(Engine.calls().contains("nativeBluetoothReceivedData(x1, 2, " + PEER + ")"));
	}

	@Test
	public void peerGoingAwayIsReportedLost() throws Exception {
		BluetoothSocket socket = host();
		// Closing the feeder ends the peer's stream, so the read loop sees -1 and reports the link
		// lost.
		shadowOf(socket).getInputStreamFeeder().close();
		assertTrue(Engine.received("nativeBluetoothConnectionLost(" + PEER + ")"));
	}

	@Test
	public void requirementsNameAndRelease() throws Exception {
		shadowOf(adapter).setEnabled(true);
		// Requirements pass only when the adapter is on and location is granted.
		assertFalse(bluetooth.BluetoothRequirementSuccess());
		grantLocation();
		assertTrue(bluetooth.BluetoothRequirementSuccess());
		assertEquals("DefaultBluetoothDeviceName", bluetooth.GetBluetoothName());

		bluetooth.SetupBluetoothSession(false, 3);
		found(PHONE, "Phone");
		assertTrue(Engine.received("nativeBluetoothDeviceFound([11,android.3:Phone], [" + PHONE + "])"));
		bluetooth.ReleaseBluetoothSession();
		// After release, the server socket is closed, so accept throws at once.
		assertThrows(IOException.class, () -> ListeningAdapter.server.accept(1));
		found(PHONE, "Phone");
		// The receiver stays registered after release, and a later find reports stage 0.
		assertTrue(Engine.received("nativeBluetoothDeviceFound([11,android.0:Phone], [" + PHONE + "])"));

		controller.destroy();
		// Destroying the activity unregisters the discovery receiver.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
	}
}
