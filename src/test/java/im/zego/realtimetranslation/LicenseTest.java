/*
 * Checks that init answers a token that is not a valid licence with INVALID_LICENSE, and that
 * startRealtimeTranslation then gives the same code.
 */
package im.zego.realtimetranslation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    @Test
    public void badTokenIsRefusedAndBlocksStart() {
        ZegoRealtimeTranslation rt = ZegoRealtimeTranslation.getInstance();
        assertEquals(ZegoRealtimeTranslationError.INVALID_LICENSE, rt.init("bm90IGEgbGljZW5jZQ=="));
        assertEquals(ZegoRealtimeTranslationError.INVALID_LICENSE, rt.startRealtimeTranslation());
    }
}
