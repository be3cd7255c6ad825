/*
 * Drives the facade with the Microsoft provider for both roles. A MicrosoftStandIn keyed to the
 * licence's translate key is created once for the class, each test gets a fresh session, and
 * tearDown calls unInit. The tests cover the speech session ending in a network error after its
 * retries, a one-off translate sent to a local report collector, and the engine's direct translate
 * for the same language and for a refused key.
 */
package im.zego.realtimetranslation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import im.zego.realtimetranslation.tsdk.microsoft.MicrosoftSpeechEngine;
import im.zego.realtimetranslation.util.ConnectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MicrosoftStandIn;

@RunWith(RobolectricTestRunner.class)
public class MicrosoftSessionTest {
    static MicrosoftStandIn microsoft;
    final Licensed handler = new Licensed();
    ZegoRealtimeTranslation rt;

    @Before
    public void setUp() throws Exception {
        if (microsoft == null) {
            microsoft = new MicrosoftStandIn("ms-key");
        }
        rt = handler.session(Licensed.licence(), ZegoRTServiceProvider.Microsoft);
    }

    @After
    public void tearDown() {
        rt.unInit();
    }

    @Test
    public void sessionRunsTheSdkUntilItsRetriesEndWithTheNetworkError() throws Exception {
        assertEquals(0, rt.startRealtimeTranslation());
        MicrosoftSpeechEngine engine = (MicrosoftSpeechEngine) Licensed.get(rt, "sttSDK");
        // The engine is read from the facade's private sttSDK field and given a 100 ms interval
        // with one retry, so the network error comes within the wait.
        engine.retryIntervalMs = 100;
        engine.maxRetries = 1;
        // the SDK's own service can't be reached here: its connection failure is the error path
        handler.speakUntil(rt, "error:", 3000);
        assertEquals(String.valueOf(ZegoRealtimeTranslationError.NETWORK_ERROR), handler.first("error:"));
        // After the error the session counts as stopped, and a new start returns 0 again.
        assertFalse(rt.isStartRealtimeTranslation());
        assertEquals(0, rt.startRealtimeTranslation());
    }

    @Test
    public void oneOffTranslateAnswersOnceAndIsReported() throws Exception {
        MockWebServer collector = new MockWebServer();
        collector.enqueue(new MockResponse());
        // Reports go to a local MockWebServer, with one empty 200 response queued for the single
        // report expected.
        ConnectionManager.reporter.setUrl(collector.url("/report").toString());
        List<String> results = new ArrayList<>();
        rt.translate("hei", ZegoRTServiceProvider.Microsoft, ZegoTranslationLanguage.no, ZegoTranslationLanguage.zh_Hans,
                (e, r) -> results.add(e + " " + r));
        Await.until(() -> results.size() == 1);
        // instantReport sends at once, and the body is expected to name Microsoft as trans_sdk.
        ConnectionManager.reporter.instantReport();
        String sent = collector.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
        assertTrue(sent, sent.contains("\"trans_sdk\":\"Microsoft\""));
        assertEquals(List.of("0 [zh-Hans] hei"), results);
        collector.shutdown();
    }

    @Test
    public void translateAnswersSameLanguageAndRefusedKey() throws Exception {
        MicrosoftSpeechEngine engine = new MicrosoftSpeechEngine(rt);
        engine.init(Licensed.licence());
        List<String> results = new ArrayList<>();
        // The two calls are expected to give three callbacks in this order: 1013, then 0 with
        // "hi", then 1016 after the key is changed; both errors carry an empty result.
        engine.translate("hi", ZegoTranslationLanguage.en, ZegoTranslationLanguage.en, (e, r) -> results.add(e + " " + r));
        engine.initConfig.translateKey = "wrong";
        engine.translate("hi", ZegoTranslationLanguage.en, ZegoTranslationLanguage.ja, (e, r) -> results.add(e + " " + r));
        Await.until(() -> results.size() == 3);
        assertEquals(List.of("1013 ", "0 hi", "1016 "), results);
    }
}
