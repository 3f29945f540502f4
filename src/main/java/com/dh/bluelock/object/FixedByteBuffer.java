/*
 * A fixed-capacity byte array filled by appending whole chunks. The constructor writes the first
 * chunk, and write refuses any chunk that would overflow, leaving data and position unchanged.
 */
package com.dh.bluelock.object;

public final class FixedByteBuffer {
	
	private int capacity;
	private byte[] data;
	private int position;

	public FixedByteBuffer(int capacity, byte[] bytes)
	{
		this.capacity = capacity;
		this.data = new byte[capacity];
		write(bytes);
	}

	public final int getCapacity()
	{
		return this.capacity;
	}
	
	public final byte[] getData()
	{
		return this.data;
	}
	
	public final int getPosition()
	{
		return this.position;
	}
	
	public final boolean isFull()
	{
		return this.position >= this.capacity;
	}
	
	public final boolean write(byte[] bytes)
	{
		int i = 0;
		if (this.position + bytes.length <= this.capacity)
		{
			int j = bytes.length;
			for (;i < j;i++)
			{
				this.data[(i + this.position)] = bytes[i];
			}
			position += j;
			
			return true;
		}
		// i is still 0 on this path, so a refused write returns false.
		return i != 0;
	}
}
