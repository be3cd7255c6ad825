package im.zego.realtimetranslation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import im.zego.realtimetranslation.license.LicenseInfo;
import im.zego.realtimetranslation.tsdk.ifly.IflytekSpeechService;
import im.zego.realtimetranslation.util.ConnectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.IflytekStandIn;

@RunWith(RobolectricTestRunner.class)
public class IflytekSessionTest {
    static IflytekStandIn ifly;
    final Licensed handler = new Licensed();
    ZegoRealtimeTranslation rt;

    @Before
    public void setUp() throws Exception {
        if (ifly == null) {
            ifly = new IflytekStandIn("ifly-app", "stt-secret", "trans-secret");
        }
    }

    @After
    public void tearDown() {
        ZegoRealtimeTranslation.getInstance().unInit();
    }

    ZegoRealtimeTranslation start(LicenseInfo licence) throws Exception {
        rt = Licensed.facade(licence);
        rt.setRealtimeTranslationHandler(handler);
        return rt;
    }

    @Test
    public void sessionRecognisesSpeechAndTranslatesIt() throws Exception {
        start(Licensed.licence()).enableInterimTranslation(true);
        assertEquals(0, rt.startRealtimeTranslation());
        assertEquals(ZegoRealtimeTranslationError.ALREADY_STARTED, rt.startRealtimeTranslation());
        handler.speakUntil(rt, "interim:", 2500);
        assertTrue(handler.first("recognizing:").startsWith("good"));
        assertTrue(handler.first("interim:").startsWith("[en] good"));
        handler.speakUntil(rt, "translated:", 0);
        assertEquals("[en] " + handler.first("recognized:"), handler.first("translated:"));
        rt.stopRealtimeTranslation();
        assertFalse(rt.isStartRealtimeTranslation());
    }

    @Test
    public void sessionEndedByTheServerAfterSilenceStartsAgain() throws Exception {
        start(Licensed.licence());
        assertEquals(0, rt.startRealtimeTranslation());
        ((IflytekSpeechService) Licensed.get(rt, "sttSDK")).maxRetries = 0;
        handler.speakUntil(rt, "recognizing:", 2500);
        for (int i = 0; i < 800; i++) {
            rt.sendSpeechPCM(Licensed.pcm(0), 1280); // past the 30 s of silence (eos) that end the server's session
        }
        handler.clear();
        handler.speakUntil(rt, "recognizing:", 2500);
        assertEquals(null, handler.first("error:"));
    }

    @Test
    public void sessionEventsReachTheReporter() throws Exception {
        MockWebServer collector = new MockWebServer();
        collector.enqueue(new MockResponse());
        start(Licensed.licence());
        Licensed.set(rt, "heartBeatInterval", 200L);
        ConnectionManager.reporter.setUrl(collector.url("/report").toString());
        assertEquals(0, rt.startRealtimeTranslation());
        Thread.sleep(300);
        rt.stopRealtimeTranslation();
        ConnectionManager.reporter.instantReport();
        JSONArray sent = new JSONObject(collector.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8()).getJSONArray("events");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) {
            names.add(sent.getJSONObject(i).getString("event"));
        }
        assertTrue(names.toString(), names.containsAll(List.of("startRTT", "heartbeat", "stopRTT")));
        collector.shutdown();
    }

    @Test
    public void oneOffTranslateAnswersOnTheMainThread() throws Exception {
        start(Licensed.licence());
        List<String> results = new ArrayList<>();
        rt.translate("bonjour", ZegoRTServiceProvider.Iflytek, ZegoTranslationLanguage.fr, ZegoTranslationLanguage.ja,
                (error, result) -> results.add(error + " " + result));
        Await.until(() -> results.size() == 1);
        assertEquals("0 [ja] bonjour", results.get(0));
    }

    @Test
    public void startAndTranslateNeedANetworkAndALicence() throws Exception {
        start(Licensed.licence());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(ZegoRealtimeTranslationError.NO_NETWORK, rt.startRealtimeTranslation());
        List<Integer> codes = new ArrayList<>();
        rt.translate("x", ZegoRTServiceProvider.Iflytek, ZegoTranslationLanguage.en, ZegoTranslationLanguage.ja, (e, r) -> codes.add(e));
        assertEquals(List.of(ZegoRealtimeTranslationError.NO_NETWORK), codes);
        rt.unInit();
        assertEquals(ZegoRealtimeTranslationError.INVALID_LICENSE, rt.startRealtimeTranslation());
    }

    @Test
    public void serverRefusalsReachTheHandlerAsErrors() throws Exception {
        LicenseInfo licence = Licensed.licence();
        licence.iflytekSttAppId = "other-app";
        licence.iflytekTranslateApiSecret = "wrong";
        start(licence);
        assertEquals(0, rt.startRealtimeTranslation());
        Await.until(() -> handler.has("error:" + ZegoRealtimeTranslationError.SPEECH_TO_TEXT_SERVICE_LICENSE_FAILED));
        assertFalse(rt.isStartRealtimeTranslation());
        List<Integer> codes = new ArrayList<>();
        rt.translate("x", ZegoRTServiceProvider.Iflytek, ZegoTranslationLanguage.en, ZegoTranslationLanguage.ja, (e, r) -> codes.add(e));
        Await.until(() -> codes.size() == 1);
        assertEquals(ZegoRealtimeTranslationError.TRANSLATE_SERVICE_LICENSE_FAILED, (int) codes.get(0));
    }

    @Test
    public void translateNetworkFailureIsRetriedThenReported() throws Exception {
        IflytekSpeechService engine = new IflytekSpeechService(ZegoRealtimeTranslation.getInstance());
        engine.init(Licensed.licence());
        engine.retryIntervalMs = 10;
        engine.maxRetries = 1;
        MockWebServer down = new MockWebServer();
        down.start();
        engine.translateUrls.put(ZegoRTServiceServerRegion.ZegoRTServiceServerRegionChineseMainland, down.url("/v2/ots").toString());
        down.shutdown();
        List<Integer> codes = new ArrayList<>();
        engine.translate("x", ZegoTranslationLanguage.en, ZegoTranslationLanguage.ja, (e, r) -> codes.add(e));
        Await.until(() -> codes.size() == 1);
        assertEquals(List.of(ZegoRealtimeTranslationError.TRANSLATE_SERVICE_LICENSE_FAILED), codes);
    }

    @Test
    public void badSpeechSignatureIsRetriedThenReported() throws Exception {
        LicenseInfo licence = Licensed.licence();
        licence.iflytekSttApiSecret = "wrong";
        start(licence);
        assertEquals(0, rt.startRealtimeTranslation());
        IflytekSpeechService engine = (IflytekSpeechService) Licensed.get(rt, "sttSDK");
        engine.retryIntervalMs = 10;
        engine.maxRetries = 2;
        Await.until(() -> handler.has("error:" + ZegoRealtimeTranslationError.UNKNOWN_ERROR));
        assertEquals(3, engine.retryCount);
    }
}
