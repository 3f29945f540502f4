/*
 * Checks the lock frame path of BluetoothBoardService without a real link. The setup marks the
 * service connected and uses one characteristic for both writing and receiving, so a frame written
 * by the send path can be fed back into BoardGattCallback. The tests cover an open frame round
 * trip, the chunked sending of commands queued earlier, and a lock reply reaching the BlueLockPub
 * callback.
 */
package com.dh.bluelock.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.dh.bluelock.callback.BlueLockPubCallBack;
import com.dh.bluelock.pub.BlueLockPub;
import com.dh.bluelock.util.LockFrameUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.lock.LockDevice;

@RunWith(RobolectricTestRunner.class)
public class LockFrameTest {
	private BluetoothBoardService service;
	/**
	 * Declared writable and notifying. Serving as both tx and rx lets a test read the last written
	 * bytes and inject received bytes on the same object.
	 */
	private final BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(BluetoothBoardService.serialUuid,
			BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

	@Before
	public void connectedService() {
		service = Robolectric.buildService(BluetoothBoardService.class).create().get();
		// Set by hand instead of through a GATT connection.
		service.connectionState = BluetoothProfile.STATE_CONNECTED;
		service.txCharacteristic = serial;
		service.rxCharacteristic = serial;
	}

	/** What the phone writes for an open, read back by its own receive path (header turned to 55AA). */
	@Test
	public void openFrameSurvivesEncryption() {
		service.sendCommand(LockFrameUtil.buildFrameWithTime("1234ABCD", "12345678"));
		// Gives the send path 200 ms of looper time to write.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		byte[] sent = serial.getValue();
		assertEquals("AA55", LockFrameUtil.bytesToHex(sent).substring(0, 4));

		// Only the two header bytes change; the rest of the frame is fed back exactly as written.
		sent[0] = 0x55;
		sent[1] = (byte) 0xAA;
		serial.setValue(sent);
		new BoardGattCallback(service).onCharacteristicChanged(null, serial);
		shadowOf(Looper.getMainLooper()).idle();

		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The newest broadcast is taken, because the application's list keeps every broadcast sent
		// so far.
		Intent arrived = broadcasts.get(broadcasts.size() - 1);
		String frame = arrived.getStringExtra("dataArg1");
		assertEquals("dataArrive", arrived.getAction());
		assertEquals("1B", arrived.getStringExtra("dataType"));
		// In the frame hex the lock id sits at characters 12 to 20 and the password at 20 to 28.
		assertEquals("1234ABCD", frame.substring(12, 20));
		assertEquals("12345678", frame.substring(20, 28));
	}

	/** Commands queued before the serial characteristic was found go out chunk after chunk, in order. */
	@Test
	public void queuedLongCommandsKeepTheirChunksTogether() throws Exception {
		// Fills the private queue directly by reflection, then calls the private flush, bypassing
		// sendCommand.
		Field queue = BluetoothBoardService.class.getDeclaredField("pendingCommands");
		queue.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<String> pending = (List<String>) queue.get(service);
		List<String> expected = new ArrayList<String>();
		for (String id : new String[] { "11111111", "22222222", "33333333" }) {
			// Upper-cased so the expected chunks compare equal to bytesToHex text. Each command is
			// expected as its first 40 hex characters (20 bytes), then the rest.
			String cmd = LockFrameUtil.buildFrameWithTimeAndData(id, "12345678", "00000001").toUpperCase();
			pending.add(cmd);
			expected.add(cmd.substring(0, 40));
			expected.add(cmd.substring(40));
		}
		Method flush = BluetoothBoardService.class.getDeclaredMethod("flushPendingCommands");
		flush.setAccessible(true);
		flush.invoke(service);

		List<String> written = new ArrayList<String>();
		// Samples the characteristic every 50 ms for 1.6 s and records each value that differs
		// from the last one recorded, which gives the order of writes.
		for (int ms = 0; ms < 1600; ms += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			String value = serial.getValue() == null ? null : LockFrameUtil.bytesToHex(serial.getValue());
			if (value != null && (written.isEmpty() || !value.equals(written.get(written.size() - 1)))) {
				written.add(value);
			}
		}
		assertEquals(expected, written);
	}

	/** A lock's reply to an open, carrying result 0x0B, reaches the callback as 11. */
	@Test
	public void replyReachesCallBack() throws Exception {
		Field instance = BlueLockPub.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clears the singleton so init installs the recording callback on a fresh instance.
		instance.set(null, null);
		final List<String> calls = new ArrayList<String>();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BlueLockPub.bleLockInit(RuntimeEnvironment.getApplication()).setResultCallBack((BlueLockPubCallBack) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { BlueLockPubCallBack.class }, (proxy, method, args) -> {
					calls.add(method.getName() + Arrays.toString(args));
					return null;
				}));

		serial.setValue(LockDevice.encode("55AA0A1Bfff71234ABCD0B0000"));
		new BoardGattCallback(service).onCharacteristicChanged(null, serial);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(calls.toString(), calls.contains("openCloseDeviceCallBack[11, 0]"));
	}
}
