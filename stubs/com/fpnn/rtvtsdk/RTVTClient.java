/*
 * Stand-in for the outside RTVT SDK (not served by any registry): the client calls that
 * tsdk/ilivedata makes. No RTVT server is reachable yet, so every request answers an error
 * (code 10001, "no RTVT server") through its callback. See README "stubs/".
 */
package com.fpnn.rtvtsdk;

import java.util.List;

public class RTVTClient {
    public static final int NO_SERVER = 10001;

    private final String endpoint;
    private final long appId;
    private final RTVTPushProcessor processor;

    private RTVTClient(String endpoint, long appId, RTVTPushProcessor processor) {
        this.endpoint = endpoint;
        this.appId = appId;
        this.processor = processor;
    }

    public static RTVTClient CreateClient(String endpoint, long appId, RTVTPushProcessor processor, Object context) {
        return new RTVTClient(endpoint, appId, processor);
    }

    private RTVTStruct.RTVTAnswer noServer() {
        return new RTVTStruct.RTVTAnswer(NO_SERVER, "no RTVT server at " + endpoint + " for app " + appId);
    }

    public void login(String signature, long ts, RTVTUserInterface.IRTVTEmptyCallback callback) {
        callback.onError(noServer());
    }

    public void startTranslate(String srcLanguage, String destLanguage, List srcAltLanguage, boolean asrResult,
                               boolean tempResult, boolean transResult, String userId,
                               RTVTUserInterface.IRTVTCallback<RTVTStruct.VoiceStream> callback) {
        callback.onError(noServer());
    }

    public void sendVoice(long streamId, long seq, byte[] voiceData, long ts, RTVTUserInterface.IRTVTEmptyCallback callback) {
        callback.onError(noServer());
    }

    public void stopTranslate(long streamId) {
    }

    public void closeRTVT() {
        processor.rtvtConnectClose();
    }
}
