/*
 * Stand-in for the Iflytek speech WebSocket (/v2/ist) and text translation (/v2/ots, /v2/its)
 * servers (see README "stubs/"), reached through HostProxy under the hosts the code names. It
 * checks the signatures made with the app's secrets, recognises words from the loudness of the
 * PCM frames it receives (a pause ends a sentence) and translates by tagging the text with its target code.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IflytekStandIn extends Dispatcher {
    public static final String[] HOSTS = {"ist-api.xfyun.cn", "ist-api-jp.xf-yun.com", "ist-api-sg.xf-yun.com",
            "ntrans.xfyun.cn", "its-api-ko.xf-yun.com", "its-api-sg.xf-yun.com"};
    private static final String[] WORDS = {"hello", "world", "good", "morning", "thank", "you"};

    private final String appId;
    private final String sttSecret;
    private final String translateSecret;
    public final MockWebServer server;

    public IflytekStandIn(String appId, String sttSecret, String translateSecret) throws IOException {
        this.appId = appId;
        this.sttSecret = sttSecret;
        this.translateSecret = translateSecret;
        server = HostProxy.https(HOSTS);
        server.setDispatcher(this);
    }

    static String hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String field(String authorization, String name) {
        int start = authorization.indexOf(name + "=\"");
        return start < 0 ? "" : authorization.substring(start + name.length() + 2, authorization.indexOf('"', start + name.length() + 2));
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String host = request.getHeader("Host").replaceAll(":\\d+$", "");
        if (url.encodedPath().equals("/v2/ist")) {
            String authorization = new String(Base64.getDecoder().decode(url.queryParameter("authorization")), StandardCharsets.UTF_8);
            String signed = "host: " + url.queryParameter("host") + "\ndate: " + url.queryParameter("date") + "\nGET /v2/ist HTTP/1.1";
            if (!field(authorization, "signature").equals(hmac(sttSecret, signed))) {
                return new MockResponse().setResponseCode(401).setBody("{\"message\":\"HMAC signature does not match\"}");
            }
            return new MockResponse().withWebSocketUpgrade(new Session());
        }
        String body = request.getBody().readUtf8();
        try {
            String digest = "SHA-256=" + Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8)));
            String signed = "host: " + host + "\ndate: " + request.getHeader("Date") + "\nPOST " + url.encodedPath()
                    + " HTTP/1.1\ndigest: " + digest;
            String authorization = String.valueOf(request.getHeader("Authorization"));
            if (!digest.equals(request.getHeader("Digest")) || !field(authorization, "signature").equals(hmac(translateSecret, signed))) {
                return new MockResponse().setResponseCode(401).setBody("{\"code\":11200,\"message\":\"signature does not match\"}");
            }
            JSONObject json = new JSONObject(body);
            String to = json.getJSONObject("business").getString("to");
            String text = new String(Base64.getDecoder().decode(json.getJSONObject("data").getString("text")), StandardCharsets.UTF_8);
            // The real translation API returns translated text, but here dst is only the source
            // text prefixed with the bracketed target code: to "fr" with text "hi" gives "[fr]
            // hi".
            JSONObject result = new JSONObject().put("from", json.getJSONObject("business").getString("from")).put("to", to)
                    .put("trans_result", new JSONObject().put("src", text).put("dst", "[" + to + "] " + text));
            return new MockResponse().setBody(new JSONObject().put("code", 0).put("message", "success")
                    .put("data", new JSONObject().put("result", result)).toString());
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody("{\"code\":10107,\"message\":\"" + e.getMessage() + "\"}");
        }
    }

    /** The word that a frame's loudness stands for; null for silence. */
    static String word(byte[] pcm) {
        long sum = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (long) sample * sample;
        }
        int rms = pcm.length < 2 ? 0 : (int) Math.sqrt(sum / (pcm.length / 2.0));
        // The real service transcribes the actual speech, but this stub turns each frame into one
        // word from a fixed list by its RMS loudness. For example, an RMS of 2500 gives index 2,
        // "good". An RMS of 5000 or more gives "you", and an RMS under 100 counts as silence.
        return rms < 100 ? null : WORDS[Math.min(rms / 1000, WORDS.length - 1)];
    }

    /**
     * One recognition session: the first frame's parameters, then audio until the status-2 frame,
     * or until the first frame's eos (milliseconds of silence) has passed, which ends it here.
     */
    private final class Session extends WebSocketListener {
        private final StringBuilder text = new StringBuilder();
        private int sn;
        private int eos;
        private long silentMillis;
        private boolean ended;

        @Override
        public void onMessage(WebSocket ws, String message) {
            try {
                JSONObject frame = new JSONObject(message);
                JSONObject data = frame.getJSONObject("data");
                if (ended) {
                    return;
                }
                if (data.getInt("status") == 0) {
                    eos = frame.getJSONObject("business").optInt("eos");
                    String language = frame.getJSONObject("business").getString("language");
                    if (!appId.equals(frame.getJSONObject("common").getString("app_id"))) {
                        error(ws, 11200, "app_id not licensed");
                    } else if (!language.matches("[a-z]{2,3}_[a-z]{2}")) {
                        error(ws, 10303, "invalid language " + language);
                    }
                    return;
                }
                byte[] audio = Base64.getDecoder().decode(data.getString("audio"));
                String word = word(audio);
                silentMillis = word == null ? silentMillis + audio.length / 32 : 0;
                boolean last = data.getInt("status") == 2 || (eos > 0 && silentMillis >= eos);
                ended = last;
                if (word != null) {
                    text.append(text.length() == 0 ? "" : " ").append(word);
                }
                // a pause after speech ends the sentence, as does the last frame
                boolean end = last || (word == null && text.length() > 0);
                if (word != null || end) {
                    JSONObject result = new JSONObject().put("sn", ++sn).put("sub_end", end)
                            .put("ws", new JSONArray().put(new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", text.toString())))));
                    // a session that ends with no text left carries no result
                    ws.send(new JSONObject().put("code", 0).put("message", "success")
                            .put("data", new JSONObject().put("status", last ? 2 : 1).put("result", text.length() > 0 ? result : null)).toString());
                }
                if (end) {
                    text.setLength(0);
                }
            } catch (JSONException e) {
                error(ws, 10107, e.getMessage());
            }
        }

        private void error(WebSocket ws, int code, String message) {
            ws.send("{\"code\":" + code + ",\"message\":\"" + message + "\"}");
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            sn = 0;
        }
    }
}
