/*
 * Streams microphone audio to a remote real-time speech recognizer and translates text through a
 * signed HTTP form POST. init creates the streaming client, whose push processor forwards partial
 * and final recognized text to the inherited listener. startStt signs a login with the app id and
 * a seconds timestamp; LoginCallback then starts a stream, and LoginStreamCallback stores its id
 * in streamId. feedAudio sends PCM chunks only while streamId is nonzero, and stopStt or uninit
 * reset it to 0. translate maps language enums to service codes, calls requestTranslation, and
 * parses the JSON reply into an error code and target text.
 */
package im.zego.realtimetranslation.tsdk.ilivedata;

import android.util.Base64;

import androidx.annotation.Keep;

import com.fpnn.rtvtsdk.RTVTClient;
import com.fpnn.rtvtsdk.RTVTPushProcessor;
import com.fpnn.rtvtsdk.RTVTStruct;
import com.google.gson.annotations.SerializedName;

import im.zego.realtimetranslation.ZegoRealtimeTranslation;
import im.zego.realtimetranslation.ZegoRealtimeTranslationError;
import im.zego.realtimetranslation.ZegoSpeechLanguage;
import im.zego.realtimetranslation.ZegoTranslationLanguage;
import im.zego.realtimetranslation.engine.TranslationEngine;
import im.zego.realtimetranslation.util.AppUtils;
import im.zego.realtimetranslation.util.Logger;
import im.zego.realtimetranslation.license.LicenseInfo;
import im.zego.realtimetranslation.tsdk.IExecuteCallback;
import im.zego.realtimetranslation.tsdk.ifly.TextTranslationTool;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class LiveDataSDK extends TranslationEngine {
    /**
     * Shared by every translation request; the static block pins the zone to UTC so the literal Z
     * in the pattern is accurate.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    static {
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * These are the tokens where URLEncoder output differs from RFC 3986 percent-encoding: '+'
     * stands for a space, '*' is left literal, '~' comes out as %7E, and %2F is matched but passes
     * through unchanged.
     */
    private static final String PERCENT_ENCODED_STRING = Pattern.quote("+") + "|"
            + Pattern.quote("*") + "|"
            + Pattern.quote("%7E") + "|"
            + Pattern.quote("%2F");

    public static final Pattern encodePattern = Pattern.compile(PERCENT_ENCODED_STRING);
    /**
     * Returns "" for null. Example: "a b*~/" is encoded by URLEncoder as "a+b*%7E%2F", and the
     * loop rewrites it to "a%20b%2A~%2F".
     */
    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            String encoded = URLEncoder.encode(value, "UTF-8");

            Matcher matcher = encodePattern.matcher(encoded);
            StringBuffer buffer = new StringBuffer(encoded.length());

            while (matcher.find()) {
                String matchedString = matcher.group(0);
                if ("+".equals(matchedString)) {
                    matchedString = "%20";
                } else if ("*".equals(matchedString)) {
                    matchedString = "%2A";
                } else if ("%7E".equals(matchedString)) {
                    matchedString = "~";
                }
                // appendReplacement treats '$' and '\' specially, but none of the replacement
                // strings contain them.
                matcher.appendReplacement(buffer, matchedString);
            }
            matcher.appendTail(buffer);
            return buffer.toString();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this only turns a checked
            // exception into an unchecked one.
            throw new RuntimeException(e);
        }
    }

    public static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Null before init and after uninit; startStt reports error 1012 in that state.
     */
    public RTVTClient rtvtClient;
    public LicenseInfo config;
    /**
     * Incremented once for each chunk sent; stopStt does not reset it.
     */
    public long seqNo = 0;
    /**
     * 0 means there is no active stream. LoginStreamCallback sets it asynchronously after login,
     * and feedAudio drops audio until then.
     */
    public long streamId;
    /**
     * Passed unchanged to startTranslate as the stream's language list.
     */
    public ArrayList languageList = new ArrayList();
    public byte[] audioBuffer = new byte[640];

    public LiveDataSDK(ZegoRealtimeTranslation zegoRealtimeTranslation) {
        super(zegoRealtimeTranslation);
    }

    @Override
    public void init(LicenseInfo config) {
        this.config = config;
        // Callbacks arrive from the client library; listener is inherited from TranslationEngine
        // and may be null, so each forward checks it.
        rtvtClient = RTVTClient.CreateClient("rtvt.ilivedata.com:14001", config.liveDataSttAppId, new RTVTPushProcessor() {
            @Override
            public void recognizedTempResult(long streamId, long seq, long startTime, long endTime, String str) {
                if (listener != null) {
                    listener.onRecognizingText(str);
                }
            }
            @Override
            public void translatedResult(long streamId, long seq, long startTime, long endTime, String textLanguage, String translation) {
            }
            @Override
            public void recognizedResult(long streamId, long seq, long startTime, long endTime, String str) {
                if (listener != null) {
                    listener.onRecognizedText(str);
                }
            }
            @Override
            public void rtvtConnectClose() {
            }
            @Override
            public boolean reloginWillStart(int connectionLostTimer) {
                return super.reloginWillStart(connectionLostTimer);
            }
            @Override
            public void reloginCompleted(boolean autoLogin, RTVTStruct.RTVTAnswer answer, int connectionRecoveredTime) {
            }
        }, AppUtils.getCurrentApplication());
    }

    @Override
    public void uninit() {
        // Stops the current stream before closing the connection, then clears both fields so a
        // later startStt fails fast with 1012.
        if (rtvtClient != null) {
            rtvtClient.stopTranslate(streamId);
            streamId = 0;
            rtvtClient.closeRTVT();
            rtvtClient = null;
        }
    }

    @Override
    public void startStt(final ZegoSpeechLanguage language) {
        Logger.info("LiveDataSDK", "[startStt]");
        if (rtvtClient == null) {
            if (listener != null) {
                listener.onError(ZegoRealtimeTranslationError.UNKNOWN_ERROR);
            }
            return;
        }
        // Signed content is "appId:seconds", e.g. app id 123 at ts 1000 gives "123:1000".
        long ts = System.currentTimeMillis()/1000;
        long appId = config.liveDataSttAppId;
        String secret = config.liveDataSttSecretKey;
        String content = appId + ":" + ts;
        // The STT secret is Base64-decoded before use as the HMAC key, unlike the translate
        // secret, which is used as raw UTF-8 bytes.
        String sk = new String(Base64.decode(secret, Base64.NO_WRAP), UTF8);
        String signature = "";
        try {

            Mac mac = Mac.getInstance("HmacSHA256");

            SecretKeySpec secretKey = new SecretKeySpec(sk.getBytes("UTF-8"), mac.getAlgorithm());
            mac.init(secretKey);

            // The content holds only digits and a colon, so the platform default charset gives the
            // same bytes as UTF-8.
            byte[] rawHmac = mac.doFinal(content.getBytes());

            signature = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // Login is asynchronous; LoginCallback carries the language forward to start the stream.
        rtvtClient.login(signature, ts, new LoginCallback(this, language));
    }

    @Override
    public void stopStt() {
        if (rtvtClient != null) {
            rtvtClient.stopTranslate(streamId);
        }
        // Reset even without a client, so feedAudio stops sending at once.
        streamId = 0;
    }

    @Override
    public void translate(final String sourceText, ZegoTranslationLanguage source, ZegoTranslationLanguage target,
                          final IExecuteCallback<String> callback) {
        try {
            // 开始请求翻译
            String from = source == ZegoTranslationLanguage.zh_Hans || source == ZegoTranslationLanguage.lzh ? "zh-CN" : (source == ZegoTranslationLanguage.zh_Hant ? "zh-TW" : (source == ZegoTranslationLanguage.fil ? "tl" : source.toString()));
            String to = target == ZegoTranslationLanguage.zh_Hans || target == ZegoTranslationLanguage.lzh ? "zh-CN" : (target == ZegoTranslationLanguage.zh_Hant ? "zh-TW" : (target == ZegoTranslationLanguage.fil ? "tl" : target.toString()));

            // Blocks on a synchronous HTTP call, so translate must run off the UI thread.
            String responseStr = requestTranslation(from, to, sourceText);

            final ResponseData responseData = TextTranslationTool.gson.fromJson(responseStr,
                    ResponseData.class);
            // An empty reply yields 1015. A reply without a translation object yields an empty
            // string together with the service's error code.
            final int errCode = responseData != null ? responseData.errorCode : ZegoRealtimeTranslationError.WRONG_TRANSLATE_REQUEST;
            final String translation = responseData != null && responseData.translationData != null ? responseData.translationData.targetText : "";
            if (callback != null) {
                callback.onResult(errCode, translation);
            }
        } catch (IOException e) {
            // A network failure or timeout is reported as 1008.
            Logger.error("LiveDataSDK", "[translate] exception:" + e.getMessage());
            if (callback != null) {
                callback.onResult(ZegoRealtimeTranslationError.NETWORK_ERROR, "");
            }
        }
    }

    @Override
    public void feedAudio(byte[] data, int length) {
        if (streamId == 0) {
            return;
        }
        // Example with length 960: bytes 0–639 go out with sequence n, then bytes 640–959 are
        // copied to the buffer start and the final call sends just those 320 bytes with sequence
        // n+1. Longer chunks go out 640 bytes at a time before the rest.
        int offset = 0;
        while (length - offset > 640) {
            System.arraycopy(data, offset, audioBuffer, 0, 640);
            rtvtClient.sendVoice(streamId, seqNo++, audioBuffer, System.currentTimeMillis(), new VoiceSendCallback());
            offset += 640;
        }
        System.arraycopy(data, offset, audioBuffer, 0, length - offset);

        rtvtClient.sendVoice(streamId, seqNo++, Arrays.copyOf(audioBuffer, length - offset), System.currentTimeMillis(), new VoiceSendFallbackCallback());
    }

    public final String requestTranslation(String from, String to, String sourceText) throws IOException {
        final String host = "translate.ilivedata.com";
        final String path = "/api/v2/translate";
        final String method = "POST";

        // Sort parameters by parameter key
        final String timeStamp = timeFormat.format(new Date());
        // TreeMap orders keys as appId, q, source, target, timeStamp; the signed query string and
        // the form body both follow this order.
        Map<String, String> params = new TreeMap<>();
        params.put("source", from);
        params.put("target", to);
        params.put("q", sourceText);
        params.put("timeStamp", timeStamp);
        params.put("appId", config.liveDataTranslateAppId + "");

        StringBuilder requestParams = new StringBuilder();
        // Builds the canonical query, e.g.
        // "appId=7&q=hi%20there&source=en&target=zh-CN&timeStamp=…", where each key and value goes
        // through urlEncode.
        for (Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, String> entry = iterator.next();
            requestParams.append(urlEncode(entry.getKey())).append("=").append(
                    urlEncode(entry.getValue()));
            if (iterator.hasNext()) {
                requestParams.append("&");
            }
        }
        // Construct the string-to-sign
        StringBuilder stringToSign = new StringBuilder();

        // The body uses an HTTP POST request
        stringToSign.append(method).append("\n");
        // The string-to-sign is the method, host, path and canonical query joined by newlines,
        // with no trailing newline.
        stringToSign.append(host).append("\n");
        stringToSign.append(path).append("\n");
        stringToSign.append(requestParams.toString());

        String signatureString = stringToSign.toString();

        // build signature
        String secret = config.liveDataTranslateSecretKey;
        String signature;
        try {
            Mac sha256HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(UTF8), "HmacSHA256");
            sha256HMAC.init(secretKey);
            byte[] bytes = sha256HMAC.doFinal(signatureString.getBytes(UTF8));
            signature = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            // Signing failures are rethrown unchecked, so they pass through translate's
            // IOException handler.
            throw new RuntimeException("Unable to calculate a request signature: "
                    + e.getMessage(), e);
        }
        // A new client with 30-second read and write timeouts is built on every call.
        OkHttpClient client = new OkHttpClient.Builder().writeTimeout(30, TimeUnit.SECONDS).readTimeout
                (30, TimeUnit.SECONDS).build();
        FormBody.Builder builder = new FormBody.Builder();
        // The form body is built from the same map, so the service sees exactly the signed values;
        // FormBody applies its own encoding.
        for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            String value = params.get(key);
            builder.add(key, value);
        }
        final Request request = new Request.Builder()
                .url("https://" + host + path)
                .post(builder.build())
                .addHeader("authorization", signature)
                .addHeader("Content-type", "application/x-www-form-urlencoded")
                .build();
        // Logs the body object's toString, not the form content.
        Logger.info("LiveDataSDK", "[translate] request:" + request.body());
        Response response = client.newCall(request).execute();
        Logger.info("LiveDataSDK", "[translate] response:" + response.body());
        // The response body can be read only once; the raw JSON is returned for Gson parsing in
        // translate.
        return response.body().string();
    }

    @Keep
    public static class TranslationData {
        @SerializedName("targetText")
        public String targetText;
    }

    @Keep
    public static class ResponseData {
        @SerializedName("errorCode")
        public int errorCode;
        @SerializedName("translation")
        public TranslationData translationData;
    }
}
