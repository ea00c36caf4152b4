package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nortenix.globalData.LoginReply;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Framing of the server's packets as TcpClient feeds its receive buffer to TcpPacketParser. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PacketParserTest {
    private final TcpPacketParser parser = new TcpPacketParser();

    /** A server packet: the length field is unpadded; types 4/5 are encrypted as TcpClient encrypts. */
    private byte[] packet(int type, String cmd, byte[] body) {
        byte[] c = cmd.getBytes(StandardCharsets.UTF_8);
        byte[] plain = Arrays.copyOf(c, c.length + body.length);
        System.arraycopy(body, 0, plain, c.length, body.length);
        byte[] wire = plain;
        if (type == 4 || type == 5) {
            wire = parser.blowfishEncode(plain);
            if (plain.length % 8 == 0)
                wire = Arrays.copyOf(wire, plain.length);
        }
        ByteBuffer b = ByteBuffer.allocate(14 + wire.length);
        parser.writeLength(b, 14 + plain.length);
        b.put((byte) 5).put((byte) type).putInt(0).putInt(10001);
        parser.writeLength(b, c.length);
        return b.put(wire).array();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void severalPacketsInOneReadAndOneSplitAcrossReads() {
        byte[] reply = packet(3, "Success", utf8("{\"a\":1}"));
        byte[] push = packet(4, "Msg", utf8("{\"text_text\":\"你好\"}"));
        byte[] chunk = packet(0x0B, "{\"guid\":\"g\",\"offset\":0}", new byte[] { 1, 2, 3 });
        byte[] heartbeat = packet(1, "", new byte[0]);
        assertTrue("the push is padded on the wire", push.length > 14 + utf8("Msg{\"text_text\":\"你好\"}").length);

        ByteBuffer buf = ByteBuffer.allocate(65536);
        buf.put(reply).put(push).put(chunk, 0, 20);

        LoginReply p = parser.parsePacket(buf);
        assertEquals(3, p.type);
        assertEquals("Success", p.command);
        assertEquals("{\"a\":1}", p.body);
        assertEquals(reply.length, p.consumed);

        assertEquals(push.length, parser.peekPacketLength(buf));
        p = parser.parsePacket(buf);
        assertEquals("Msg", p.command);
        assertEquals("{\"text_text\":\"你好\"}", p.body);
        assertEquals("padding bytes are consumed too", push.length, p.consumed);

        // only part of the chunk has arrived: wait, no error
        assertEquals(0, parser.peekPacketLength(buf));
        assertNull(parser.parsePacket(buf));
        assertFalse(parser.hasError);
        assertEquals(20, buf.position());

        buf.put(chunk, 20, chunk.length - 20).put(heartbeat);
        p = parser.parsePacket(buf);
        assertEquals("{\"guid\":\"g\",\"offset\":0}", p.command);
        assertArrayEquals("transfer data stays raw", new byte[] { 1, 2, 3 }, p.data);
        assertNull(p.body);
        assertEquals(heartbeat.length, buf.position());

        p = parser.parsePacket(buf);
        assertEquals(1, p.type);
        assertEquals(14, p.consumed);
        assertNull(p.command);
        assertNull(p.data);
        assertEquals(0, buf.position());

        // a nearly full receive buffer (TcpClient's is 64 KiB) keeps what follows a short packet
        byte[] big = packet(0x0B, "{\"guid\":\"g\",\"offset\":3}", new byte[65000]);
        buf = ByteBuffer.allocateDirect(1024 * 64);
        buf.put(heartbeat).put(big);
        assertEquals(14, parser.parsePacket(buf).consumed);
        assertEquals(65000, parser.parsePacket(buf).data.length);
    }

    @Test
    public void encryptedPaddingAndBrokenHeaders() {
        // cmd + body a whole number of blocks: no padding on the wire
        byte[] exact = packet(5, "Success!", utf8("12345678"));
        assertEquals(14 + 16, exact.length);
        ByteBuffer buf = ByteBuffer.allocate(65536);
        buf.put(exact);
        LoginReply p = parser.parsePacket(buf);
        assertEquals("Success!", p.command);
        assertEquals("12345678", p.body);
        assertEquals(exact.length, p.consumed);

        // a login reply whose last padding bytes are still on the way is incomplete, not broken
        byte[] login = packet(5, "Success", utf8("{\"code\":\"success\"}"));
        buf.clear();
        buf.put(login, 0, login.length - 3);
        assertEquals(0, parser.peekPacketLength(buf));
        assertNull(parser.parsePacket(buf));
        assertFalse(parser.hasError);
        buf.put(login, login.length - 3, 3);
        assertEquals(login.length, parser.peekPacketLength(buf));
        assertEquals("{\"code\":\"success\"}", parser.parsePacket(buf).body);

        // a command longer than the packet is an error, so the client drops the link
        buf.clear();
        ByteBuffer bad = ByteBuffer.wrap(packet(2, "Inform", new byte[0]));
        bad.putShort(12, (short) 40);
        buf.put(bad.array());
        assertNull(parser.parsePacket(buf));
        assertTrue(parser.hasError);
    }
}
