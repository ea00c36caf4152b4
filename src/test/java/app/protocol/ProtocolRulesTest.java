package app.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nortenix.globalData.AnnounceDetail;
import com.nortenix.globalData.FileEntry;
import com.nortenix.globalData.LoginReply;
import com.nortenix.globalData.SessionContentReply;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The JSON rules of the message, login, group and user-content protocols. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProtocolRulesTest {

    @Test
    public void messageRoundTripRequiredKeysAndLegacyLayout() throws Exception {
        Message2 pic = new Message2();
        pic.senderId = 10001;
        pic.chatId = "10001;10002";
        pic.duration = (5L << 32) | 7;
        pic.fileSize = 9;
        pic.senderName = "G1";
        pic.msgType = 4;
        pic.picInfo = new Message2.PicInfo();
        pic.picInfo.url = "a.png";
        pic.picInfo.width = 1;
        pic.picInfo.height = 480;
        pic.picInfo.quality = 640;
        pic.picInfo.picSize = 2048;
        String text = MessageProtocol.buildMessageJson(pic);
        Message2 got = MessageProtocol.unpackMessage(text);
        assertEquals("a.png", got.picInfo.url);
        assertEquals(1, got.picInfo.width);
        assertEquals(480, got.picInfo.height);
        assertEquals(640, got.picInfo.quality);
        assertEquals(2048, got.picInfo.picSize);
        assertEquals(5, got.receiverId);
        assertEquals(9, got.fileSize);
        // a received message is passed on verbatim, later edits are not re-encoded
        got.picInfo.url = "b.png";
        assertEquals(text, MessageProtocol.buildMessageJson(got));

        // an offline file uses its own keys, not those of a file
        Message2 ofile = new Message2();
        ofile.chatId = "x";
        ofile.senderName = "G2";
        ofile.msgType = 9;
        ofile.fileInfo = new Message2.FileTransferInfo();
        ofile.fileInfo.name = "doc.txt";
        ofile.fileInfo.size = 3;
        JSONObject json = new JSONObject(MessageProtocol.buildMessageJson(ofile));
        assertTrue(json.has("ofile_name") && !json.has("file_name"));
        assertEquals("doc.txt", MessageProtocol.unpackMessage(json.toString()).fileInfo.name);

        // a required key of the type missing drops the message; an unknown type keeps the common part
        json.remove("ofile_size");
        assertNull(MessageProtocol.unpackMessage(json.toString()));
        json.put("type", 99);
        Message2 unknown = MessageProtocol.unpackMessage(json.toString());
        assertEquals("G2", unknown.senderName);
        assertNull(unknown.fileInfo);

        // legacy layout (no pkg_ver): the payload is one "content" string
        String legacy = "{\"xid\":\"x\",\"id\":" + ((3L << 32) | 1) + ",\"sync\":2,\"guid\":\"G3\",\"sender\":10002,"
                + "\"reply\":\"\",\"title\":\"Bob\",\"readed\":1,";
        Message2 lp = MessageProtocol.unpackMessage(legacy + "\"type\":4,\"content\":\"a.png|1024|480|80|/sd/a.png\"}");
        assertEquals(0, lp.maxRetry);
        assertEquals(10002, lp.senderId);
        assertEquals(3, lp.receiverId);
        assertEquals("Bob", lp.displayName);
        assertTrue(lp.visible);
        assertEquals("a.png", lp.picInfo.url);
        assertEquals(1024, lp.picInfo.picSize);
        assertEquals(480, lp.picInfo.height);
        assertEquals(80, lp.picInfo.quality);
        assertEquals("/sd/a.png", lp.picInfo.localPath);
        Message2 lf = MessageProtocol.unpackMessage(legacy + "\"type\":3,\"content\":\"x|doc.txt|2048\"}");
        assertEquals("doc.txt", lf.fileInfo.name);
        assertEquals(2048, lf.fileInfo.size);
        assertNull(MessageProtocol.unpackMessage(legacy + "\"pkg_ver\":0,\"type\":3,\"content\":\"x|doc.txt|big\"}"));
        Message2 ls = MessageProtocol.unpackMessage(legacy + "\"type\":11,\"content\":\"amr|12|8000\"}");
        assertEquals("amr", ls.soundInfo.codec);
        assertEquals(12, ls.soundInfo.durationMs);
        assertEquals(8000, ls.soundInfo.sampleRate);
        assertEquals("op", MessageProtocol.unpackMessage(legacy + "\"type\":12,\"content\":\"op\"}").recallInfo.operator);
        assertNull("title is required", MessageProtocol.unpackMessage(legacy.replace("\"title\":\"Bob\",", "") + "\"type\":1,\"content\":\"hi\"}"));
    }

    /** TcpClient tells a protocol error (null), a refused account (code) and an old server (server_ver) apart. */
    @Test
    public void loginReplyFailureKinds() throws Exception {
        JSONObject body = new JSONObject("{\"code\":\"success\",\"server_ver\":3780,\"email\":\"a@x\",\"us\":9,"
                + "\"uid\":10001,\"oaid\":7,\"dbhash\":\"h\",\"com_name\":\"C\",\"site_url\":\"\",\"com_url\":\"u1;u2\","
                + "\"com_url_pwd\":1,\"com_status\":300,\"admin\":\"\",\"tuser\":1,\"tdetail\":2,\"tdept\":3,\"tstaff\":4}");
        LoginReply reply = new LoginReply();
        reply.type = 5;
        reply.param = 3;
        reply.sessionId = 10001;
        reply.body = body.toString();
        ConfigData ok = LoginProtocol.parseLoginReply(reply);
        assertEquals("success", ok.errorPassword);
        assertEquals(3780, ok.loginType);
        assertEquals(10001, ok.startTime);
        assertEquals(3, ok.msgId);
        assertEquals(10001, ok.chkId);
        assertArrayEquals(new String[] { "u1", "u2" }, ok.tags);
        assertTrue(ok.enabled);
        assertEquals(44, ok.level);
        assertEquals("an out-of-range user status falls back to 1", 1, ok.sortOrder);
        assertEquals(4, ok.expireTime);

        body.put("code", "pwderr");
        body.remove("server_ver");
        ConfigData refused = LoginProtocol.parseLoginReply(withBody(reply, body));
        assertEquals("pwderr", refused.errorPassword);
        assertEquals("a missing server_ver counts as an old server", 0, refused.loginType);

        body.remove("tstaff");
        assertNull(LoginProtocol.parseLoginReply(withBody(reply, body)));
        reply.body = "not json";
        assertNull(LoginProtocol.parseLoginReply(reply));

        LoginAddress address = LoginProtocol.parseLoginAddress("{\"login_ip\":\"10.0.0.2\",\"login_port_mobile\":5058}");
        assertEquals("10.0.0.2", address.ip);
        assertEquals(5058, address.port);
        assertNull(LoginProtocol.parseLoginAddress("<html>"));
    }

    private static LoginReply withBody(LoginReply reply, JSONObject body) {
        reply.body = body.toString();
        return reply;
    }

    @Test
    public void groupAndUserContentReplies() throws Exception {
        GroupEntry g = new GroupEntry();
        g.guid = "X1";
        g.level = 2;
        g.limit = 10001;
        g.quota = 5;
        g.maxMembers = 50;
        g.weight = 1700000000;
        g.title = "Team";
        g.allowList = ";10001;10002;";
        g.updateTime = 60;
        GroupEntry back = SessionProtocol.parseSession(SessionProtocol.buildSessionJson(g));
        assertEquals(2, back.level);
        assertEquals(10001, back.limit);
        assertEquals(5, back.quota);
        assertEquals(50, back.maxMembers);
        assertEquals(1700000000, back.weight);
        assertEquals(";10001;10002;", back.allowList);
        assertEquals(60, back.updateTime);
        assertNull("a session needs its xid", SessionProtocol.parseSession("{\"xid\":\"\",\"title\":\"T\"}"));

        // group shared files: type 2 lists a folder, type 1 is a single file
        SessionContentReply list = SessionProtocol.parseSessionContentReply(
                "{\"reqcode\":0,\"method\":5,\"type\":2,\"xid\":\"X1\",\"files\":[{\"uid\":10002,\"name\":\"a.txt\",\"size\":3,\"modified\":9}]}");
        assertEquals(1, list.files.size());
        assertEquals("a.txt", ((FileEntry) list.files.get(0)).name);
        assertNull(list.file);
        SessionContentReply one = SessionProtocol.parseSessionContentReply(
                "{\"reqcode\":0,\"method\":0,\"type\":1,\"xid\":\"X1\",\"name\":\"/b.txt\",\"size\":4}");
        assertEquals("/b.txt", one.file.name);
        assertNull(one.files);
        assertTrue(SessionProtocol.parseSessionContentReply("{\"reqcode\":0,\"method\":5,\"type\":2,\"xid\":\"X1\"}").files.isEmpty());
        assertNull(SessionProtocol.parseSessionContentReply("{\"method\":5,\"type\":2,\"xid\":\"X1\"}"));

        // share files: a reply for another folder than the one shown is dropped
        String files = "{\"uid\":10002,\"path\":\"docs/\",\"files\":[{\"name\":\"sub/\",\"size\":0},{\"name\":\"a.txt\",\"owner\":\"bob\",\"size\":3}]}";
        assertEquals(2, UserContentProtocol.decodeShareFileListReply(files, "docs/", 10002).size());
        assertNull(UserContentProtocol.decodeShareFileListReply(files, "", 10002));
        assertNull(UserContentProtocol.decodeShareFileListReply(files, "docs/", 10001));
        assertNotNull(UserContentProtocol.decodeShareFileListReply("{\"uid\":1}", null, 1));

        // content file: only the sender reads the Bcc lists back
        AnnounceDetail sent = new AnnounceDetail();
        sent.label = "R1";
        sent.toStaff = ";10002;";
        sent.bccStaff = ";10003;";
        sent.content = "hello";
        String file = UserContentProtocol.encodeUserContent(sent);
        AnnounceDetail mine = new AnnounceDetail();
        assertTrue(UserContentProtocol.decodeUserContent(file, mine, true));
        assertEquals(";10003;", mine.bccStaff);
        AnnounceDetail theirs = new AnnounceDetail();
        assertTrue(UserContentProtocol.decodeUserContent(file, theirs, false));
        assertEquals("", theirs.bccStaff);
        assertEquals(";10002;", theirs.toStaff);
        assertEquals("hello", theirs.content);
        assertFalse(UserContentProtocol.decodeUserContent("", theirs, false));

        // no content site: nothing to ask for
        assertNull(UserContentProtocol.encodeChkListReq("", 20, 255, 500, 1, 0));
        assertTrue(UserContentProtocol.decodeContentList("{}").items.isEmpty());
    }
}
