/*
 * Streams 16 kHz PCM audio to a remote speech-recognition WebSocket and translates text over HTTP,
 * behind the TranslationEngine interface. startStt signs the regional endpoint with buildAuthUrl
 * and opens a socket. The inner listener sends the opening frame once the socket opens, after
 * which feedAudio forwards audio until stopStt sends the closing frame. Recognition messages reach
 * the shared listener as partial or final text, and socket failures are either mapped to error
 * codes or retried on a Timer through handleSttError. audioStatus is the state every path reads,
 * and init must run first because startStt, translate and sendFirstFrame all read its license
 * fields.
 */
package im.zego.realtimetranslation.tsdk.ifly;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.api.gax.rpc.UnavailableException;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import im.zego.realtimetranslation.ZegoRTServiceServerRegion;
import im.zego.realtimetranslation.ZegoRealtimeTranslation;
import im.zego.realtimetranslation.ZegoRealtimeTranslationError;
import im.zego.realtimetranslation.ZegoSpeechLanguage;
import im.zego.realtimetranslation.ZegoTranslationLanguage;
import im.zego.realtimetranslation.engine.TranslationEngine;
import im.zego.realtimetranslation.iflytask.IflyLanguageRefreshTask;
import im.zego.realtimetranslation.iflytask.IflyTranslateTask;
import im.zego.realtimetranslation.util.Base64Codec;
import im.zego.realtimetranslation.util.Logger;
import im.zego.realtimetranslation.license.LicenseInfo;
import im.zego.realtimetranslation.tsdk.IExecuteCallback;
import im.zego.realtimetranslation.tsdk.SttListener;

import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

/**
 * 讯飞语音转写
 */
public final class IflytekSpeechService extends TranslationEngine {

    public OkHttpClient httpClient;
    public WebSocket webSocket;
    /**
     * Session state: -1 before any session, 0 after startStt while the socket opens, 1 once the
     * opening frame is sent, 2 after the closing frame. Only state 1 lets feedAudio send, and only
     * state 1 makes onClosed reconnect.
     */
    public int audioStatus = -1;
    public ZegoSpeechLanguage language;

    /**
     * A region missing from these maps yields a null URL, so new URL in buildAuthUrl throws and
     * startStt only logs it.
     */
    public HashMap<ZegoRTServiceServerRegion, String> sttUrls = new HashMap<>();
    public HashMap<ZegoRTServiceServerRegion, String> translateUrls = new HashMap<>();

    public int retryIntervalMs = 10000; // 识别失败重试等待间隔
    public int maxRetries = 6; // 识别失败重试次数
    /**
     * Counts recognition failures since the last successful open; onOpen resets it.
     */
    public int retryCount = 0;
    /**
     * Shared by all translate calls and reset only by a successful result, so failures on
     * different texts add up toward maxRetries.
     */
    public int translateRetryCount = 0;
    /**
     * Holds the pending reconnect so stopStt can cancel it; handleSttError calls stopStt just
     * before it schedules a new one.
     */
    public Timer reconnectTimer;

    public IflytekSocketListener socketListener;
    public LicenseInfo params;

    public IflytekSpeechService(ZegoRealtimeTranslation service) {
        super(service);
        socketListener = new IflytekSocketListener();

        sttUrls.put(ZegoRTServiceServerRegion.ZegoRTServiceServerRegionChineseMainland, "https://ist-api.xfyun.cn/v2/ist");
        sttUrls.put(ZegoRTServiceServerRegion.ZegoRTServiceServerRegionEastAsia, "https://ist-api-jp.xf-yun.com/v2/ist");
        sttUrls.put(ZegoRTServiceServerRegion.ZegoRTServiceServerRegionHKMacaoTaiwan, "https://ist-api-sg.xf-yun.com/v2/ist");
        sttUrls.put(ZegoRTServiceServerRegion.ZegoRTServiceServerRegionSoutheastAsia, "https://ist-api-sg.xf-yun.com/v2/ist");

        translateUrls.put(ZegoRTServiceServerRegion.ZegoRTServiceServerRegionChineseMainland, "https://ntrans.xfyun.cn/v2/ots");
        translateUrls.put(ZegoRTServiceServerRegion.ZegoRTServiceServerRegionEastAsia, "https://its-api-ko.xf-yun.com/v2/its");
        translateUrls.put(ZegoRTServiceServerRegion.ZegoRTServiceServerRegionHKMacaoTaiwan, "https://its-api-sg.xf-yun.com/v2/its");
        translateUrls.put(ZegoRTServiceServerRegion.ZegoRTServiceServerRegionSoutheastAsia, "https://its-api-sg.xf-yun.com/v2/its");

        httpClient = new OkHttpClient.Builder().build();
    }

    @Override
    public final void init(LicenseInfo params) {
        Logger.info("IflySDK","[init]");
        this.params = params;
    }

    @Override
    public final void uninit() {
        Logger.info("IflySDK","[unInit]");
        stopStt();
    }

    @Override
    public final void startStt(ZegoSpeechLanguage speechLanguage) {
        Logger.info("IflySDK","[startStt]");
        language = speechLanguage;
        // State 0 tells onOpen to send the opening frame; feedAudio still drops audio until that
        // frame moves the state to 1.
        audioStatus = 0;
        try {
            String url = sttUrls.get(translation.getSpeechToTextServiceServerRegion());
            String authUrl = buildAuthUrl(url, params.iflytekSttApiKey, params.iflytekSttApiSecret);
            Logger.info("IflySDK","authUrl:" + withoutQuery(authUrl));
            // Only the scheme is swapped, so the signed query built for the https endpoint is kept
            // unchanged on the wss URL.
            String wsUrl = authUrl.replace("http://", "ws://").replace("https://", "wss://");
            Logger.info("IflySDK","authUrl 2:" + withoutQuery(wsUrl));
            Request request = new Request.Builder().url(wsUrl).build();
            Logger.info("IflySDK","url: " + withoutQuery(wsUrl));
            // The socket opens asynchronously and the handshake continues in onOpen; a failure to
            // build or sign the URL is only logged, and the listener gets no error.
            webSocket = httpClient.newWebSocket(request, socketListener);
        } catch (Exception e) {
            Logger.error("IflySDK","[startStt] exception: " + e.getMessage());
        }
    }

    // The signed URL carries the authorization in its query, so only the endpoint is logged
    private static String withoutQuery(String signedUrl) {
        int queryStart = signedUrl.indexOf('?');
        return queryStart == -1 ? signedUrl : signedUrl.substring(0, queryStart);
    }

    @Override
    public final void stopStt() {
        Logger.info("IflySDK","[stopStt]");
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        // The closing frame is sent only from states 0 or 1: state 2 means it was already sent,
        // and -1 means no session was started. Setting 2 also stops feedAudio and keeps onClosed
        // from reconnecting.
        if (audioStatus != 2 && audioStatus != -1) {
            audioStatus = 2;
            sendLastFrame();
        }
    }

    @Override
    public final void translate(String sourceText, ZegoTranslationLanguage source, ZegoTranslationLanguage target, IExecuteCallback<String> callback) {

        // Codes are compared after mapping, so zh_Hans to lzh both give "cn" and the text comes
        // back unchanged with code 0 without any request.
        if (toLanguageCode(source).equals(toLanguageCode(target))) {
            callback.onResult(0, sourceText);
            return;
        }
        try {
            TextTranslationTool.translate(httpClient, translateUrls.get(translation.getTranslateServiceServerRegion()),
                    params.iflytekTranslateAppId, params.iflytekTranslateApiKey, params.iflytekTranslateApiSecret, toLanguageCode(source), toLanguageCode(target), sourceText,
                    (errorCode, translatedText) -> onTranslateResult(callback, sourceText, source, target, errorCode, translatedText));
        } catch (Throwable e) {
            // Exceptions thrown while issuing the request are retried like failed results and use
            // the same shared counter. Once it is exhausted, UnavailableException reports 1008 and
            // anything else reports 1016.
            Logger.error("IflySDK", "[translate]" + e.getMessage());
            if (translateRetryCount++ < maxRetries) {
                // The retry reschedules the same arguments as an IflyTranslateTask after
                // retryIntervalMs, on a new Timer each time.
                new Timer().schedule(new IflyTranslateTask(this, sourceText, source, target, callback), retryIntervalMs);
            } else if (e instanceof UnavailableException) {
                callback.onResult(ZegoRealtimeTranslationError.NETWORK_ERROR, "");
            } else {
                callback.onResult(ZegoRealtimeTranslationError.TRANSLATE_SERVICE_LICENSE_FAILED, "");
            }
        }
    }

    @Override
    public final void feedAudio(byte[] bytes, int len) {
        // Chunks fed before the opening frame is sent, or after stopStt, are dropped rather than
        // buffered.
        if (1 != audioStatus) {
            return;
        }
        JsonObject frame = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("status", 1);
        data.addProperty("format", "audio/L16;rate=16000");
        data.addProperty("encoding", "raw");
        // Only the first len bytes are copied and Base64-encoded into a status-1 JSON text frame,
        // declared as raw 16-bit linear PCM at 16 kHz.
        data.addProperty("audio", Base64Codec.encode(Arrays.copyOf(bytes,len)));
        frame.add("data", data);
        webSocket.send(frame.toString());
    }

    @Override
    public final String toString() {
        return "Iflytek";
    }

    /**
     * Handles callbacks for every socket this service opens and reaches the outer state directly.
     */
    private class IflytekSocketListener extends WebSocketListener {

        @Override
        public final void onOpen(@NonNull WebSocket ws, @NonNull Response response) {
            Logger.info("IflySDK", "[onOpen] | response: " + response.toString());
            // The opening frame goes out only for a fresh session (state 0). A successful open
            // also clears the recognition retry counter, so later failures get the full set of
            // retries.
            if (audioStatus == 0) {
                sendFirstFrame(IflytekSpeechService.this, language);
            }
            if (retryCount > 0) {
                retryCount = 0;
            }
        }

        @Override
        public final void onMessage(@NonNull WebSocket ws, @NonNull ByteString bytes) {
        }

        @Override
        public final void onMessage(@NonNull WebSocket ws, @NonNull String text) {
            // Each text message is one JSON response; binary messages are ignored.
            SttResponseModel result = gson.fromJson(text, SttResponseModel.class);
            if (result != null) {
                if (result.code == 0) {
                    if (result.data == null) {
                        Logger.warn("IflySDK", "[onMessage] | respData.data: null");
                        return;
                    } else if (result.data.result == null) {
                        Logger.warn("IflySDK", "[onMessage] | respData.data.result: null");
                    } else {
                        long now = System.currentTimeMillis();
                        // firstResultTime is static, so the first result in the process sets it
                        // for all instances, and nothing here sets it back to -1.
                        if (-1 == firstResultTime) {
                            firstResultTime = now;
                        }
                        int status = result.data.status;
                        SttResponseModel.Text textResp = result.data.result.getText();
                        if (listener != null) {
                            // isFinal selects the final or the partial callback.
                            if (result.data.result.isFinal) {
                                listener.onRecognizedText(textResp.text);
                            } else {
                                listener.onRecognizingText(textResp.text);
                            }
                        }
                    }
                    // Server status 2 ends the session, so the socket is closed with normal
                    // closure code 1000, also when the last response carries no result.
                    if (2 == result.data.status) {
                        Logger.info("IflySDK", "session end ");
                        ws.close(1000, "");
                    }
                } else {
                    // A nonzero code is raised as an exception. OkHttp's reader catches exceptions
                    // thrown from listener callbacks and passes them to onFailure, whose message
                    // then holds this JSON, so the code parsed there comes from this response.
                    throw new RuntimeException("text: " + text);
                }
            } else {
                throw new RuntimeException("respData: null");
            }
        }

        @Override
        public final void onClosing(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
            Logger.info("IflySDK","[onClosing] | code: " + code + ", reason: " + reason);
        }

        @Override
        public final void onClosed(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
            Logger.info("IflySDK","[onClosed] | code: " + code + ", reason: " + reason);
            // A close while streaming (state 1) is treated as a dropped connection, and a new
            // session starts in the same language; after stopStt the state is 2, so no reconnect
            // happens.
            if (audioStatus == 1) {
                startStt(language);
            }
        }

        @Override
        public final void onFailure(@NonNull WebSocket ws, @NonNull Throwable t, @Nullable Response response) {
            Logger.error("IflySDK", "[onFailure] | audioStatus:" + audioStatus + ", response: " + t + "," + response);
            // Failures after the closing frame are ignored.
            if (audioStatus != 2) {
                try {
                    String errorMsg = t.getMessage();
                    // Everything from the first '{' is parsed as JSON, so a message such as text:
                    // {"code":10303,...} yields 10303 and onError(1006). A message with no '{'
                    // goes to the retry path.
                    int index = errorMsg.indexOf("{");
                    if (index == -1) {
                        handleSttError(IflytekSpeechService.this, t);
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(errorMsg.substring(index));
                    int code = jsonObject.optInt("code");
                    SttListener listener = IflytekSpeechService.this.listener;
                    if (listener != null) {
                        // Only 10165 and 10019 are retried; other codes are reported at once.
                        // optInt returns 0 when code is absent, which falls to the default 1012.
                        switch (code) {
                            case 10303:
                                listener.onError(ZegoRealtimeTranslationError.SPEECH_LANGUAGE_NOT_SUPPORT);
                                break;
                            case 10165:
                            case 10019:
                                handleSttError(IflytekSpeechService.this, t);
                                break;
                            case 11200:
                                listener.onError(ZegoRealtimeTranslationError.SPEECH_TO_TEXT_SERVICE_LICENSE_FAILED);
                                break;
                            default:
                                listener.onError(ZegoRealtimeTranslationError.UNKNOWN_ERROR);
                                break;
                        }
                    }
                } catch (Exception e) {
                    // Reached when the JSON does not parse, or when the throwable has no message
                    // and indexOf throws on null; both report 1012.
                    SttListener listener = IflytekSpeechService.this.listener;
                    if (listener != null) {
                        listener.onError(ZegoRealtimeTranslationError.UNKNOWN_ERROR);
                    }
                    Logger.error("IflySDK", "[onFailure] exception:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Builds the status-0 opening frame, with the app id, the API key as uid, business settings
     * and empty audio. It then sets state 1, which is what lets feedAudio start forwarding. It is
     * static so the listener can call it.
     */
    public static void sendFirstFrame(IflytekSpeechService service, ZegoSpeechLanguage zegoSpeechLanguage) {
        Logger.info("IflySDK","[sendFirstFrame]");
        JsonObject frame = new JsonObject();
        JsonObject business = new JsonObject();
        JsonObject common = new JsonObject();
        JsonObject data = new JsonObject();
        common.addProperty("app_id", service.params.iflytekSttAppId);
        common.addProperty("uid", service.params.iflytekSttApiKey);
        business.addProperty("aue", "raw");
        // yue_CN and wuu_CN send zh_cn, any name starting with zh_CN (such as zh_CN_sichuan) also
        // sends zh_cn, and any other name is lowercased, so en_US sends en_us.
        business.addProperty("language", zegoSpeechLanguage == ZegoSpeechLanguage.yue_CN || zegoSpeechLanguage == ZegoSpeechLanguage.wuu_CN ? "zh_cn"
                : zegoSpeechLanguage.toString().startsWith("zh_CN") ? "zh_cn" : zegoSpeechLanguage.toString().toLowerCase());
        // Only the four listed enums get a specific accent; every other language, wuu_CN included,
        // gets mandarin.
        business.addProperty("accent", zegoSpeechLanguage == ZegoSpeechLanguage.yue_CN ? "cantonese"
                : zegoSpeechLanguage == ZegoSpeechLanguage.zh_CN_henan ? "henanese"
                : zegoSpeechLanguage == ZegoSpeechLanguage.zh_CN_sichuan ? "xinanese"
                : zegoSpeechLanguage == ZegoSpeechLanguage.zh_CN_shandong ? "shandong"
                : "mandarin");

        // de_DE, zh_CN_shandong and id_ID share one domain, plain zh_CN gets its own, and every
        // other language uses the default.
        business.addProperty("domain", zegoSpeechLanguage == ZegoSpeechLanguage.de_DE || zegoSpeechLanguage == ZegoSpeechLanguage.zh_CN_shandong || zegoSpeechLanguage == ZegoSpeechLanguage.id_ID
                ? "ist_hy" : zegoSpeechLanguage == ZegoSpeechLanguage.zh_CN ? "ist_ed_open" : "ist_open");
        business.addProperty("eos", 30000);
        business.addProperty("dwa", "wpgs");
        business.addProperty("pptaw", 2000);
        business.addProperty("seg_weight", 0.05);
        business.addProperty("pgsnum", 50);
        business.addProperty("seg_max", 500);
        business.addProperty("rlang", 0);
        data.addProperty("status", 0);
        data.addProperty("format", "audio/L16;rate=16000");
        data.addProperty("encoding", "raw");
        data.addProperty("audio", "");
        frame.add("common", common);
        frame.add("business", business);
        frame.add("data", data);
        Logger.info("IflySDK", "[sendFirstFrame] frame:" + frame);
        service.webSocket.send(frame.toString());
        service.audioStatus = 1;
    }

    /**
     * Sends an empty status-2 frame but does not close the socket; onMessage closes it when a
     * response reports status 2.
     */
    private void sendLastFrame() {
        Logger.info("IflySDK","[sendLastFrame]");
        JsonObject frame = new JsonObject();
        JsonObject data = new JsonObject();
        data.addProperty("status", 2);
        data.addProperty("audio", "");
        data.addProperty("format", "audio/L16;rate=16000");
        data.addProperty("encoding", "raw");
        frame.add("data", data);
        webSocket.send(frame.toString());
    }

    /**
     * The count before the increment decides: with maxRetries 6, counts 0 through 5 retry and the
     * seventh failure is reported. A retry stops the session, then schedules an
     * IflyLanguageRefreshTask after retryIntervalMs. When retries are exhausted, SSL and
     * unknown-host failures report 1008 and the rest report 1012.
     */
    public static void handleSttError(IflytekSpeechService service, Throwable throwable) {
        if (service.retryCount++ < service.maxRetries) {
            service.stopStt();
            service.reconnectTimer = new Timer();
            service.reconnectTimer.schedule(new IflyLanguageRefreshTask(service), service.retryIntervalMs);
        } else {
            SttListener listener = service.listener;
            if (listener != null) {
                if (throwable instanceof SSLException) {
                    listener.onError(ZegoRealtimeTranslationError.NETWORK_ERROR);
                } else if (throwable instanceof UnknownHostException) {
                    listener.onError(ZegoRealtimeTranslationError.NETWORK_ERROR);
                } else {
                    listener.onError(ZegoRealtimeTranslationError.UNKNOWN_ERROR);
                }
            }
        }
    }

    /**
     * Code 0 resets the shared counter. The three listed codes end at once without retrying or
     * resetting it, and any other code retries until the counter reaches maxRetries and then
     * reports 1016.
     */
    private void onTranslateResult(IExecuteCallback<String> callback, String sourceText, ZegoTranslationLanguage source, ZegoTranslationLanguage target, int errorCode, String translatedText) {
        if (errorCode == 0) {
            translateRetryCount = 0;
            callback.onResult(0, translatedText);
        } else {
            Logger.error("IflySDK", "[translate] errorCode:" + errorCode + ", result:" + translatedText);
            switch (errorCode) {
                case 10107:
                    callback.onResult(ZegoRealtimeTranslationError.WRONG_TRANSLATE_REQUEST, "");
                    break;

                case 11200:
                    callback.onResult(ZegoRealtimeTranslationError.TRANSLATE_SERVICE_LICENSE_FAILED, "");
                    break;

                case 10223:
                    callback.onResult(ZegoRealtimeTranslationError.SOURCE_LANGUAGE_CANNOT_TRANSLATE_TO_TARGET_LANGUAGE, "");
                    break;

                default:
                    if (translateRetryCount++ < maxRetries) {
                        new Timer().schedule(new IflyTranslateTask(this, sourceText, source, target, callback), retryIntervalMs);
                    } else {
                        callback.onResult(ZegoRealtimeTranslationError.TRANSLATE_SERVICE_LICENSE_FAILED, "");
                    }
                    break;
            }
        }
    }

    /**
     * Most values pass through by enum name, and the listed ones are remapped, several onto one
     * code; for example, sr_Latn and sr_Cyrl both give "sr".
     */
    public static String toLanguageCode(ZegoTranslationLanguage from) {
        if (from == ZegoTranslationLanguage.zh_Hans || from == ZegoTranslationLanguage.lzh) {
            return "cn";
        } else if (from == ZegoTranslationLanguage.zh_Hant) {
            return "cht";
        } else if (from == ZegoTranslationLanguage.bo) {
            return "ti";
        } else if (from == ZegoTranslationLanguage.mn_Cyrl) {
            return "mn";
        } else if (from == ZegoTranslationLanguage.sr_Latn || from == ZegoTranslationLanguage.sr_Cyrl) {
            return "sr";
        } else if (from == ZegoTranslationLanguage.ug) {
            return "uy";
        } else {
            return from.toString();
        }
    }

    /**
     * Static, so it is shared by all instances; -1 means no result has arrived yet.
     */
    public static long firstResultTime = -1;
    public static final Gson gson = new Gson();

    /**
     * Signs the endpoint by putting an HMAC-SHA256 authorization into query parameters, with the
     * date and host it was computed over.
     */
    public static String buildAuthUrl(String hostUrl, String apiKey, String apiSecret) throws Exception {
        URL url = new URL(hostUrl);
        // The date is formatted in GMT with US locale so day and month names are English; the same
        // string is both signed and sent, so the two must match.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(new Date());
        // The signed text is the host line, the date line and the GET request line, joined by
        // newlines. Only the URL path goes into the request line, so any query in hostUrl is
        // neither signed nor kept.
        String preStr = "host: " + url.getHost() + "\n" + "date: " + date + "\n"
                + "GET " + url.getPath() + " HTTP/1.1";
        String signature = "hmacsha256";
        String headers = "host date request-line";
        Charset charset = Charset.forName("UTF-8");
        Mac mac = Mac.getInstance(signature);
        SecretKeySpec spec = new SecretKeySpec(apiSecret.getBytes(charset), signature);
        mac.init(spec);
        // The digest is keyed with the UTF-8 bytes of apiSecret, and its raw bytes are
        // Base64-encoded below as the signature.
        byte[] rawSignature = mac.doFinal(preStr.getBytes(charset));
        String sha = "hmac-sha256";
        String signatureBase64 = Base64Codec.encode(rawSignature);
        String authorization = String.format(
                "hmac username=\"%s\", algorithm=\"%s\", " + "headers=\"%s\", signature=\"%s\"",
                apiKey, sha, headers, signatureBase64);
        // The authorization string is Base64-encoded again before it becomes a query value. The
        // URL is rebuilt from protocol, host and path only, so any port or query in hostUrl is
        // dropped.
        HttpUrl httpUrl = HttpUrl.parse(url.getProtocol() + "://" + url.getHost() + url.getPath()).newBuilder()
                .addQueryParameter("authorization", Base64Codec.encode(authorization.getBytes(charset)))
                .addQueryParameter("date", date)
                .addQueryParameter("host", url.getHost())
                .build();
        return httpUrl.toString();
    }
}
