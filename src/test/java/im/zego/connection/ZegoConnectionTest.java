package im.zego.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import im.zego.connection.callback.IZegoConnectionEventHandler;
import im.zego.connection.constants.ZegoCustomLogLevel;
import im.zego.connection.constants.ZegoNetAgentContentType;
import im.zego.connection.constants.ZegoNetAgentHttpMethod;
import im.zego.connection.entity.ZegoCloudSettingInfo;
import im.zego.connection.entity.ZegoCloudSettingOptions;
import im.zego.connection.entity.ZegoCustomLogUploadReq;
import im.zego.connection.entity.ZegoCustomLogUploadRsp;
import im.zego.connection.entity.ZegoNetAgentHttpContext;
import im.zego.connection.entity.ZegoNetAgentHttpRequest;
import im.zego.connection.entity.ZegoNetAgentOptions;
import im.zego.connection.entity.ZegoReporterOptions;
import im.zego.realtimetranslation.Await;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZegoConnectionTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    final List<Object> events = new ArrayList<>();
    final MockWebServer server = new MockWebServer();

    final IZegoConnectionEventHandler handler = new IZegoConnectionEventHandler() {
        @Override
        public void onCustomLogUploadResult(ZegoCustomLogUploadRsp rsp) {
            events.add(rsp);
        }

        @Override
        public void onNetAgentInited(long code) {
            events.add("inited " + code);
        }

        @Override
        public void onNetAgentConnected(long id, long code) {
            events.add("connected " + code);
        }

        @Override
        public void onNetAgentReceived(long id, java.nio.ByteBuffer data, long length) {
            byte[] bytes = new byte[(int) length];
            data.get(bytes);
            events.add("received " + new String(bytes, StandardCharsets.UTF_8));
        }

        @Override
        public void onNetAgentClosed(long id, long code) {
            events.add("closed");
        }
    };

    ZegoConnection create() {
        return ZegoConnection.createConnection((Application) RuntimeEnvironment.getApplication(), handler);
    }

    @After
    public void tearDown() throws Exception {
        ZegoConnection.destroyConnection();
        server.shutdown();
    }

    @Test
    public void connectionIsOneInstanceUntilDestroyedAndLogsToItsFile() throws Exception {
        File log = dir.newFile("zc.log");
        ZegoConnection.setLogFile(log.getPath());
        ZegoConnection first = create();
        assertSame(first, create());
        ZegoConnection.destroyConnection();
        assertNotSame(first, create());
        assertTrue(Files.readString(log.toPath()).contains("initEvent"));
    }

    @Test
    public void customLogIsWrittenAndUploaded() throws Exception {
        ZegoConnection connection = create();
        assertTrue(ZegoConnection.setCustomLogFile(dir.getRoot().getPath(), "rtt", "session"));
        connection.writeCustomLog("hello", ZegoCustomLogLevel.WARN);
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse().setResponseCode(500).setBody("full"));
        ZegoCustomLogUploadReq req = new ZegoCustomLogUploadReq();
        req.appID = 7;
        req.url = server.url("/log").toString();
        connection.uploadCustomLog(req);
        Await.until(() -> events.size() == 1);
        assertEquals(0, ((ZegoCustomLogUploadRsp) events.get(0)).errorCode);
        RecordedRequest sent = server.takeRequest();
        assertEquals("/log?appid=7", sent.getPath());
        assertEquals("[WARN] hello\n", sent.getBody().readUtf8());
        connection.uploadCustomLog(req);
        Await.until(() -> events.size() == 2);
        assertEquals(500, ((ZegoCustomLogUploadRsp) events.get(1)).errorCode);
        assertEquals("full", ((ZegoCustomLogUploadRsp) events.get(1)).message);
    }

    @Test
    public void netAgentSendsHttpToTheDefaultDomain() throws Exception {
        ZegoConnection connection = create();
        ZegoNetAgentOptions options = new ZegoNetAgentOptions();
        options.appID = 7;
        connection.netAgentInit(options);
        server.enqueue(new MockResponse().setResponseCode(201).setHeader("X-Reply", "yes").setBody("done"));
        connection.setNetAgentDefaultDomain(server.url("/").toString().replaceAll("/$", ""));
        ZegoNetAgentHttpRequest req = new ZegoNetAgentHttpRequest();
        req.service = "svc";
        req.api = "call";
        req.method = ZegoNetAgentHttpMethod.POST;
        req.contentType = ZegoNetAgentContentType.JSON;
        req.headers = "X-Trace: 1";
        req.body = "{\"a\":1}";
        req.isNeedHeaderInfo = true;
        List<ZegoNetAgentHttpContext> replies = new ArrayList<>();
        connection.netAgentStartHttpRequest(req, replies::add);
        Await.until(() -> replies.size() == 1);
        RecordedRequest sent = server.takeRequest();
        assertEquals("/svc/call", sent.getPath());
        assertEquals("1", sent.getHeader("X-Trace"));
        assertEquals("application/json", sent.getHeader("Content-Type"));
        assertEquals("{\"a\":1}", sent.getBody().readUtf8());
        assertEquals(201, replies.get(0).statusCode);
        assertEquals("done", replies.get(0).body);
        assertTrue(replies.get(0).headers.contains("X-Reply: yes"));
        assertEquals("inited 0", events.get(0));
    }

    @Test
    public void netAgentHttpWithoutDomainAnswersAnError() {
        ZegoConnection connection = create();
        connection.setNetAgentDefaultDomain(null);
        List<ZegoNetAgentHttpContext> replies = new ArrayList<>();
        connection.netAgentStartHttpRequest(new ZegoNetAgentHttpRequest(), replies::add);
        Await.until(() -> replies.size() == 1);
        assertEquals(-1, replies.get(0).errorCode);
    }

    @Test
    public void netAgentTcpSessionReceivesUntilThePeerCloses() throws Exception {
        ZegoConnection connection = create();
        try (ServerSocket peer = new ServerSocket(0)) {
            connection.netAgentConnect("127.0.0.1", peer.getLocalPort());
            try (Socket s = peer.accept(); OutputStream out = s.getOutputStream()) {
                out.write("ping".getBytes(StandardCharsets.UTF_8));
                Await.until(() -> events.contains("received ping"));
            }
            Await.until(() -> events.contains("closed"));
            assertTrue(events.contains("connected 0"));
        }
    }

    @Test
    public void reporterSendsQueuedEventsAsOneBatch() throws Exception {
        server.enqueue(new MockResponse());
        ZegoReporterOptions options = new ZegoReporterOptions();
        options.appID = 7;
        ZegoReporter reporter = ZegoReporter.createReporter("7", options);
        reporter.setUrl(server.url("/report").toString());
        reporter.startReport("7", "{\"os\":\"android\"}");
        reporter.report("init", "{\"error\":0}", 0, false);
        reporter.report("startRTT", "{}", 1, true);
        reporter.instantReport();
        JSONObject batch = new JSONObject(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
        ZegoReporter.destroyReporter();
        assertEquals("{\"os\":\"android\"}", batch.getString("common"));
        assertEquals(2, batch.getJSONArray("events").length());
        assertEquals(0, batch.getJSONArray("events").getJSONObject(0).getJSONObject("info").getInt("error"));
        assertEquals(7, batch.getJSONArray("events").getJSONObject(0).getLong("app_id"));
        assertFalse(batch.getJSONArray("events").getJSONObject(1).has("app_id"));
    }

    @Test
    public void cloudSettingReadsItsConfigFilesAndReportsChanges() throws Exception {
        Files.writeString(dir.newFile("a.json").toPath(), "{\"version\":\"3\"}");
        ZegoCloudSettingOptions options = new ZegoCloudSettingOptions();
        options.cachePath = dir.getRoot().getPath();
        List<ZegoCloudSettingInfo> results = new ArrayList<>();
        ZegoCloudSetting setting = ZegoCloudSetting.createCloudSetting(options, (changed, all) -> {
            results.add(changed);
            results.add(all);
        });
        setting.fetchCloudSettingConfig();
        setting.fetchCloudSettingConfig();
        Await.until(() -> results.size() == 4);
        ZegoCloudSetting.destroyCloudSetting();
        assertEquals("3", results.get(1).items[0].version);
        assertEquals(1, results.get(0).items.length);
        assertEquals(0, results.get(2).items.length);
        assertEquals("{\"version\":\"3\"}", setting.getCloudSettingCacheConfig().get("a.json"));
    }
}
