package im.zego.realtimetranslation.util;

/**
 * The SDK's translate and heartbeat events.
 */
public final class ReportEvents {
    public static void reportTranslateEvent(String sdk, String sourceLang, String transLang, int sourceLength,
                                            int transLength, int serverRegion, long spend, int error) {
        ConnectionManager.report("translate", "event", "translate", "trans_sdk", sdk, "source_lang", sourceLang,
                "trans_lang", transLang, "source_len", sourceLength, "trans_len", transLength,
                "server_region", serverRegion, "spend", spend, "error", error);
    }

    public static void reportHeartbeatEvent(String sttSdk, String transSdk, String sourceLang, String transLang,
                                            int serverRegion, long duration) {
        ConnectionManager.report("heartbeat", "event", "heartbeat", "stt_sdk", sttSdk, "trans_sdk", transSdk,
                "source_lang", sourceLang, "trans_lang", transLang, "server_region", serverRegion, "duration", duration);
    }
}
