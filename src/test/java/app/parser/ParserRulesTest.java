package app.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nortenix.globalData.ChatSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** comurl.xml panels and the emoticon table. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ParserRulesTest {

    @Test
    public void panelFlagsRefreshAndEmoticonRows() {
        ComContentXmlParser parser = new ComContentXmlParser();
        assertTrue(parser.parse(null, "<com_content><ver>3</ver>"
                + "<panel><url>http://h/a.html</url><title>A</title><icon>a.png</icon><refresh></refresh><emailpwd/></panel>"
                + "<panel><url>http://h/b.pdf</url><title>B</title><refresh>15</refresh><sysopen/></panel>"
                + "</com_content>"));
        assertEquals(3, (int) parser.version);
        assertEquals(2, parser.panels.size());
        ChatSession a = parser.panels.get(0), b = parser.panels.get(1);
        assertEquals("http://h/a.html", a.url);
        assertEquals("a.png", a.icon);
        assertEquals(0, a.refresh);
        assertTrue(a.emailPwd);
        assertFalse(a.sysOpen);
        assertEquals("B", b.title);
        assertEquals(15, b.refresh);
        assertFalse(b.emailPwd);
        assertTrue(b.sysOpen);
        assertFalse("a non-numeric refresh fails the parse",
                new ComContentXmlParser().parse(null, "<com_content><panel><refresh>soon</refresh></panel></com_content>"));
        assertFalse(new ComContentXmlParser().parse(null, ""));

        EmoticonJsonParser emo = new EmoticonJsonParser();
        String rows = "[{\"key\":\"/a\",\"meaning\":\"smile\",\"hash\":\"H1\",\"gifw\":24},"
                + "{\"key\":\"/b\",\"meaning\":\"grin\",\"hash\":\"H2\"},{\"key\":\"/c\",\"meaning\":\"smile2\",\"hash\":\"H1\"}]";
        assertEquals("/c", emo.parseEmoticonMap(rows).get("H1").key);
        assertEquals(2, emo.emoticonsByHash.size());
        assertEquals(3, emo.parseEmoticonList(rows).size());
        assertEquals(24, emo.emoticonList.get(0).gifWidth);
        assertNull("a row without hash fails the table", emo.parseEmoticonList("[{\"key\":\"/a\",\"meaning\":\"smile\"}]"));
    }
}
