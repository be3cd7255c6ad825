package im.zego.realtimetranslation;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example, not a test: Robolectric is the host application; the connection module runs on its
 * stand-in (robolectric.properties). Run with: mvn -q test -Dtest=InitExample -Dtoken=YOUR_TOKEN
 */
@RunWith(RobolectricTestRunner.class)
public class InitExample {
    @Test
    public void init() throws Exception {
        String token = System.getProperty("token", "bWFkZS11cCB0b2tlbg==");
        int code = ZegoRealtimeTranslation.getInstance().init(token);
        String meaning = "unknown";
        for (Field f : ZegoRealtimeTranslationError.class.getFields()) {
            if (f.getType() == int.class && f.getInt(null) == code) {
                meaning = f.getName();
            }
        }
        System.out.println("init(" + token + "): " + code + " " + meaning);
    }
}
