package app.barcode;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends messages.
 */
public class SmsSender {
	/**
	 * Sends an SMS text message.
	 * 
	 * @param address the receiving MSISDN address
	 * @param data the text
	 * @return true when the text message was sent
	 */
	public static boolean sendSms(String address, String data) {
		address = strings[2] + address;

		try {
			// Get a connection to a message sending service, here SMS.
			MessageConnection mc = (MessageConnection)Connector.open(address);
			// Create a new message object as text message
			TextMessage tm = (TextMessage)mc.newMessage(strings[0]);
			tm.setAddress(address);
			tm.setPayloadText(data);

			// Send the message. Blocks till it has been sent or an exception occurs.
			mc.send(tm);

			mc.close();
			// Worked
			return true;
		} catch (SecurityException se) {
			System.out.println(strings[1] + se);
		} catch (Throwable t) {
			System.out.println(strings[3] + t);
		}
		return false;
	}

	// string decoder

	private static String[] strings ={
		toText(toChars("")),
		toText(toChars("")),
		toText(toChars("")),
		toText(toChars(""))
	};

	/**
	 * String decoder.
	 */
	private static char[] toChars(String s) {
		char[] source = s.toCharArray();
		while (source.length < 2 && source.length != 0) {
			if (source.length == 0) {
				continue;
			}
			source[0] ^= 0x5B;
			break;
		}
		return source;
	}

	/**
	 * String decoder.
	 */
	private static String toText(char[] source) {
		int i = 0;
		while (i < source.length) {
			char c = source[i];
			int magic;
			switch (i % 5) {
				case 0: magic = 0x32;
					break;
				case 1: magic = 0x2B;
					break;
				case 2: magic = 0x7E;
					break;
				case 3: magic = 0x3F;
					break;
				default: magic = 0x5B;
					break;
			}
			source[i] = (char)(c ^ magic);
			i++;
		}
		return new String(source).intern();
	}
}
