/*
 * Builds command frames as hex strings and pulls fields out of reply frames. Each builder joins a
 * command byte, the fixed "fff7" bytes, a MAC, an app code and optional fields, then puts the
 * "AA55" header and a length byte in front and an XOR checksum byte at the end; checksum and
 * hexToBytes supply that last step. Reply parsers strip spaces and cut fixed character ranges into
 * lists of hex substrings. The three get methods read the header, length and status bytes from the
 * front of a reply.
 */
package com.dh.bluelock.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;


public final class LockFrameUtil {
	private static String dateTimePattern = "yyyy-MM-dd HH:mm:ss";
	public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat(dateTimePattern, Locale.CHINA);
	private static String datePattern = "yyyy-MM-dd";
	public static SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, Locale.CHINA);
	/**
	 * Keeps only the low-order digits when the hex is too long and left-pads with zeros when it is
	 * too short. For example, 300 gives "12C", cut to "2C" for width 2, and 5 gives "0005" for
	 * width 4. A negative value gives eight hex digits before cutting.
	 */
	public static String toPaddedHex(int srcVal, int targetLen) {
		String tmp = Integer.toHexString(srcVal).toUpperCase();
		int len = tmp.length();
		if (len > targetLen) {
			tmp = tmp.substring(len - targetLen, len);
		} else if (len == targetLen) {

		} else {
			StringBuffer buf = new StringBuffer(tmp);
			for (int i = 0; i < targetLen - len; i++) {
				buf.insert(0, '0');
			}
			tmp = buf.toString();
		}
		return tmp;
	}


	/**
	 * The length byte counts the bytes of the code plus one. With an 8-character mac and an
	 * 8-character appCode, the code is 22 characters, or 11 bytes, so the length is 12 ("0C"). The
	 * other builders follow the same steps with a different command byte or extra fields.
	 */
	public static String buildFrame(String mac, String appCode) {
        String str = "AA55";
        String code = "17" + "fff7" + mac + appCode;
        String lenStr = toPaddedHex((code.length() / 2 + 1), 2);
        // The checksum covers the length byte and the code, not the "AA55" header.
        String verify = checksum(lenStr + code);
        return str + lenStr + code + verify;
    }



	public static String buildSetConfigFrame(String mac, String appCode, int inputDelayTime, int inputMode, int outputWay, int outputWiegandCode) {
        String str = "AA55";
        // The field widths here (4, 4, 2 and 4 hex characters) match the last four slices taken by
        // parseReadConfigReply.
        String code = "16" + "fff7" + mac + appCode + toPaddedHex(inputDelayTime, 4) + toPaddedHex(inputMode, 4) + toPaddedHex(outputWay, 2) + toPaddedHex(outputWiegandCode, 4);
        String lenStr = toPaddedHex((code.length() / 2 + 1), 2);
        String verify = checksum(lenStr + code);
        return str + lenStr + code + verify;
    }


	public static String buildPasswordFrame(String mac, String appCode, String value) {
        String str = "AA55";
        String code = "18" + "fff7" + mac + appCode + value;
        String lenStr = toPaddedHex((code.length() / 2 + 1), 2);
        String verify = checksum(lenStr + code);
        return str + lenStr + code + verify;
    }

	public static String buildRenameFrame(String mac, String appCode, String payload) {
        String str = "AA55";
        // The length field counts bytes in the platform default charset, not characters. A payload
        // over 255 bytes gets a cut length byte: 300 bytes gives "2C".
        byte[] payloadBytes = payload.getBytes();
        String payloadHex = bytesToHex(payloadBytes);
        String code = "19" + "fff7" + mac + appCode + toPaddedHex(payloadBytes.length, 2) + payloadHex;
        String lenStr = toPaddedHex((code.length() / 2 + 1), 2);
        String verify = checksum(lenStr + code);
        return str + lenStr + code + verify;
    }


	public static String buildFrameWithCurrentTime(String mac, String appCode) {
        String str = "AA55";
        String code = "1C" + "fff7" + mac + appCode + currentTimeHex();
        String lenStr = toPaddedHex((code.length() / 2 + 1), 2);
        String verify = checksum(lenStr + code);
        return str + lenStr + code + verify;
    }



	public static String buildFrameWithTime(String mac, String appCode) {
        String str = "AA55";
        String code = "1B" + "fff7" + mac + appCode + currentTimeHex();
        String lenStr = toPaddedHex((code.length() / 2 + 1), 2);
        String verify = checksum(lenStr + code);
        return str + lenStr + code + verify;
    }


	public static String buildFrameWithPrefix1A(String mac, String appCode) {
        String str = "AA55";
        String code = "1A" + "fff7" + mac + appCode;
        String lenStr = toPaddedHex((code.length() / 2 + 1), 2);
        String verify = checksum(lenStr + code);
        return str + lenStr + code + verify;
    }


	public static String buildFrameWithPrefix7E(String mac, String appCode, String value) {
        String str = "AA55";
        String code = "7E" + "fff7" + mac + appCode + value;
        String lenStr = toPaddedHex((code.length() / 2 + 1), 2);
        String verify = checksum(lenStr + code);
        return str + lenStr + code + verify;
    }


	public static String buildFrameWithPrefix7F(String mac, String appCode) {
        String str = "AA55";
        String code = "7F" + "fff7" + mac + appCode;
        String lenStr = toPaddedHex((code.length() / 2 + 1), 2);
        String verify = checksum(lenStr + code);
        return str + lenStr + code + verify;
    }



	/**
	 * Characters 12–20 hold four bytes, and the rest are fields 1, 2, 2, 1 and 2 bytes wide. A
	 * frame shorter than 36 characters after stripping throws StringIndexOutOfBoundsException. The
	 * other parse methods below use the same offsets with fewer fields.
	 */
	public static List parseReadConfigReply(String frame) {
		frame = stripSpaces(frame);
		List list = new ArrayList();
		list.add(frame.substring(12, 20));
		list.add(frame.substring(20, 22));
		list.add(frame.substring(22, 26));
		list.add(frame.substring(26, 30));
		list.add(frame.substring(30, 32));
		list.add(frame.substring(32, 36));
		return list;
	}




	public static List parseDeviceInfoReply(String frame) {
		frame = stripSpaces(frame);
		List list = new ArrayList();
		list.add(frame.substring(12, 20));
		list.add(frame.substring(20, 22));
		list.add(frame.substring(22, 24));
		return list;
	}

	public static List parseSetConfigReply(String frame) {
		frame = stripSpaces(frame);
		List list = new ArrayList();
		list.add(frame.substring(12, 20));
		list.add(frame.substring(20, 22));

		return list;
	}
	public static List parsePasswordReply(String frame) {
		frame = stripSpaces(frame);
		List list = new ArrayList();
		list.add(frame.substring(12, 20));
		list.add(frame.substring(20, 22));
		return list;
	}
	public static List parseNameReply(String frame) {
		frame = stripSpaces(frame);
		List list = new ArrayList();
		list.add(frame.substring(12, 20));
		list.add(frame.substring(20, 22));
		return list;
	}

	public static List parseInputStatusReply(String frame) {
		frame = stripSpaces(frame);
		List list = new ArrayList();
		list.add(frame.substring(12, 20));
		list.add(frame.substring(20, 22));
		list.add(frame.substring(22, 24));
		return list;
	}
	public static List parseOpenCloseReply(String frame) {
		frame = stripSpaces(frame);
		List list = new ArrayList();
		list.add(frame.substring(12, 20));
		list.add(frame.substring(20, 22));
		list.add(frame.substring(22, 24));
		return list;
	}
	public static List parseOpenCloseStateReply(String frame) {
		frame = stripSpaces(frame);
		List list = new ArrayList();
		list.add(frame.substring(12, 20));
		list.add(frame.substring(20, 22));
		list.add(frame.substring(22, 24));
		return list;
	}


	public static List parseResetReply(String frame) {
		frame = stripSpaces(frame);
		List list = new ArrayList();
		list.add(frame.substring(12, 20));
		list.add(frame.substring(20, 22));
		return list;
	}
	public static List parseRegisterReply(String frame) {
		frame = stripSpaces(frame);
		List list = new ArrayList();
		list.add(frame.substring(12, 20));
		list.add(frame.substring(20, 22));
		return list;
	}

	/**
	 * Lets the parsers accept hex that was printed with spaces between bytes, so their fixed
	 * offsets still line up.
	 */
	private static String stripSpaces(String frame) {
		return frame.replace(" ", "");
	}



	public static String buildBroadcastFrame(String appCode) {
        String str = "AA55";
        // The MAC slot is filled with all ff bytes, so this frame carries no single device
        // address.
        String code = "15" + "fff7" + "ffffffff" + appCode;
        String lenStr = toPaddedHex((code.length() / 2 + 1), 2);
        String verify = checksum(lenStr + code);
        return str + lenStr + code + verify;
    }



	public static int parseHex(String hex) {
        return Integer.parseInt(hex, 16);
    }


	/**
	 * Each pair of characters becomes one byte, high nibble first. For example, "A5" gives 10<<4 ^
	 * 5 = 0xA5. With an odd length the last character is dropped. A non-hex character makes
	 * Byte.decode throw NumberFormatException.
	 */
	public static byte[] hexToBytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        byte[] hexChars = hex.getBytes();
        for (int i = 0; i < hexChars.length / 2; ++i) {
            result[i] = (byte)(Byte.decode("0x" + new String(new byte[] { hexChars[i * 2] })).byteValue() << 4 ^ Byte.decode(
                    "0x" + new String(new byte[] { hexChars[(i * 2 + 1)] })).byteValue());
        }
        return result;
    }


	public static String bytesToHex(byte[] bytes) {
        String result = "";
        String tmp = null;
        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xFF stops negative bytes from spreading their sign bits, so byte -1
            // becomes "ff" rather than "ffffffff".
            tmp = Integer.toHexString(bytes[i] & 0xFF);
            if (tmp.length() == 1) {
                tmp = '0' + tmp;
            }
            result = result + tmp.toUpperCase();
        }
        return result;
    }



	/**
	 * Works like bytesToHex but only on indices 0–2, so an array shorter than three throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String firstThreeBytesToHex(byte[] bytes) {
        String result = "";
        String tmp = null;
        for (int i = 0; i < 3; ++i) {
            tmp = Integer.toHexString(bytes[i] & 0xFF);
            if (tmp.length() == 1) {
                tmp = '0' + tmp;
            }
            result = result + tmp.toUpperCase();
        }
        return result;
    }


	// Packs the current time into 32 bits: year-2000 (6), month (4), day (5), hour (5), minute (6), second (6)
	private static String currentTimeHex() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR) - 2000;
        // Calendar.MONTH counts from zero, so one is added to give months 1–12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);
        // Each field is masked to its own bits, so the fields never overlap and adding them works
        // like OR. For example, minute 20 and second 30 add 0x500 + 0x1E. Only six bits of the
        // year are kept, so years past 2063 wrap.
        int time = (year << 26 & 0xFC000000) + (month << 22 & 0x3C00000) + (day << 17 & 0x3E0000)
                + (hour << 12 & 0x1F000) + (min << 6 & 0xFC0) + (seconds & 0x3F);
        return toPaddedHex(time, 8);
    }


	public static String checksum(String data) {
        byte[] bytes = hexToBytes(data);
        int sum = 0;
        for (int i = 0; i < bytes.length; ++i) {
            // The bytes are signed, so the XOR can come out negative. toPaddedHex then keeps only
            // the last two hex digits, which still gives the right byte.
            sum ^= bytes[i];
        }
        return toPaddedHex(sum, 2);
    }



	public static String buildFrameWithTimeAndValue(String mac, String appCode, String value) {
        String str = "AA55";
        // Unlike the other builders, the value goes before appCode here, and the packed time
        // follows at the end.
        String code = "1E" + "fff7" + mac + value + appCode + currentTimeHex();
        String lenStr = toPaddedHex((code.length() / 2 + 1), 2);
        String verify = checksum(lenStr + code);
        return str + lenStr + code + verify;
    }


	public static String buildFrameWithTimeAndData(String mac, String appCode, String data) {
        String str = "AA55";
        String code = "1F" + "fff7" + mac + data + appCode + currentTimeHex();
        String lenStr = toPaddedHex((code.length() / 2 + 1), 2);
        String verify = checksum(lenStr + code);
        return str + lenStr + code + verify;
    }



	public static int getLengthByte(String frameStr) {
        frameStr = stripSpaces(frameStr);
        // A frame shorter than 8 characters gives "00", so the result is 0 rather than an
        // exception.
        String lenHex = (frameStr.length() >= 8) ? frameStr.substring(4, 6) : "00";
        return Integer.parseInt(lenHex, 16);
    }


	public static String getHeaderBytes(String frameStr) {
        frameStr = stripSpaces(frameStr);
        return (frameStr.length() >= 8) ? frameStr.substring(0, 4) : "";
    }


	public static String getStatusByte(String frameStr) {
        frameStr = stripSpaces(frameStr);
        // Returns the byte after the length byte only when the header is "55AA", which is the
        // reverse of the outgoing "AA55". In every other case it returns an empty string.
        return (frameStr.length() >= 8 && "55AA".equals(frameStr.substring(0, 4))) ? frameStr.substring(6, 8) : "";
    }


	public static void initialize() {
    }
}
