/*
 * Checks that FastJsonTools gives null rather than throwing for null, empty and truncated JSON,
 * for beans and lists, and fills IPInfoJson from valid JSON.
 */
package com.garsarel.Hibot_Canvas.util;

import com.garsarel.Hibot_Canvas.Json.IPInfoJson;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class FastJsonToolsTest {

    @Test
    public void badInputGivesNullAndGoodInputABean() {
        assertNull(FastJsonTools.createJsonBean(null, IPInfoJson.class));
        assertNull(FastJsonTools.createJsonBean("", IPInfoJson.class));
        assertNull(FastJsonTools.createJsonBean("{\"name\":\"Hib", IPInfoJson.class));
        assertNull(FastJsonTools.createJsonToListBean("[{\"name\":", IPInfoJson.class));
        assertEquals("127.0.0.1", FastJsonTools.createJsonBean("{\"IPAddr\":\"127.0.0.1\"}", IPInfoJson.class).IPAddr);
    }
}
