/*
 * Stand-in for the LiveData servers (see README "stubs/"): an RTVT streaming server on this machine,
 * which the com.fpnn.rtvtsdk replacement reaches through the system property "rtvt.endpoint", and
 * the https translate API (translate.ilivedata.com/api/v2/translate) reached through HostProxy.
 * It checks the login and request signatures made with the app's secrets, recognises words from the
 * loudness of the PCM received (a pause ends a sentence) and translates by tagging the text with
 * its target code.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class LiveDataStandIn extends Dispatcher {
    /** Answered to a login or translation whose signature does not match. */
    public static final int BAD_SIGNATURE = 401;

    private final long sttAppId;
    private final byte[] sttKey;
    private final long translateAppId;
    private final String translateSecret;
    private final ServerSocket rtvt;
    public final MockWebServer translate;
    private long nextStream;

    public LiveDataStandIn(long sttAppId, String sttSecretBase64, long translateAppId, String translateSecret) throws IOException {
        this.sttAppId = sttAppId;
        this.sttKey = Base64.getDecoder().decode(sttSecretBase64);
        this.translateAppId = translateAppId;
        this.translateSecret = translateSecret;
        rtvt = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("rtvt.endpoint", "127.0.0.1:" + rtvt.getLocalPort());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = rtvt.accept();
                    new Thread(() -> serve(client), "rtvt-standin").start();
                }
            } catch (IOException e) {
                // closed
            }
        }, "rtvt-standin-accept");
        accept.setDaemon(true);
        accept.start();
        translate = HostProxy.https("translate.ilivedata.com");
        translate.setDispatcher(this);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        Map<String, String> params = new TreeMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(encode(e.getKey())).append("=").append(encode(e.getValue()));
        }
        String signed = request.getMethod() + "\ntranslate.ilivedata.com\n" + request.getRequestUrl().encodedPath() + "\n" + query;
        try {
            JSONObject reply = new JSONObject();
            if (!String.valueOf(translateAppId).equals(params.get("appId"))
                    || !IflytekStandIn.hmac(translateSecret, signed).equals(request.getHeader("authorization"))) {
                return new MockResponse().setBody(reply.put("errorCode", BAD_SIGNATURE).toString());
            }
            String text = params.get("q");
            // The real API translates, but this stub sets targetText to the source text prefixed
            // with the bracketed target code: target "ja" with q "hi" gives "[ja] hi".
            reply.put("errorCode", 0).put("translation", new JSONObject().put("source", params.get("source"))
                    .put("target", params.get("target")).put("sourceText", text).put("targetText", "[" + params.get("target") + "] " + text));
            return new MockResponse().setBody(reply.toString());
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    /** One client connection: login, then streams of voice frames. */
    private void serve(Socket client) {
        boolean loggedIn = false;
        long stream = 0;
        StringBuilder text = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            OutputStream out = client.getOutputStream();
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject req = new JSONObject(line);
                JSONObject reply = new JSONObject().put("id", req.getLong("id")).put("errorCode", 0);
                String method = req.getString("method");
                if (method.equals("login")) {
                    String content = req.getLong("appId") + ":" + req.getLong("ts");
                    loggedIn = req.getLong("appId") == sttAppId && req.getString("signature").equals(
                            IflytekStandIn.hmac(new String(sttKey, StandardCharsets.UTF_8), content));
                    if (!loggedIn) {
                        reply.put("errorCode", BAD_SIGNATURE).put("errorMessage", "login signature does not match");
                    }
                } else if (!loggedIn) {
                    reply.put("errorCode", BAD_SIGNATURE).put("errorMessage", "not logged in");
                } else if (method.equals("start")) {
                    stream = ++nextStream;
                    text.setLength(0);
                    reply.put("streamId", stream);
                } else if (req.optLong("streamId") != stream || stream == 0) {
                    reply.put("errorCode", 404).put("errorMessage", "no stream " + req.optLong("streamId"));
                } else {
                    // Unlike the real streaming recognition, which transcribes speech, this stub
                    // takes its words from frame loudness through IflytekStandIn.word. The pushed
                    // text is therefore a sequence of fixed words rather than what was said.
                    String word = method.equals("voice") ? IflytekStandIn.word(Base64.getDecoder().decode(req.getString("data"))) : null;
                    if (word != null) {
                        text.append(text.length() == 0 ? "" : " ").append(word);
                    }
                    if (word != null || text.length() > 0) {
                        send(out, new JSONObject().put("push", word != null ? "recognizedTempResult" : "recognizedResult")
                                .put("streamId", stream).put("seq", req.optLong("seq")).put("text", text.toString()));
                    }
                    if (word == null) {
                        text.setLength(0);
                    }
                    if (method.equals("stop")) {
                        stream = 0;
                    }
                }
                send(out, reply);
            }
        } catch (IOException | JSONException e) {
            // the client went away
        }
    }

    private static synchronized void send(OutputStream out, JSONObject message) throws IOException {
        out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
