/*
 * Drives the facade with the LiveData provider against LiveDataStandIn: a full session from speech
 * to translation, one-off translate failures and signature checks, a login error that reaches the
 * handler, and the engine's framing of audio. The server is built once from the test licence's
 * credentials and kept in a static field; each test opens a session through Licensed, and tearDown
 * calls unInit on the singleton.
 */
package im.zego.realtimetranslation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import im.zego.realtimetranslation.license.LicenseInfo;
import im.zego.realtimetranslation.tsdk.ilivedata.LiveDataSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LiveDataStandIn;

@RunWith(RobolectricTestRunner.class)
public class LiveDataSessionTest {
    static LiveDataStandIn liveData;
    final Licensed handler = new Licensed();
    ZegoRealtimeTranslation rt;

    @Before
    public void setUp() throws Exception {
        // Built only on the first setUp and kept static, so every test shares one server, whose
        // credentials match the unchanged licence.
        if (liveData == null) {
            LicenseInfo l = Licensed.licence();
            liveData = new LiveDataStandIn(l.liveDataSttAppId, l.liveDataSttSecretKey, l.liveDataTranslateAppId, l.liveDataTranslateSecretKey);
        }
    }

    @After
    public void tearDown() {
        ZegoRealtimeTranslation.getInstance().unInit();
    }

    ZegoRealtimeTranslation start(LicenseInfo licence) throws Exception {
        rt = handler.session(licence, ZegoRTServiceProvider.LiveData);
        return rt;
    }

    @Test
    public void sessionRecognisesSpeechAndTranslatesIt() throws Exception {
        assertEquals(0, start(Licensed.licence()).startRealtimeTranslation());
        // Loud audio at 4500 is sent until a partial result arrives, which is expected to begin
        // with "thank".
        handler.speakUntil(rt, "recognizing:", 4500);
        assertTrue(handler.first("recognizing:").startsWith("thank"));
        // Silence is then sent until a translation arrives, which is expected to equal the
        // recognised text prefixed with the target tag "[en] ".
        handler.speakUntil(rt, "translated:", 0);
        assertEquals("[en] " + handler.first("recognized:"), handler.first("translated:"));
        // a long chunk goes out in 640-byte frames, its short rest alone
        handler.clear();
        // 1600 bytes make two 640-byte frames plus a 320-byte rest; the final text expected for
        // them is "thank thank".
        rt.sendSpeechPCM(Arrays.copyOf(Licensed.pcm(4500), 1600), 1600);
        handler.speakUntil(rt, "recognized:", 0);
        assertEquals("thank thank", handler.first("recognized:"));
        rt.stopRealtimeTranslation();
    }

    @Test
    public void translateFailuresReachTheCallback() throws Exception {
        start(Licensed.licence());
        List<String> results = new ArrayList<>();
        try {
            // Two failures in turn: the connection is dropped after the request, then an HTTP 502;
            // each is expected to reach the callback with its own error code and a null result.
            for (MockResponse failure : List.of(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST),
                    new MockResponse().setResponseCode(502))) {
                liveData.translate.setDispatcher(new Dispatcher() {
                    @Override
                    public MockResponse dispatch(RecordedRequest request) {
                        return failure;
                    }
                });
                // The expected count is taken before the call, so the wait ends once this
                // failure's callback has been added.
                int expected = results.size() + 1;
                rt.translate("hola", ZegoRTServiceProvider.LiveData, ZegoTranslationLanguage.es, ZegoTranslationLanguage.en,
                        (error, result) -> results.add(error + " " + result));
                Await.until(() -> results.size() == expected);
            }
        } finally {
            // The server is restored as its own dispatcher in finally, so later tests get normal
            // answers even when this one fails.
            liveData.translate.setDispatcher(liveData);
        }
        assertEquals(List.of(ZegoRealtimeTranslationError.NETWORK_ERROR + " null",
                ZegoRealtimeTranslationError.WRONG_TRANSLATE_REQUEST + " null"), results);
    }

    @Test
    public void oneOffTranslateChecksTheSignature() throws Exception {
        LicenseInfo licence = Licensed.licence();
        start(licence);
        List<String> results = new ArrayList<>();
        rt.translate("hola", ZegoRTServiceProvider.LiveData, ZegoTranslationLanguage.es, ZegoTranslationLanguage.zh_Hant,
                (error, result) -> results.add(error + " " + result));
        Await.until(() -> results.size() == 1);
        // The test relies on the session reading the key from this same licence object when it
        // signs the next request.
        licence.liveDataTranslateSecretKey = "wrong";
        rt.translate("hola", ZegoRTServiceProvider.LiveData, ZegoTranslationLanguage.es, ZegoTranslationLanguage.fil,
                (error, result) -> results.add(error + " " + result));
        Await.until(() -> results.size() == 2);
        // The first request succeeds with zh-TW as the tag for zh_Hant; the second is refused with
        // the server's BAD_SIGNATURE and a null result.
        assertEquals(List.of("0 [zh-TW] hola", LiveDataStandIn.BAD_SIGNATURE + " null"), results);
    }

    @Test
    public void loginFailureReachesTheHandlerOffsetBy10000() throws Exception {
        LicenseInfo licence = Licensed.licence();
        // This key differs from the licence's encoded secret, so start still returns 0 and the
        // login failure arrives later through onError as BAD_SIGNATURE plus 10000.
        licence.liveDataSttSecretKey = "d3Jvbmc=";
        assertEquals(0, start(licence).startRealtimeTranslation());
        Await.until(() -> handler.has("error:" + (LiveDataStandIn.BAD_SIGNATURE + 10000)));
    }

    @Test
    public void engineWithoutClientReports1012AndAudioGoesOutIn640ByteFrames() throws Exception {
        // The engine is used on its own: before init, startStt reports 1012 through its listener.
        LiveDataSDK engine = new LiveDataSDK(ZegoRealtimeTranslation.getInstance());
        List<Integer> errors = new ArrayList<>();
        engine.listener = new im.zego.realtimetranslation.tsdk.SttListener() {
            public void onRecognizingText(String r) { }
            public void onRecognizedText(String r) { }
            public void onError(int e) { errors.add(e); }
        };
        engine.startStt(ZegoSpeechLanguage.en_US);
        assertEquals(List.of(1012), errors);

        engine.init(Licensed.licence());
        byte[] audio = new byte[960];
        Arrays.fill(audio, 640, 960, (byte) 7);
        engine.feedAudio(audio, 960);
        // With no stream id set yet, feeding audio leaves seqNo at 0.
        assertEquals(0, engine.seqNo);
        engine.streamId = 5;
        // With streamId 5, the 960 bytes are one 640-byte frame plus a 320-byte rest; the test
        // expects seqNo 2, and the rest (all 7s) held at the front of audioBuffer.
        engine.feedAudio(audio, 960);
        assertEquals(2, engine.seqNo);
        assertArrayEquals(Arrays.copyOfRange(audio, 640, 960), Arrays.copyOf(engine.audioBuffer, 320));
        engine.uninit();
    }
}
