/*
 * Parses framed packets from a receive ByteBuffer in write mode, whose data runs from index 0 to
 * its position, into one reused LoginReply. Each packet starts with a 14-byte header: a 16-bit
 * big-endian length, a version byte, a type byte, ints at offsets 4 and 8, and a 16-bit command
 * length. The command text and the body follow the header. For types 4 and 5 the body is padded to
 * 8-byte blocks and decrypted with Blowfish; other types are read as plain bytes. After a parse,
 * leftover bytes are moved to index 0 so the next call finds the next header there.
 */
package app.net;

import com.nortenix.globalData.GlobalConfig;
import com.nortenix.globalData.LoginReply;
import com.nortenix.globalData.Logger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TcpPacketParser {
	private static final int PACKET_HEAD_SIZE = 14;

	/**
	 * Set when the header is impossible or decoding fails. A null return with hasError false just
	 * means more bytes are needed.
	 */
	public boolean hasError = false;
	/**
	 * Every successful parse overwrites and returns this same object, so callers must read its
	 * fields before parsing again.
	 */
	private LoginReply packet = new LoginReply();

	SecretKeySpec desKey = null;
	// 16-byte Blowfish key shared with the server
	private static final byte[] blowfishKey = 
		new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 
					 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };


	/**
	 * Staging area for bytes that follow a parsed packet; leftover data must fit in its 64 KiB.
	 */
	private ByteBuffer remainBuffer = ByteBuffer.allocateDirect(1024*64);
	
	TcpPacketParser(){
	}
	
	/**
	 * Absolute reads that leave the buffer position unchanged; for example, bytes 0x01 and 0x2C
	 * give 256 + 44 = 300.
	 */
	private int readUnsignedShort(ByteBuffer src, int pos ) {
		return ( (short)(src.get(pos) & 0xff) << 8 ) + (short)(src.get(pos + 1) & 0xff);
	}
	
	/**
	 * Decrypts the whole padded body, takes the first cmdLength bytes as the command, and reads
	 * only the unpadded length from the header as the body. For example, with length 27 and
	 * cmdLength 4: 16 bytes are read, the body is 27 - 14 - 4 = 9 bytes from offset 4, and the
	 * last 3 padding bytes are dropped. If decryption fails, command and body stay null but the
	 * method still returns true.
	 */
	private boolean readXmlBody(ByteBuffer src, int packetLen ) {
		int xmlLen = packetLen - PACKET_HEAD_SIZE;
		byte[] xmlData = new byte[ xmlLen ];
		src.get( xmlData, 0, xmlData.length );
		xmlData = blowfishDecode(xmlData);

		try {
			if ( xmlData != null && xmlData.length == xmlLen ) {
				if ( packet.cmdLength > 0 ) {
					packet.command = new String( xmlData, 0, packet.cmdLength, "UTF-8" );
				}
				int xmlBodyOff = packet.cmdLength;
				xmlLen = packet.length - PACKET_HEAD_SIZE - packet.cmdLength;
				if ( xmlLen > 0 ) {
					packet.body = new String( xmlData, xmlBodyOff, xmlLen, "UTF-8" );
					packet.data = null;
				}
			}
		} catch (Exception e ) {
			Logger.logVerbose(GlobalConfig.appName, "TcpPkgParser::_Read_Xml error:" + e.toString() );
			return false;
		}

		return true;
	}
	
	/**
	 * Reads the command, then the rest of the declared length as raw bytes in data. Types 2 and 3
	 * turn those bytes into body text and clear data.
	 */
	private boolean readPlainBody(ByteBuffer src, int packetLen ) {
		if ( packet.cmdLength > 0 ) {
			byte[] cmdData = new byte[ packet.cmdLength ];
			src.get( cmdData, 0, cmdData.length );

			try {
				packet.command = new String( cmdData, 0, packet.cmdLength, "UTF-8" );
			} catch (UnsupportedEncodingException e) {
				Logger.logDebug(GlobalConfig.appName, "TcpPkgParser::_Readed_NoEncode error cmd");
			}
		}
		int xmlLen = packet.length - PACKET_HEAD_SIZE - packet.cmdLength;
		if ( xmlLen > 0 ) {
			packet.data = new byte[ xmlLen ];
			src.get( packet.data, 0, packet.data.length );
			if ( packet.type == 3 || packet.type == 2  ) {
				try {
					packet.body = new String( packet.data, 0, packet.data.length, "UTF-8" );
					packet.data = null;
				} catch (Exception e ) {
					Logger.logVerbose(GlobalConfig.appName, "TcpPkgParser::_Read_Xml error:" + e.toString() );
				}
			}
		}
		return true;
	}
	
	public void setDesKey( String k ) {
		// Key bytes come from the platform default charset encoding of k.
		desKey = new SecretKeySpec(k.getBytes(), "DES");
	}
	
	/**
	 * Writes only the low 16 bits, high byte first, at dest's position: 300 becomes 0x01, 0x2C,
	 * and values above 65535 lose their upper bits.
	 */
	public void writeLength(ByteBuffer dest, int length ) {
		byte[] bytes = intToBytes(length);
		dest.put( bytes[2] ); 
		dest.put( bytes[3] );
	}
	
	/**
	 * Uses the same length and padding rule as parsePacket without consuming anything. Returns 0
	 * until the whole packet, padding included, has been buffered.
	 */
	public int peekPacketLength(ByteBuffer src ) {
		int remainLen =  src.position();
		if (  remainLen < PACKET_HEAD_SIZE ) {
			return 0;
		}
		
		int packetLen = readUnsignedShort( src, 0 );
		if ( ( src.get( 3 ) == 4 || src.get( 3 ) == 5 ) && ( packetLen - PACKET_HEAD_SIZE ) % 8 != 0 ) {
			packetLen += 8 - ( packetLen - PACKET_HEAD_SIZE ) % 8;
		}
		if (  remainLen < packetLen ) {
			return 0;
		}
		
		return packetLen;
	}
	
	public static byte[] intToBytes(int sourceInt) {
		byte[] result = new byte[4];
		result[0] = (byte) ((sourceInt >> 24) & 0xFF);
		result[1] = (byte) ((sourceInt >> 16) & 0xFF);
		result[2] = (byte) ((sourceInt >> 8) & 0xFF);
		result[3] = (byte) (sourceInt & 0xFF);
		return result;
	}

	/**
	 * The bare "Blowfish" transformation uses the provider's default mode and padding, unlike
	 * blowfishDecode, which fixes ECB with no padding. Returns null on failure.
	 */
	public byte[] blowfishEncode( byte[] cleartext ) {
		try {
			SecretKeySpec key = new SecretKeySpec(blowfishKey, "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(cleartext);
		} catch ( Exception theException ) {
			Logger.logVerbose(GlobalConfig.appName, "TcpPkgParser::BlowfishEncode failed" + theException.toString());
		}
		return null;
	}
	
	/**
	 * Returns null when fewer than 14 bytes are buffered or the packet is incomplete, and leaves
	 * the buffer untouched so the caller can append more. On success, consumed holds the padded
	 * length.
	 */
	public LoginReply parsePacket( ByteBuffer src ) {
		hasError = false;
		int remainLen =  src.position();
		if (  remainLen < PACKET_HEAD_SIZE ) {
			return null;
		}

		Logger.logDebug(GlobalConfig.appName, "TcpPkgParser::Readed bb data len:" + remainLen );

		packet.length = readUnsignedShort( src, 0 );
		packet.version = src.get( 2 );
		packet.type = src.get( 3 );
		packet.param = src.getInt( 4 );
		packet.sessionId = src.getInt( 8 );
		packet.cmdLength = readUnsignedShort( src, 12 );
		packet.command = null;
		packet.data =  null;

		int packetLen = packet.length;
		// types 4 and 5 carry an encrypted body padded to 8-byte blocks
		if ( packet.type == 4 || packet.type == 5 ) {
			int gLen = 8;
			int leftLen = (packetLen - PACKET_HEAD_SIZE) % gLen;
			if ( leftLen != 0 ) {
				packetLen += ( gLen - leftLen );
			}
		}

		// A command longer than the packet is a framing error; hasError tells the caller the
		// stream cannot be read further.
		if (packetLen < PACKET_HEAD_SIZE + packet.cmdLength) {
			hasError = true;
			return null;
		}

		if (  remainLen < packetLen ) {
			return null;
		}

		// flip makes the limit the end of the received data, and the position then skips the
		// header that was already read with absolute gets.
		src.flip();
		src.position( PACKET_HEAD_SIZE );
		packet.body = null;

		if ( packet.type == 4 || packet.type == 5 ) {
			if ( !readXmlBody( src, packetLen ) ) {
				hasError = true;
				return null;
			}
		} else {
			if ( !readPlainBody( src, packetLen ) ) {
				hasError = true;
				return null;
			}
		}

		packet.consumed = packetLen;
		int remainLen2 = src.remaining();
		if ( remainLen2 <= 0 ) {
			// Nothing is left over, so the buffer is reset for the next receive.
			src.clear();
			return packet;
		}

		// remainbuffer 用来存储该次解析完毕之后的那些数据
		Logger.logDebug(GlobalConfig.appName, "TcpPkgParser::Readed move_before bb remaind len:" + remainLen2 );
		// Leaves src in write mode with its position equal to the number of leftover bytes, ready
		// for appends and the next parse.
		remainBuffer.clear();
		remainBuffer.put(src);
		remainBuffer.flip();
		src.clear();
		src.put(remainBuffer);
		Logger.logDebug(GlobalConfig.appName, "TcpPkgParser::Readed move_after bb remaind len:" + src.position() );

		return packet;
	}
	
	/**
	 * NoPadding requires the input length to be a multiple of 8, which the padded packet length
	 * provides; any other length throws and returns null.
	 */
	public byte[] blowfishDecode(byte[] ciphertext) {
		try {
			SecretKeySpec key = new SecretKeySpec(blowfishKey, "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
			cipher .init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(ciphertext );			
		} catch( Exception e) {
			Logger.logVerbose(GlobalConfig.appName, "TcpPkgParser::XmlDesDecode failed" + e.toString());
		}
		return null;
	}
}
