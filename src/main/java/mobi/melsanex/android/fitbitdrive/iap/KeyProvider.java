/*
 * Rebuilds the public key string that the billing helper needs. getPublicKey Base64-decodes
 * KEY_STRING, then XORs the bytes in chunks whose lengths cycle through STEP_LIST via Looper,
 * matching each chunk against the opening bytes of STRING_MASK. The result is read as UTF-8. A
 * decode or encoding failure yields an empty string.
 */
package mobi.melsanex.android.fitbitdrive.iap;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import mobi.melsanex.android.fitbitdrive.iap.setup.Looper;
import mobi.melsanex.android.fitbitdrive.iap.util.Base64;
import mobi.melsanex.android.fitbitdrive.iap.util.Base64DecoderException;

public class KeyProvider {

	private static final String KEY_STRING = "dH16e31TdX11UV9EWFJddA5BBHdxaHN+eHh7enViAXV0fXp1dVN+c3hldnZFTHwHVmRaeHJaWFNhUUwNZ1FTXh9nBwx4AXxCX0J3d35qAH1wclMGU1JoR3JAQHhfZXsbHGN+Y0V1dU5TfnRjWnlrY0NxbApQZgx2BGp1WnZ+WF5ifHFIY2gEAFVLV0ZzegEcRn5USHBQZG9/TV5GeAEKbl9XenZZfQNvZXEcf31HXwoEXnFjU1NhDV9Uc2xZe3VkQHJDc1FmGWJaeVdHfAZdY3Fbc15vcgEMdlhmQ052A1xwX3NzRn1eWnxSXhoDbVJ0Cwt3CGxxYV53V0ZGcmUFc3Z7fRwEYn4AbQdfe05EDnwAcVIPd1t4Wn9efFxbC3V5TXlkUWR1aGBVSGxgDFFgfHpBTFJAUQtBBkRsTV99YVROSg1/VkVZVlx9UWd5e3wBYAhXfhxQXAZ6YHVUYWpObgJWXEYJcEdgUl1iWghtAlMGWwRUcFVqDHNtDFxjdU5hXkR+cnVkcXs=";
	private static final String STRING_MASK = "94376450968964764w";
	/**
	 * Chunk lengths, repeated without end; none is longer than the 18 bytes of the mask, so the
	 * mask iterator never runs out within a chunk.
	 */
	private static final List<Integer> STEP_LIST = Arrays.asList(3,2,8,12,2);

	public static String getPublicKey() {
		String result = "";
		byte[] bytes;
		try {
			bytes = Base64.decode(KEY_STRING);
		} catch (Base64DecoderException e) {
			//Not really possible
			return result;
		}
		
		// LinkedList of boxed bytes, used here only for its iterator.
		Iterator<Byte> byteIterator = getByteListFromByteArray(bytes).iterator();
		Iterator<Integer> steppingIterator = new Looper<Integer>(STEP_LIST);
		List<Byte> maskList = getByteListFromString(STRING_MASK);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length);
		
		// XOR each chunk against the start of the mask, chunk sizes cycling through STEP_LIST
		while(byteIterator.hasNext()) {
			int stepValue = steppingIterator.next();
			// The mask restarts for each chunk: the first 3 bytes use mask bytes 0 to 2, the next
			// 2 use bytes 0 to 1, then 8 bytes use bytes 0 to 7, and so on.
			Iterator<Byte> maskIterator = maskList.iterator();
			// The byteIterator check cuts the last chunk short when the input ends partway through
			// a step.
			for(int i = stepValue; i > 0 && byteIterator.hasNext(); i--) {
				byte inByte = byteIterator.next();
				byte maskByte = maskIterator.next();
				int outInt = inByte ^ maskByte;
				// write keeps only the low 8 bits of the int, so a sign-extended XOR result still
				// writes one byte.
				baos.write(outInt);
			}
		}
		
		try {
			result = new String(baos.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	private static List<Byte> getByteListFromString(String string) {
		List<Byte> decodedList;
		try {
			decodedList = getByteListFromByteArray(string.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			decodedList = new LinkedList<Byte>();
		}

		return decodedList;
	}

	private static List<Byte> getByteListFromByteArray(byte[] bytes) {
		List<Byte> decodedList = new LinkedList<Byte>();

		for (byte anByte : bytes) {
			decodedList.add(anByte);
		}
		return decodedList;
	}
}
