/*
 * A Parcelable record of one lock device. It holds address, name, type, id, alias, password, RSSI,
 * visibility and bond state. The two-argument constructor splits an advertised name into type, id
 * and display name. The five-argument one takes values as given.
 */
package com.dh.bluelock.object;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class LEDevice implements Parcelable {
	
	/**
	 * Names at least this long are split: characters 0 to 1 become the type, 2 to 9 the id, and
	 * the rest the display name.
	 */
	private final int DEVICE_NAME_MIN_LENGTH = 10;
	private String id = "";
	private String deviceId = "";
	
	private String deviceType = "";
	
	// 设备名称
	private String deviceName = "";
	
	// 设备地址
	private String deviceAddr = "";
	
	// 设备别名
	private String deviceAlias = "";
	// 设备密码
	private String devicePsw = "";
	// 设备绑定状态
	private int bondState;

	private int rssi;
	// 设备可见性
	private int visibility;

	/**
	 * Starts unbonded; the Parcel constructor skips this but readParcel overwrites bondState
	 * anyway.
	 */
	public LEDevice()
	{
		this.bondState = BluetoothDevice.BOND_NONE;
	}
	
	LEDevice(Parcel parcel)
	{
		readParcel(parcel);
	}
	
	/**
	 * Example: "AB12345678Lock" gives type "AB", id "12345678" and name "Lock", while "Lock" alone
	 * keeps type and id empty.
	 */
	public LEDevice(String deviceAddr, String deviceName)
	{
		this();
		this.deviceAddr = deviceAddr;
		if (deviceName.length() < DEVICE_NAME_MIN_LENGTH) {
			this.deviceName = deviceName;
			this.deviceType = "";
			this.deviceId = "";
		} else {
			this.deviceName = deviceName.substring(DEVICE_NAME_MIN_LENGTH, deviceName.length());
			this.deviceType = deviceName.substring(0, 2);
			this.deviceId = deviceName.substring(2, DEVICE_NAME_MIN_LENGTH);
		}
		// A name of exactly ten characters leaves nothing after the split, so the full advertised
		// name is kept while type and id stay set.
		if (this.deviceName.isEmpty()) {
			this.deviceName = deviceName;
		}
	}

	/**
	 * Does not split the name, so deviceType and deviceId stay empty.
	 */
	public LEDevice(String id, String deviceName, String deviceAddr,
			String deviceAlias, String devicePsw)
	{
		this();
		this.id = id;
		this.deviceName = deviceName;
		this.deviceAddr = deviceAddr;
		this.devicePsw = devicePsw;
		this.deviceAlias = deviceAlias;
	}
	
	public int describeContents()
	{
		return 0;
	}
	
	public int getBondState()
	{
		return this.bondState;
	}
	
	public String getDeviceAddr()
	{
		return this.deviceAddr;
	}
	
	public String getDeviceAlias()
	{
		return this.deviceAlias;
	}
	
	public String getDeviceId()
	{
		return this.deviceId;
	}
	
	public String getDeviceName()
	{
		return this.deviceName;
	}
	
	public String getDevicePsw()
	{
		return this.devicePsw;
	}
	
	public String getDeviceType()
	{
		return this.deviceType;
	}
	
	public String getId()
	{
		return this.id;
	}
	
	public int getRssi()
	{
		return this.rssi;
	}
	
	public int getVisibility()
	{
		return this.visibility;
	}
	
	/**
	 * Must read in the exact order writeToParcel writes: seven strings, then visibility, rssi and
	 * bondState. Reordering one side without the other shifts every later value.
	 */
	public void readParcel(Parcel parcel)
	{
		this.id = parcel.readString();
		this.deviceName = parcel.readString();
		this.deviceType = parcel.readString();
		this.deviceId = parcel.readString();
		this.deviceAddr = parcel.readString();
		this.deviceAlias = parcel.readString();
		this.devicePsw = parcel.readString();
		this.visibility = parcel.readInt();
		this.rssi = parcel.readInt();
		this.bondState = parcel.readInt();
	}
	
	public void setBondState(int bondState)
	{
		this.bondState = bondState;
	}

	public void setDeviceAddr(String deviceAddr)
	{
		this.deviceAddr = deviceAddr;
	}
	
	public void setDeviceAlias(String deviceAlias)
	{
		this.deviceAlias = deviceAlias;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}
	
	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}
	
	public void setDevicePsw(String devicePsw)
	{
		this.devicePsw = devicePsw;
	}
	
	public void setDeviceType(String deviceType)
	{
		this.deviceType = deviceType;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public void setRssi(int rssi)
	{
		this.rssi = rssi;
	}
	
	public void setVisibility(int visibility)
	{
		this.visibility = visibility;
	}
	
	public String toString()
	{
		return "" + this.id + "deviceName: " + this.deviceName + "deviceAddr: " + this.deviceAddr + "deviceAlias:+ " + this.deviceAlias + "devicePsw: " + this.devicePsw + "visibility: " + this.visibility + "rssi:" + this.rssi;
	}
	
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeString(this.id);
		parcel.writeString(this.deviceName);
		parcel.writeString(this.deviceType);
		parcel.writeString(this.deviceId);
		parcel.writeString(this.deviceAddr);
		parcel.writeString(this.deviceAlias);
		parcel.writeString(this.devicePsw);
		parcel.writeInt(this.visibility);
		parcel.writeInt(this.rssi);
		parcel.writeInt(this.bondState);
	}
	
	/**
	 * Parcel unmarshalling looks this static field up by name, as Parcelable requires.
	 */
	public static final Parcelable.Creator CREATOR = new LEDeviceCreator();
}
