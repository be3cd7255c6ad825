/*
 * Stand-in for the missing native library "ZegoConnection" (see README "stubs/"): a Robolectric
 * shadow of ZegoConnectionJniApi, active through robolectric.properties. It does in Java what the
 * natives are declared to do — log files, custom log upload, net agent HTTP requests and TCP
 * sessions — and answers through ZegoConnectionJniCallback as the library would.
 */
package im.zego.connection.standin;

import android.content.Context;

import im.zego.connection.constants.ZegoCustomLogLevel;
import im.zego.connection.constants.ZegoDnsStrategy;
import im.zego.connection.constants.ZegoNetAgentContentType;
import im.zego.connection.constants.ZegoNetAgentHttpMethod;
import im.zego.connection.entity.ZegoAppInfo;
import im.zego.connection.entity.ZegoCustomLogUploadReq;
import im.zego.connection.entity.ZegoCustomLogUploadRsp;
import im.zego.connection.entity.ZegoNSAddressConfig;
import im.zego.connection.entity.ZegoNetAgentAddressConfig;
import im.zego.connection.entity.ZegoNetAgentHttpContext;
import im.zego.connection.entity.ZegoNetAgentHttpRequest;
import im.zego.connection.entity.ZegoNetAgentOptions;
import im.zego.connection.internal.ZegoConnectionJniCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(className = "im.zego.connection.internal.ZegoConnectionJniApi")
public class ShadowZegoConnectionJniApi {
    private static File logFile;
    private static File customLogFile;
    private static String defaultDomain;
    private static String backupIps = "";
    private static String userID;
    private static ZegoNetAgentAddressConfig addressInfo;
    private static ZegoNetAgentOptions agentOptions;
    private static final AtomicInteger seq = new AtomicInteger();
    private static final Map<Integer, Socket> sessions = new ConcurrentHashMap<>();

    private static synchronized void append(File file, String line) {
        if (file == null) {
            return;
        }
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(line + "\n");
        } catch (IOException ignored) {
            // a log line that can't be written is dropped, as a logger does
        }
    }

    private static void log(String line) {
        append(logFile, line);
    }

    @Implementation
    protected static void initPlatform(Context context) {
        log("initPlatform " + context);
    }

    @Implementation
    protected static void setLogFile(String openLogFile) {
        logFile = openLogFile == null ? null : new File(openLogFile);
        log("setLogFile " + openLogFile);
    }

    /** Creates cachePath/appName/logPrefix.log; false when it can't be made. */
    @Implementation
    protected static boolean setCustomLogFile(String cachePath, String appName, String logPrefix) {
        if (cachePath == null || appName == null || logPrefix == null) {
            return false;
        }
        File dir = new File(cachePath, appName);
        File file = new File(dir, logPrefix + ".log");
        try {
            if ((dir.isDirectory() || dir.mkdirs()) && (file.exists() || file.createNewFile())) {
                customLogFile = file;
                return true;
            }
        } catch (IOException e) {
            log("setCustomLogFile failed: " + e.getMessage());
        }
        return false;
    }

    @Implementation
    protected static void writeCustomLog(String text, int logLevel) {
        append(customLogFile, "[" + ZegoCustomLogLevel.getZegoCustomLogLevel(logLevel) + "] " + text);
    }

    /** POSTs the file (the custom log file when none is named) to req.url with the app's query. */
    @Implementation
    protected static void uploadCustomLog(ZegoCustomLogUploadReq req) {
        new Thread(() -> {
            ZegoCustomLogUploadRsp rsp = new ZegoCustomLogUploadRsp();
            try {
                File file = req.fileFullPath != null ? new File(req.fileFullPath) : customLogFile;
                if (file == null || !file.isFile()) {
                    throw new IOException("no log file: " + req.fileFullPath);
                }
                String url = req.url + (req.url.contains("?") ? "&" : "?") + "appid=" + req.appID
                        + (req.querykey == null ? "" : "&" + req.querykey);
                String headers = "Content-Type: application/octet-stream\nX-File-Name: " + file.getName()
                        + (req.token == null ? "" : "\nAuthorization: " + req.token);
                StandInHttp r = StandInHttp.send("POST", url, headers, Files.readAllBytes(file.toPath()));
                rsp.errorCode = r.status / 100 == 2 ? 0 : r.status;
                rsp.detailErrorCode = r.status;
                rsp.message = r.status / 100 == 2 ? "ok" : r.body;
            } catch (Exception e) {
                rsp.errorCode = -1;
                rsp.message = String.valueOf(e.getMessage());
            }
            ZegoConnectionJniCallback.onCustomLogUploadResult(rsp);
        }, "zc-upload").start();
    }

    @Implementation
    protected static void initEvent() {
        log("initEvent");
    }

    @Implementation
    protected static void uninitEvent() {
        log("uninitEvent");
    }

    @Implementation
    protected static void netHttpInit() {
        log("netHttpInit");
    }

    @Implementation
    protected static void netHttpUninit() {
        log("netHttpUninit");
    }

    /** Keeps the addresses and hands them back to be saved, as the library does once it has them. */
    @Implementation
    protected static void setZegoNsAddressInfo(ArrayList<ZegoNSAddressConfig> nsAddress, int type) {
        ZegoConnectionJniCallback.onSaveNsAddressInfo(appInfo(), ZegoDnsStrategy.getZegoDnsStrategy(type == 1 ? 0 : 1),
                nsAddress.toArray(new ZegoNSAddressConfig[0]));
    }

    @Implementation
    protected static void setNetAgentAddressInfo(ZegoNetAgentAddressConfig info) {
        addressInfo = info;
    }

    @Implementation
    protected static void setNetAgentBackupIps(String ips) {
        backupIps = ips == null ? "" : ips;
    }

    @Implementation
    protected static void setNetAgentDefaultDomain(String domain) {
        defaultDomain = domain;
    }

    @Implementation
    protected static void setNetAgentUserID(String uid) {
        userID = uid;
    }

    private static ZegoAppInfo appInfo() {
        ZegoAppInfo info = new ZegoAppInfo();
        if (agentOptions != null) {
            info.appID = agentOptions.appID;
            info.deviceID = agentOptions.deviceID;
        }
        info.userID = userID;
        return info;
    }

    @Implementation
    protected static void netAgentInit(ZegoNetAgentOptions options) {
        agentOptions = options;
        if (userID == null) {
            userID = options.userID;
        }
        ZegoConnectionJniCallback.onNetAgentInited(options.appID == 0 ? 1 : 0);
        if (addressInfo != null) {
            ZegoConnectionJniCallback.onSaveNetAgentAddressInfo(appInfo(), addressInfo);
        }
    }

    /** Opens a TCP session to host:port (then to each backup IP) and returns its id. */
    @Implementation
    protected static int netAgentConnect(String hostname, int port) {
        int id = seq.incrementAndGet();
        new Thread(() -> {
            Socket socket = null;
            for (String host : (hostname + "," + backupIps).split("[,;]")) {
                if (host.isEmpty()) {
                    continue;
                }
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(host.trim(), port), 5000);
                    break;
                } catch (IOException e) {
                    socket = null;
                }
            }
            if (socket == null) {
                ZegoConnectionJniCallback.onNetAgentConnected(id, -1);
                return;
            }
            sessions.put(id, socket);
            ZegoConnectionJniCallback.onNetAgentConnected(id, 0);
            try (InputStream in = socket.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    ByteBuffer data = ByteBuffer.allocateDirect(n);
                    data.put(buf, 0, n).flip();
                    ZegoConnectionJniCallback.onNetAgentReceived(id, data, n);
                }
            } catch (IOException ignored) {
                // closed by netAgentClose
            }
            sessions.remove(id);
            ZegoConnectionJniCallback.onNetAgentClosed(id, 0);
        }, "zc-agent-" + id).start();
        return id;
    }

    /** Sends the request to the default domain + service + api and returns its sequence number. */
    @Implementation
    protected static int netAgentStartHttpRequest(ZegoNetAgentHttpRequest req) {
        int id = seq.incrementAndGet();
        new Thread(() -> {
            ZegoNetAgentHttpContext ctx = new ZegoNetAgentHttpContext();
            ctx.seq = id;
            try {
                if (defaultDomain == null) {
                    throw new IOException("no default domain");
                }
                String base = defaultDomain.contains("://") ? defaultDomain : "https://" + defaultDomain;
                String url = base + "/" + req.service + "/" + req.api;
                String headers = (req.headers == null ? "" : req.headers + "\n")
                        + (req.contentType == ZegoNetAgentContentType.JSON ? "Content-Type: application/json\n" : "")
                        + (req.contentType == ZegoNetAgentContentType.OCTET_STREAM ? "Content-Type: application/octet-stream\n" : "")
                        + "X-User-ID: " + (req.userID != null ? req.userID : userID);
                String method = req.method == ZegoNetAgentHttpMethod.GET ? "GET" : "POST";
                byte[] body = req.body == null ? new byte[0] : req.body.getBytes();
                StandInHttp r = null;
                for (int attempt = 0; r == null; attempt++) {
                    try {
                        r = StandInHttp.send(method, url, headers, body);
                    } catch (IOException e) {
                        if (attempt >= req.retryCount) {
                            throw e;
                        }
                    }
                }
                ctx.statusCode = r.status;
                ctx.headers = req.isNeedHeaderInfo ? r.headers : null;
                ctx.body = r.body;
            } catch (IOException e) {
                ctx.errorCode = -1;
                ctx.errorMessage = String.valueOf(e.getMessage());
            }
            ZegoConnectionJniCallback.onHttpResponse(ctx);
        }, "zc-http-" + id).start();
        return id;
    }

    @Implementation
    protected static void netAgentClose(long sessionID) {
        Socket socket = sessions.get((int) sessionID);
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    @Implementation
    protected static void netAgentUninit() {
        for (Integer id : sessions.keySet()) {
            netAgentClose(id);
        }
        agentOptions = null;
    }
}
