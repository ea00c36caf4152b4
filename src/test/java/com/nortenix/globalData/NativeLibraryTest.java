package com.nortenix.globalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import app.protocol.Message2;
import app.protocol.MessageProtocol;
import app.session.MessageFileReader;

import imserver.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The native library im, loaded by Fun under Robolectric (no IMApplication needed). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NativeLibraryTest {
    @Test
    public void decodesARecordTheServerEncrypted() {
        Message2 sent = new Message2();
        sent.maxRetry = 1;
        sent.senderId = 10001;
        sent.chatId = "10001;10002";
        sent.duration = (5L << 32) | 7;
        sent.senderName = "G1";
        sent.msgType = 1;
        sent.textInfo = new Message2.TextInfo();
        sent.textInfo.text = "";
        sent.textInfo.plainText = "hello, 你好";
        byte[] b64 = Base64.encode(Store.aes(MessageProtocol.buildMessageJson(sent)), Base64.NO_WRAP);

        Message2 read = MessageFileReader.decodeMessage(42, b64, b64.length);

        assertEquals("hello, 你好", read.textInfo.plainText);
        assertEquals("10001;10002", read.chatId);
        assertEquals(5, read.receiverId);
        assertEquals(42, read.fileSize);
        // a cipher text that is not whole blocks is refused
        assertNull(Fun.CryptoUtil.decrypt(new byte[15]));
    }

    @Test
    public void groupIdsAreStableAndTellGroupsApart() {
        String xid = Fun.PairUtil.makeXid(";1;", ";10002;");
        assertEquals(xid, Fun.PairUtil.makeXid(";1;", ";10002;"));
        assertTrue(xid, xid.matches("[0-9A-F]{64}"));
        assertTrue(Fun.PairUtil.isEmptyPair(xid));
        assertNotEquals(xid, Fun.PairUtil.makeXid(";1;10002;", ""));
        assertEquals("", Fun.PairUtil.makeXid(null, ""));
    }
}
