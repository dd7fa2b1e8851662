/*
 * Parses the Server Name Indication extension from handshake input into a list of ServerName
 * entries that can be inspected and printed. The constructor reads entries until the declared list
 * length is used up, and each ServerName reads its own fields. length and both writeTo overloads
 * throw a RuntimeException, so the list is never written.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/*
 * Support for the Server Name Indication extension.
 */
@SuppressWarnings("nls")
final class ServerNameList extends HandshakeMessage
{
	static final int NONE = 0;
	
	/**
	 * Entries are kept in wire order, one per entry read.
	 */
	private List<ServerName> entries;

	private static final String[] strings;

	static {
		strings = new String[] { decode(""), decode(""), decode(""), decode("") };
	}
	
	ServerNameList(HandshakeInput handshakeinput, int listDataLength) 
		throws IOException 
	{
		super(ExtensionType.SERVER_NAME);
		entries = new ArrayList<ServerName>();
	
		// Each entry uses its 2-byte length field plus the byte count that field declares. For
		// example, listDataLength 14 with two entries declaring 5 each gives 14 - 7 - 7 = 0.
		while(listDataLength > 0) {
			ServerName se = new ServerName(handshakeinput);
			entries.add(se);
			
			int entryLength = 2 + se.length;	
			listDataLength -= entryLength;
			}
		
		// An entry that overruns the list makes the count negative: 10 with one entry declaring 9
		// leaves -1 and throws SSLProtocolException.
		if (listDataLength != 0)
			throw new SSLProtocolException(strings[3]);
	}

	@Override
	int length() { 
		throw new RuntimeException(strings[0]);
	}

	@Override
	void writeTo(HandshakeOutput handshakeoutput) throws IOException { 
		throw new RuntimeException(strings[0]); 
	}

	@Override
	protected void writeTo(HandshakeByteBuffer handshakebytebuffer) throws IOException { 
		throw new RuntimeException(strings[0]);
	}
	
	@Override
	public String toString() {		
		return strings[1] + type + strings[2] + entries.toString();
	}

	// XOR-decodes an obfuscated string literal
	private static String decode(String s) {
		// Uses the same position-modulo-5 XOR scheme as ServerName.decode but with its own keys;
		// empty input returns at once.
		char[] chars = s.toCharArray();
		if (chars.length == 0) {
			return "";
		}
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 67;
				break;
			case 1:
				key = 11;
				break;
			case 2:
				key = 64;
				break;
			case 3:
				key = 66;
				break;
			default:
				key = 124;
				break;
			}
			chars[index] ^= key;
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	static class ServerName
	{
		final int length; // length of the entry following this field
		
		final int type;
		
		final byte data[];
		
		final String name;

		private static final String[] strings;

		static {
			strings = new String[] { decode(""), decode(""), decode(""), decode("") };
		}
		
		ServerName(HandshakeInput handshakeinput)
			throws IOException 
		{
			// read an individual entry..
			length = handshakeinput.readInt16(); // 2 byte entry length
			type   = handshakeinput.readInt8(); // 1 byte name_type
			data = handshakeinput.readBytes(); // encoded name

			// Only type 0 is turned into a String, using the charset named by strings[0], or null
			// when that name is empty. Other types leave name null, and toString prints their raw
			// bytes through Debug.toString.
			if (type == 0) {
				name = strings[0].isEmpty() ? null : new String(data, strings[0]);	
			}
			else 
				name = null;
			
		}
		
		@Override
		public String toString() {
			if (type == 0)
				return strings[2] + name;
			else
			    return strings[3] + type + strings[1] + Debug.toString(data);
		}

		// XOR-decodes an obfuscated string literal
		private static String decode(String s) {
			char[] chars = s.toCharArray();
			if (chars.length == 0) {
				return "";
			}
			int index = 0;
			do {
				int key;
				switch (index % 5) {
				case 0:
					key = 3;
					break;
				case 1:
					key = 52;
					break;
				case 2:
					key = 86;
					break;
				case 3:
					key = 33;
					break;
				default:
					key = 55;
					break;
				}
				chars[index] ^= key;
				index++;
			} while (index < chars.length);
			return new String(chars).intern();
		}
		
	}
}
