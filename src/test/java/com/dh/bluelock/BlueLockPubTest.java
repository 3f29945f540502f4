/*
 * Drives BlueLockPub through a scan, a connect and two open attempts against a LockDevice placed
 * nearby. Every callback except scans is recorded as the method name plus its arguments. The test
 * then checks that two uninit calls around a fresh init unbind only once.
 */
package com.dh.bluelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.dh.bluelock.callback.BlueLockPubCallBack;
import com.dh.bluelock.object.LEDevice;
import com.dh.bluelock.pub.BlueLockPub;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.lock.LockDevice;

/** BlueLockPub used as MainActivity uses it, against the lock stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BlueLockPubTest {
	private final List<String> calls = new ArrayList<String>();
	private LEDevice scanned;

	@Test
	public void opensOnlyForItsPassword() throws Exception {
		System.setProperty("robolectric.bindRealServices", "true");
		// Clears the private singleton so this test starts from a fresh bleLockInit.
		Field instance = BlueLockPub.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Enables the shadow Bluetooth adapter before any scan is started.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		LockDevice lock = LockDevice.placeNear("00:11:22:33:44:55", "011234ABCDDoor", "12345678");

		BlueLockPub pub = BlueLockPub.bleLockInit(RuntimeEnvironment.getApplication());
		// A dynamic proxy implements the callback interface: scanDeviceCallBack keeps the device,
		// and every other call is logged so the asserts can look for exact argument lists.
		pub.setResultCallBack((BlueLockPubCallBack) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BlueLockPubCallBack.class }, (proxy, method, args) -> {
					if (method.getName().equals("scanDeviceCallBack")) {
						scanned = (LEDevice) args[0];
					} else {
						calls.add(method.getName() + Arrays.toString(args));
					}
					return null;
				}));
		pub.scanDevice(800);
		idle();
		assertEquals("1234ABCD", scanned.getDeviceId());

		pub.connectDevice(scanned);
		idle();
		// Connecting must report servicefoundCallBack with arguments 0 and 1 before any open.
		assertTrue(calls.toString(), calls.contains("servicefoundCallBack[0, 1]"));

		pub.openDevice(scanned, scanned.getDeviceId(), "12345678");
		idle();
		assertTrue(calls.toString(), calls.contains("openCloseDeviceCallBack[0, 0]"));
		assertEquals(1, lock.openCount());

		// A wrong password must report result 1 and leave the lock's open count at 1.
		pub.openDevice(scanned, scanned.getDeviceId(), "87654321");
		idle();
		assertTrue(calls.toString(), calls.contains("openCloseDeviceCallBack[1, 0]"));
		assertEquals(1, lock.openCount());

		// a screen closes, the next one starts and closes without connecting: one unbind, as a
		// device throws for a connection that is no longer registered
		BlueLockPub.bleLockUnInit();
		BlueLockPub.bleLockInit(RuntimeEnvironment.getApplication());
		BlueLockPub.bleLockUnInit();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	/**
	 * Advances the main looper by one second so posted and delayed work runs before the next
	 * assertion.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
