/*
 * Checks three language rules under Robolectric: the facade's private speech-to-translation
 * language mapping, the language code tables of the Iflytek and Google engines, and the business
 * block of the Iflytek opening frame. For the last test, the service's WebSocket is swapped for an
 * in-memory one that collects each text frame, so every frame can be parsed back as JSON and
 * checked.
 */
package im.zego.realtimetranslation;

import static org.junit.Assert.assertEquals;

import im.zego.realtimetranslation.google.GoogleSpeechEngine;
import im.zego.realtimetranslation.tsdk.ifly.IflytekSpeechService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.WebSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageRulesTest {
    @Test
    public void speechLanguageMapsToItsTranslationLanguage() throws Exception {
        // The mapping method is private, so it is reached by reflection with setAccessible; a
        // rename or signature change fails here at run time, not at compile time.
        Method map = ZegoRealtimeTranslation.class.getDeclaredMethod("getTransLanguageFromSpeechLanguage", ZegoSpeechLanguage.class);
        map.setAccessible(true);
        ZegoRealtimeTranslation rt = ZegoRealtimeTranslation.getInstance();
        // Chinese regional variants collapse to a written script: Sichuan speech maps to
        // simplified and Hong Kong speech to traditional; the nb_NO case is pinned to en.
        assertEquals(ZegoTranslationLanguage.zh_Hans, map.invoke(rt, ZegoSpeechLanguage.zh_CN_sichuan));
        assertEquals(ZegoTranslationLanguage.zh_Hant, map.invoke(rt, ZegoSpeechLanguage.zh_HK));
        assertEquals(ZegoTranslationLanguage.ja, map.invoke(rt, ZegoSpeechLanguage.ja_JP));
        assertEquals(ZegoTranslationLanguage.en, map.invoke(rt, ZegoSpeechLanguage.nb_NO));
    }

    @Test
    public void providerLanguageCodes() {
        // Each provider has its own code table: Iflytek takes lzh as cn and ug as uy, while Google
        // takes yue as zh-TW and keeps fil as fil.
        assertEquals("cn", IflytekSpeechService.toLanguageCode(ZegoTranslationLanguage.lzh));
        assertEquals("cht", IflytekSpeechService.toLanguageCode(ZegoTranslationLanguage.zh_Hant));
        assertEquals("uy", IflytekSpeechService.toLanguageCode(ZegoTranslationLanguage.ug));
        assertEquals("sr", IflytekSpeechService.toLanguageCode(ZegoTranslationLanguage.sr_Latn));
        assertEquals("zh-TW", GoogleSpeechEngine.toGoogleLanguageCode(ZegoTranslationLanguage.yue));
        assertEquals("mn", GoogleSpeechEngine.toGoogleLanguageCode(ZegoTranslationLanguage.mn_Mong));
        assertEquals("fil", GoogleSpeechEngine.toGoogleLanguageCode(ZegoTranslationLanguage.fil));
    }

    /** The Iflytek opening frame's language, accent and domain for each kind of speech language. */
    @Test
    public void iflytekOpeningFrameChoosesLanguageAccentAndDomain() throws Exception {
        List<String> frames = new ArrayList<>();
        IflytekSpeechService service = new IflytekSpeechService(ZegoRealtimeTranslation.getInstance());
        // The licence goes straight into params, so no token check runs for this service.
        service.params = Licensed.licence();
        // The fake socket keeps each text frame in frames (send returns the add result, true),
        // drops binary frames and accepts close.
        service.webSocket = new WebSocket() {
            public Request request() { return new Request.Builder().url("ws://127.0.0.1/").build(); }
            public long queueSize() { return 0; }
            public boolean send(String text) { return frames.add(text); }
            public boolean send(okio.ByteString bytes) { return false; }
            public boolean close(int code, String reason) { return true; }
            public void cancel() { }
        };
        // Each row holds the speech language, then the expected language, accent and domain; for
        // example, de_DE expects de_de with accent mandarin and domain ist_hy.
        String[][] cases = {
                {"zh_CN", "zh_cn", "mandarin", "ist_ed_open"},
                {"yue_CN", "zh_cn", "cantonese", "ist_open"},
                {"zh_CN_sichuan", "zh_cn", "xinanese", "ist_open"},
                {"zh_CN_shandong", "zh_cn", "shandong", "ist_hy"},
                {"wuu_CN", "zh_cn", "mandarin", "ist_open"},
                {"de_DE", "de_de", "mandarin", "ist_hy"},
                {"en_US", "en_us", "mandarin", "ist_open"},
        };
        for (String[] c : cases) {
            IflytekSpeechService.sendFirstFrame(service, ZegoSpeechLanguage.valueOf(c[0]));
            // Only the newest frame is parsed, so each row is checked against the frame it just
            // produced.
            JSONObject business = new JSONObject(frames.get(frames.size() - 1)).getJSONObject("business");
            // The speech language is the assertion message, so a failure names its row.
            assertEquals(c[0], c[1] + " " + c[2] + " " + c[3],
                    business.getString("language") + " " + business.getString("accent") + " " + business.getString("domain"));
        }
        // After the opening frames, the service's audioStatus is expected to be 1.
        assertEquals(1, service.audioStatus);
    }
}
