/*
 * Reads length-prefixed records from a user file, starting at the byte offset stored in
 * chat.expireTime. Each record is a 16-hex-digit header followed by a Base64 body, which is
 * decoded, decrypted with Fun.CryptoUtil, stripped of zero padding and unpacked into a ChatItem.
 * The offset is advanced past each record read, so a later call resumes where this one stopped. A
 * header that cannot be read fully, or a body too long or cut short, deletes the file.
 */
package app.session;

import android.util.Base64;

import app.data.AppConfig;
import app.data.AppLog;
import data.UserFileState;
import protocol.ChatItem;
import app.protocol.MsgProtocol;

import com.nortenix.globalData.Fun;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public abstract class UserFileReader {

    public static ChatItem decodeMessage(long writtenAt, byte[] rawBytes, int len ) {
        byte[] decrypted;
        byte[] cipher = Base64.decode( rawBytes, 0, len, Base64.NO_WRAP );
        int blockSize = 16;
        // The ciphertext must be a whole number of 16-byte blocks, so a 40-byte result returns
        // null.
        if( 0 != cipher.length % blockSize ) return null;

        decrypted = Fun.CryptoUtil.decrypt( cipher );
        if( decrypted == null || decrypted.length == 0 ) return null;

        // strip the trailing zero padding
        int realLen = decrypted.length - 1;
        // If every byte is zero, realLen ends at -1 and the text is empty.
        while( realLen >= 0 ) {
            if( decrypted[ realLen ] != 0 ) break;
            --realLen;
        }
        String jsonText = new String( decrypted, 0, realLen + 1, StandardCharsets.UTF_8 );
        ChatItem restored = MsgProtocol.unpackMsg( jsonText );
        // finishTime receives the full 64-bit header value, not just the length.
        restored.finishTime = writtenAt;
        return restored;
    }

    public static boolean parseUserFile( ArrayList inbox, UserFileState chat ) {

        File userFile = new File( chat.filePath );
        if( !userFile.exists() )            return true;
        if( userFile.length() <= chat.expireTime )   return true;
        // A missing file, or one with nothing past the offset, is simply done. Fewer than 16 new
        // bytes cannot hold a header, so offset 100 with length 110 deletes the file.
        if( userFile.length() < chat.expireTime + 16 ) {
            userFile.delete();
            return true;
        }

        boolean ok = true;
        long epochBits;
        int blobLen;
        byte[] cipherBytes = new byte[ 16 ];
        byte[] rawBytes = new byte[ 2097152 ];

        try( RandomAccessFile fi = new RandomAccessFile( chat.filePath, "r" ) ) {
            fi.seek( chat.expireTime );

            while( chat.expireTime < fi.length() ) {
                // record header: 16 hex digits whose low 32 bits hold the record length including the header
                if( fi.read( cipherBytes ) != 16 ) {
                    ok = false;
                    break;
                }
                epochBits = Long.valueOf( new String( cipherBytes ), 16 );

                // A header of "0000000000000040" gives 64, so blobLen is 48 body bytes.
                blobLen = (int) ( ~0L & epochBits ) - 16;
                if( blobLen >= 2097152 || fi.read( rawBytes, 0, blobLen ) != blobLen ) {
                    ok = false;
                    break;
                }

                rawBytes[ blobLen ] = 0;
                // The offset moves forward before decoding, so a record that fails to decode is
                // still skipped next time.
                chat.expireTime += 16 + blobLen;
                ChatItem msg = decodeMessage(epochBits, rawBytes, blobLen );
                if( msg != null ) {
                    msg.flagBits |= 2;
                    inbox.add( msg );

                    // The cap counts the whole inbox, including entries added before this call.
                    if( inbox.size() >= 10000 )
                        break;
                }
            }
        }catch( Exception ex ) {

            AppLog.logVerbose( AppConfig.appName, "SyncMgr::UserFileParse open file failed." + ex.toString() );
            return true;
        }
        if( !ok ) {
            userFile.delete();
            return true;
        }
        // false means the cap was reached and unread records may remain for another call.
        return inbox.size() < 10000;
    }
}
