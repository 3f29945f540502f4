/*
 * Applies two position-keyed rounds that keep the length: round one XORs with KEY1 and rotates
 * left three bits, and round two adds KEY2 plus the index, wrapping at 256. decryptFrame undoes
 * them in reverse order.
 */
package com.dh.bluelock.util;

/**
 * 帧内容的两轮加密(长度字节之后的部分), 按字节位置变换, 长度不变。
 * 第一轮作用于帧体, 其最后一个字节随后被校验值替换; 第二轮作用于第一轮结果加校验值。
 */
public final class CryptoUtil {
	private static final int[] KEY1 = { 0x3A, 0xC5, 0x71, 0x0E, 0x9B, 0x26, 0xD4, 0x58 };
	private static final int[] KEY2 = { 0x17, 0x8D, 0x42, 0xE9, 0x6C, 0xB0, 0x25, 0xF3 };

	/**
	 * 第一轮加密: 偶数长度的十六进制串进, 同长度的大写十六进制串出
	 */
	public static String transformString(String hexBody) {
		byte[] bytes = LockFrameUtil.hexToBytes(hexBody);
		for (int i = 0; i < bytes.length; i++) {
			int b = (bytes[i] ^ KEY1[i % KEY1.length]) & 0xFF;
			// Rotation example: 0x81 becomes 0x0C; the & 0xFF keeps a negative byte from
			// sign-extending into the shifted bits.
			bytes[i] = (byte) ((b << 3) | (b >>> 5));
		}
		return LockFrameUtil.bytesToHex(bytes);
	}

	/**
	 * 第二轮加密: 十六进制串进, 字节出
	 */
	public static byte[] transformHex(String hex) {
		byte[] bytes = LockFrameUtil.hexToBytes(hex);
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (bytes[i] + KEY2[i % KEY2.length] + i);
		}
		return bytes;
	}

	/**
	 * 解密frame[3..3+n): 先解第二轮, 再对除最后的校验字节外的部分解第一轮; 返回大写十六进制串
	 */
	public static String decryptFrame(byte[] frame, int n) {
		byte[] bytes = new byte[n];
		for (int i = 0; i < n; i++) {
			bytes[i] = (byte) (frame[3 + i] - KEY2[i % KEY2.length] - i);
		}
		// The last byte is the checksum, which only went through round two.
		for (int i = 0; i < n - 1; i++) {
			int b = bytes[i] & 0xFF;
			bytes[i] = (byte) (((b >>> 3) | (b << 5)) ^ KEY1[i % KEY1.length]);
		}
		return LockFrameUtil.bytesToHex(bytes);
	}
}
