/*
 * Stand-in for the Bluetooth door lock that the com.dh.bluelock library talks to (a lock controller
 * behind an HM-10 serial BLE module), which tests cannot have. Test scope only: it lives on
 * Robolectric's Bluetooth shadows. Placed near the phone, it advertises its name, accepts the GATT
 * connection with the ffe0 service, the ffe1 characteristic and its 2902 descriptor, decodes each
 * frame written to ffe1 with CryptoUtil and answers through onCharacteristicChanged; it opens only
 * for its own device id and password.
 */
package stub.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.dh.bluelock.util.Constants2;
import com.dh.bluelock.util.CryptoUtil;
import com.dh.bluelock.util.LockFrameUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public final class LockDevice {
	private static final int ADVERTISE_INTERVAL_MS = 200;
	private static final int CONNECT_DELAY_MS = 50;
	private static final int REPLY_DELAY_MS = 30;
	private static final int RSSI = -60;

	private final String address;
	private final String name;
	private final String deviceId;
	private final String password;
	private final BluetoothDevice device;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean near;
	private int openCount;

	/**
	 * Puts a powered lock within range of the phone and starts advertising.
	 *
	 * @param address its Bluetooth address, e.g. "00:11:22:33:44:55"
	 * @param name its advertised name: 2 characters of type, the 8 upper-case hex digits of its device
	 *            id (the login reply's device_num in hex), then a label, e.g. "011234ABCDDoor"
	 * @param password the 8 hex digits it opens for (the app sends "12345678")
	 */
	public static LockDevice placeNear(String address, String name, String password) {
		LockDevice lock = new LockDevice(address, name, password);
		lock.handler.post(lock.advertise);
		return lock;
	}

	private LockDevice(String address, String name, String password) {
		this.address = address;
		this.name = name;
		this.deviceId = name.substring(2, 10);
		this.password = password;
		this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		this.near = true;
	}

	/** Takes the lock out of range: it stops advertising and drops its connections. */
	public void takeAway() {
		near = false;
		for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
			ShadowBluetoothGatt shadow = shadowOf(gatt);
			if (shadow.isConnected()) {
				shadow.notifyDisconnection(address);
			}
		}
	}

	/** How often the lock has opened. */
	public int openCount() {
		return openCount;
	}

	/**
	 * Encodes a plain frame (header, length byte, body, checksum) the way both ends send it: the
	 * first round over the body, a new length byte and checksum, the second round after the header.
	 */
	public static byte[] encode(String plainFrame) {
		String body = CryptoUtil.transformString(plainFrame.substring(6));
		String length = LockFrameUtil.toPaddedHex(body.length() / 2, 2);
		body = body.substring(0, body.length() - 2);
		String sent = plainFrame.substring(0, 4) + length
				+ LockFrameUtil.bytesToHex(CryptoUtil.transformHex(body + LockFrameUtil.checksum(length + body)));
		return LockFrameUtil.hexToBytes(sent);
	}

	private final Runnable advertise = new Runnable() {
		@Override
		public void run() {
			if (!near) {
				return;
			}
			byte[] nameBytes = name.getBytes();
			byte[] record = new byte[5 + nameBytes.length];
			record[0] = 2;
			record[1] = 0x01; // flags
			record[2] = 0x06;
			record[3] = (byte) (nameBytes.length + 1);
			record[4] = 0x09; // complete local name
			System.arraycopy(nameBytes, 0, record, 5, nameBytes.length);
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			for (BluetoothAdapter.LeScanCallback scanner : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
				scanner.onLeScan(device, RSSI, record);
			}
			handler.postDelayed(this, ADVERTISE_INTERVAL_MS);
		}
	};

	/** The phone called connectGatt: offer the serial service and report the link up shortly. */
	private void accept(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(Constants2.SERIAL_SERVICE_UUID),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(UUID.fromString(Constants2.SERIAL_UUID),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
						| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		serial.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(Constants2.DESCRIPTOR_UUID),
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(serial);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(serial);
		shadow.setGattCallback(new Link(gatt, shadow.getGattCallback()));
		handler.postDelayed(() -> {
			if (near) {
				shadow.notifyConnection(address);
			}
		}, CONNECT_DELAY_MS);
	}

	/** The lock's side of one GATT connection; everything the phone should see is passed on. */
	private final class Link extends BluetoothGattCallback {
		private final BluetoothGatt gatt;
		private final BluetoothGattCallback phone;
		private boolean notifying;
		private byte[] pending;

		Link(BluetoothGatt gatt, BluetoothGattCallback phone) {
			this.gatt = gatt;
			this.phone = phone;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			phone.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			phone.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			phone.onCharacteristicRead(g, c, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			phone.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			received(c, c.getValue());
			phone.onCharacteristicWrite(g, c, status);
		}

		/** Gathers chunks (20 bytes at most each) until the frame's length byte is satisfied. */
		private void received(BluetoothGattCharacteristic c, byte[] chunk) {
			if (chunk.length >= 3 && (chunk[0] & 0xFF) == 0xAA && chunk[1] == 0x55) {
				pending = chunk.clone();
			} else if (pending != null) {
				byte[] joined = Arrays.copyOf(pending, pending.length + chunk.length);
				System.arraycopy(chunk, 0, joined, pending.length, chunk.length);
				pending = joined;
			} else {
				return;
			}
			if (pending.length >= (pending[2] & 0xFF) + 3) {
				byte[] frame = pending;
				pending = null;
				answer(c, frame);
			}
		}

		/** Frame body: command, fff7, device id (4 bytes), app code (4 bytes), ... */
		private void answer(BluetoothGattCharacteristic c, byte[] frame) {
			String plain = LockFrameUtil.firstThreeBytesToHex(frame) + CryptoUtil.decryptFrame(frame, frame.length - 3);
			if (plain.length() < 28) {
				return;
			}
			String command = plain.substring(6, 8);
			boolean granted = deviceId.equalsIgnoreCase(plain.substring(12, 20))
					&& password.equalsIgnoreCase(plain.substring(20, 28));
			if (granted && "1B".equals(command)) {
				openCount++;
			}
			String code = command + "fff7" + deviceId + (granted ? "00" : "01") + "00";
			String length = LockFrameUtil.toPaddedHex(code.length() / 2 + 1, 2);
			final byte[] reply = encode("55AA" + length + code + LockFrameUtil.checksum(length + code));
			handler.postDelayed(() -> {
				if (near && notifying && shadowOf(gatt).isConnected()) {
					c.setValue(reply);
					phone.onCharacteristicChanged(gatt, c, reply);
				}
			}, REPLY_DELAY_MS);
		}
	}
}
