/*
 * Checks small helpers without a server: U's size formatting and its byte and emoji conversions,
 * and D's typed reads from a JSONObject, where a missing key gives null instead of throwing.
 */
package booth.com.lvluo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import booth.com.lvluo.common.D;
import booth.com.lvluo.common.U;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void formatSizeTakesTheLargestUnitBelowAThousand() {
        // Anything below a thousand bytes shows as 0KB. Larger sizes step by 1000 and show two
        // decimals: 2,345,678 / 1,000,000 = 2.345678, shown as 2.35MB.
        assertEquals("0KB", U.getFormatSize(999));
        assertEquals("1.50KB", U.getFormatSize(1500));
        assertEquals("2.35MB", U.getFormatSize(2_345_678));
        assertEquals("3.00GB", U.getFormatSize(3e9));
        assertEquals("4.00TB", U.getFormatSize(4e12));
    }

    @Test
    public void dReadsTypedValues() throws Exception {
        D d = new D(new JSONObject("{\"s\":\"x\",\"i\":7,\"n\":\"12\",\"f\":1.5}"));
        assertEquals("x", d.getStr("s"));
        assertEquals(Integer.valueOf(7), d.getInt("i"));
        // A numeric string is parsed just as a JSON number is.
        assertEquals(Integer.valueOf(12), d.getInt("n"));
        assertEquals(1.5, d.getDouble("f"), 0);
        assertEquals(1.5f, d.getFloat("f"), 0);
        assertNull(d.getStr("none"));
        assertNull(d.getInt("none"));
    }

    @Test
    public void bytesAndCharacters() {
        // Reads two bytes from offset 1, low byte first: 0x34 and then 0x12 give 0x1234.
        assertEquals(0x1234, U.stream2Short(new byte[]{9, 0x34, 0x12}, 1));
        assertEquals("\uD83D\uDE00", U.emoji(0x1F600));
        assertTrue(((LaunchApp) Host.app()).isMainProcess());
    }
}
