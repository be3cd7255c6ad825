/*
 * Stand-in for the outside RTVT SDK (not served by any registry): only the client calls that
 * tsdk/ilivedata makes, written from those callers. It speaks a small line-based JSON protocol over
 * TCP to the RTVT stand-in server (stubs/standin/RtvtStandIn): requests carry an id and are
 * answered with an errorCode; recognition results are pushed to the RTVTPushProcessor. The endpoint
 * the code names is replaced by the system property "rtvt.endpoint" when set. See README "stubs/".
 */
package com.fpnn.rtvtsdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RTVTClient {
    /** The error code of a request that can't reach the server. */
    public static final int NO_SERVER = 10001;

    private final String endpoint;
    private final long appId;
    private final RTVTPushProcessor processor;
    private final Map<Long, Consumer<JSONObject>> pending = new ConcurrentHashMap<>();
    private Socket socket;
    private long nextId;

    private RTVTClient(String endpoint, long appId, RTVTPushProcessor processor) {
        this.endpoint = endpoint;
        this.appId = appId;
        this.processor = processor;
    }

    public static RTVTClient CreateClient(String endpoint, long appId, RTVTPushProcessor processor, Object context) {
        return new RTVTClient(System.getProperty("rtvt.endpoint", endpoint), appId, processor);
    }

    private static RTVTStruct.RTVTAnswer answer(JSONObject reply) {
        return new RTVTStruct.RTVTAnswer(reply.optInt("errorCode"), reply.optString("errorMessage"));
    }

    /** Sends one request; the reply (or a NO_SERVER answer) goes to onReply. */
    private synchronized void call(JSONObject request, Consumer<JSONObject> onReply) {
        try {
            if (socket == null) {
                int colon = endpoint.lastIndexOf(':');
                socket = new Socket(endpoint.substring(0, colon), Integer.parseInt(endpoint.substring(colon + 1)));
                Socket s = socket;
                new Thread(() -> read(s), "rtvt-reader").start();
            }
            long id = ++nextId;
            pending.put(id, onReply);
            OutputStream out = socket.getOutputStream();
            out.write((request.put("id", id) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException | JSONException | RuntimeException e) {
            socket = null;
            JSONObject reply = new JSONObject();
            try {
                reply.put("errorCode", NO_SERVER).put("errorMessage", "no RTVT server at " + endpoint + ": " + e.getMessage());
            } catch (JSONException ignored) {
                // keys and values are plain
            }
            onReply.accept(reply);
        }
    }

    private void read(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject msg = new JSONObject(line);
                String push = msg.optString("push");
                long streamId = msg.optLong("streamId");
                long seq = msg.optLong("seq");
                if ("recognizedTempResult".equals(push)) {
                    processor.recognizedTempResult(streamId, seq, msg.optLong("startTime"), msg.optLong("endTime"), msg.optString("text"));
                } else if ("recognizedResult".equals(push)) {
                    processor.recognizedResult(streamId, seq, msg.optLong("startTime"), msg.optLong("endTime"), msg.optString("text"));
                } else {
                    Consumer<JSONObject> onReply = pending.remove(msg.optLong("id"));
                    if (onReply != null) {
                        onReply.accept(msg);
                    }
                }
            }
        } catch (IOException | JSONException ignored) {
            // connection gone
        }
        processor.rtvtConnectClose();
    }

    private static JSONObject request(String method, Object... keyValues) {
        JSONObject request = new JSONObject();
        try {
            request.put("method", method);
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                request.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return request;
    }

    private static void empty(JSONObject reply, RTVTUserInterface.IRTVTEmptyCallback callback) {
        if (reply.optInt("errorCode") == 0) {
            callback.onSuccess();
        } else {
            callback.onError(answer(reply));
        }
    }

    public void login(String signature, long ts, RTVTUserInterface.IRTVTEmptyCallback callback) {
        call(request("login", "appId", appId, "ts", ts, "signature", signature), reply -> empty(reply, callback));
    }

    public void startTranslate(String srcLanguage, String destLanguage, List srcAltLanguage, boolean asrResult,
                               boolean tempResult, boolean transResult, String userId,
                               RTVTUserInterface.IRTVTCallback<RTVTStruct.VoiceStream> callback) {
        call(request("start", "srcLanguage", srcLanguage, "destLanguage", destLanguage,
                "srcAltLanguage", new JSONArray(srcAltLanguage), "asrResult", asrResult, "tempResult", tempResult,
                "transResult", transResult, "userId", userId), reply -> {
            if (reply.optInt("errorCode") == 0) {
                RTVTStruct.VoiceStream stream = new RTVTStruct.VoiceStream();
                stream.streamId = reply.optLong("streamId");
                callback.onSuccess(stream);
            } else {
                callback.onError(answer(reply));
            }
        });
    }

    public void sendVoice(long streamId, long seq, byte[] voiceData, long ts, RTVTUserInterface.IRTVTEmptyCallback callback) {
        call(request("voice", "streamId", streamId, "seq", seq, "ts", ts,
                "data", Base64.getEncoder().encodeToString(voiceData)), reply -> empty(reply, callback));
    }

    public void stopTranslate(long streamId) {
        if (socket != null) {
            call(request("stop", "streamId", streamId), reply -> { });
        }
    }

    public synchronized void closeRTVT() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
            socket = null;
        }
    }
}
