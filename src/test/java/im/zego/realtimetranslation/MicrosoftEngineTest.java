package im.zego.realtimetranslation;

import static org.junit.Assert.assertEquals;

import im.zego.realtimetranslation.tsdk.microsoft.MicrosoftSpeechEngine;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MicrosoftStandIn;

@RunWith(RobolectricTestRunner.class)
public class MicrosoftEngineTest {
    static MicrosoftStandIn microsoft;
    final Licensed handler = new Licensed();

    @Before
    public void setUp() throws Exception {
        if (microsoft == null) {
            microsoft = new MicrosoftStandIn("ms-key");
        }
    }

    @After
    public void tearDown() {
        ZegoRealtimeTranslation.getInstance().unInit();
    }

    @Test
    public void speechRecognitionRunsTheSdkUntilItsErrorReachesTheHandler() throws Exception {
        ZegoRealtimeTranslation rt = Licensed.facade(Licensed.licence());
        MicrosoftSpeechEngine engine = new MicrosoftSpeechEngine(rt);
        engine.init(Licensed.licence());
        engine.maxRetries = 0;
        engine.listener = new im.zego.realtimetranslation.tsdk.SttListener() {
            public void onRecognizingText(String r) { handler.onRecognizingText(r); }
            public void onRecognizedText(String r) { handler.onRecognizedText(r); }
            public void onError(int e) { handler.onError(e); }
        };
        engine.startStt(ZegoSpeechLanguage.en_US);
        for (int i = 0; i < 20; i++) {
            engine.feedAudio(Licensed.pcm(3000), 1280);
        }
        // the SDK's own service can't be reached here: its connection failure is the error path
        Await.until(() -> handler.has("error:" + ZegoRealtimeTranslationError.NETWORK_ERROR));
        engine.uninit();
    }

    @Test
    public void oneOffTranslateReachesTheMicrosoftEngine() throws Exception {
        ZegoRealtimeTranslation rt = Licensed.facade(Licensed.licence());
        List<String> results = new ArrayList<>();
        rt.translate("hei", null, ZegoTranslationLanguage.no, ZegoTranslationLanguage.zh_Hans, (e, r) -> results.add(e + " " + r));
        Await.until(() -> results.size() == 1);
        assertEquals("0 [zh-Hans] hei", results.get(0));
    }

    @Test
    public void translateAnswersSameLanguageAndRefusedKey() throws Exception {
        ZegoRealtimeTranslation rt = Licensed.facade(Licensed.licence());
        MicrosoftSpeechEngine engine = new MicrosoftSpeechEngine(rt);
        engine.init(Licensed.licence());
        List<String> results = new ArrayList<>();
        engine.translate("hi", ZegoTranslationLanguage.en, ZegoTranslationLanguage.en, (e, r) -> results.add(e + " " + r));
        engine.initConfig.translateKey = "wrong";
        engine.translate("hi", ZegoTranslationLanguage.en, ZegoTranslationLanguage.ja, (e, r) -> results.add(e + " " + r));
        Await.until(() -> results.size() == 3);
        assertEquals(List.of("1013 ", "0 hi", "1016 "), results);
    }
}
