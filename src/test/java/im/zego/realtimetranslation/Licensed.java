/*
 * Test helper that puts a fixed licence into the singleton facade by reflection and doubles as its
 * handler. licence builds credentials for every provider, valid for one day; facade writes them
 * into the private token field and gives ConnectionManager a new instance; session then picks one
 * provider for both roles and registers this object. Callbacks append prefixed strings to events,
 * which tests poll through has and first while speakUntil keeps feeding audio.
 */
package im.zego.realtimetranslation;

import im.zego.realtimetranslation.license.LicenseInfo;
import im.zego.realtimetranslation.util.ConnectionManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Puts a licence into the facade as a test may (the licence check itself stays), and records its callbacks. */
public final class Licensed implements IZegoRealtimeTranslationHandler {
    /**
     * Each entry is a callback prefix such as "recognized:" followed by its text, kept in arrival
     * order; the methods here reach it under this object's lock.
     */
    public final List<String> events = new ArrayList<>();

    public static LicenseInfo licence() {
        LicenseInfo l = new LicenseInfo();
        l.appId = 42;
        // 86400000 ms is one day, so the licence is unexpired for the whole run.
        l.expiredDate = new Date(System.currentTimeMillis() + 86400000L);
        l.iflytekSttAppId = "ifly-app";
        l.iflytekSttApiKey = "stt-key";
        l.iflytekSttApiSecret = "stt-secret";
        l.iflytekTranslateAppId = "ifly-app";
        l.iflytekTranslateApiKey = "trans-key";
        l.iflytekTranslateApiSecret = "trans-secret";
        l.liveDataSttAppId = 9001;
        // The LiveData speech key is stored Base64-encoded while the translate key is plain;
        // LiveDataSessionTest builds its server from these same values, so changing one breaks its
        // logins or signatures.
        l.liveDataSttSecretKey = java.util.Base64.getEncoder().encodeToString("rtvt-secret".getBytes());
        l.liveDataTranslateAppId = 9002;
        l.liveDataTranslateSecretKey = "translate-secret";
        l.translateKey = "ms-key";
        l.translateRegion = "eastasia";
        l.sttKey = "ms-stt-key";
        l.sttRegion = "eastasia";
        return l;
    }

    /** The facade with the licence in place and the connection module set up, as init does after the check. */
    public static ZegoRealtimeTranslation facade(LicenseInfo licence) throws Exception {
        ZegoRealtimeTranslation rt = ZegoRealtimeTranslation.getInstance();
        set(rt, "token", licence);
        // A new ConnectionManager replaces whatever an earlier test left, then is initialised with
        // the licence appId, 42.
        ConnectionManager.instance = new ConnectionManager();
        ConnectionManager.instance.init(licence.appId);
        return rt;
    }

    /** The facade on the licence, with the provider for both roles and this handler. */
    public ZegoRealtimeTranslation session(LicenseInfo licence, ZegoRTServiceProvider provider) throws Exception {
        ZegoRealtimeTranslation rt = facade(licence);
        rt.setSpeechToTextService(provider);
        rt.setTextTranslationService(provider);
        rt.setRealtimeTranslationHandler(this);
        return rt;
    }

    /**
     * Only fields declared on the target's own class are found; an inherited field makes
     * getDeclaredField throw NoSuchFieldException.
     */
    public static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    public static Object get(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** 1280 bytes of 16-bit PCM at the given loudness. */
    public static byte[] pcm(int amplitude) {
        byte[] b = new byte[1280];
        for (int i = 0; i < b.length; i += 2) {
            // Samples alternate between +amplitude and -amplitude in little-endian order. For 4500
            // (0x1194) the bytes are 0x94, 0x11, and for -4500 (0xEE6C) they are 0x6C, 0xEE; an
            // amplitude of 0 gives silence.
            int s = i % 4 == 0 ? amplitude : -amplitude;
            b[i] = (byte) s;
            b[i + 1] = (byte) (s >> 8);
        }
        return b;
    }

    /** Sends PCM at the given loudness into the session until an event with the prefix arrives. */
    public void speakUntil(ZegoRealtimeTranslation rt, String event, int amplitude) {
        // Every check made by Await.until first sends another 1280-byte chunk, so audio keeps
        // flowing until the awaited event appears.
        Await.until(() -> {
            rt.sendSpeechPCM(pcm(amplitude), 1280);
            return first(event) != null;
        });
    }

    public synchronized boolean has(String event) {
        return events.contains(event);
    }

    /**
     * Returns the text after the prefix of the earliest matching event, or null if none matches;
     * has, by contrast, needs an exact whole-event match.
     */
    public synchronized String first(String prefix) {
        for (String e : events) {
            if (e.startsWith(prefix)) {
                return e.substring(prefix.length());
            }
        }
        return null;
    }

    public synchronized void clear() {
        events.clear();
    }

    private synchronized void add(String event) {
        events.add(event);
    }

    @Override
    public void onRecognizingText(String content) {
        add("recognizing:" + content);
    }

    @Override
    public void onRecognizingTranslatedText(String content) {
        add("interim:" + content);
    }

    @Override
    public void onRecognizedText(String content) {
        add("recognized:" + content);
    }

    @Override
    public void onRecognizedTranslatedText(String content) {
        add("translated:" + content);
    }

    @Override
    public void onError(int errorCode) {
        add("error:" + errorCode);
    }
}
