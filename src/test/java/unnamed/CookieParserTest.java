package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The cookie values that the push-agreement, store and error-log jobs read by name. */
public class CookieParserTest {

    @Test
    public void cookieValuesAreReadByName() {
        CookieParser parser = new CookieParser("user_id=u1; standard_bitrate_cd=3; token=a=b");
        assertEquals("u1", parser.getValue("user_id"));
        assertEquals(Integer.valueOf(3), parser.getInt("standard_bitrate_cd"));
        assertEquals("a=b", parser.getValue("token"));
        assertNull(parser.getInt("user_id"));
        assertNull(new CookieParser(null).getValue("user_id"));
    }
}
