/*
 * Stand-in for the missing native library "ZegoConnection" (see README "stubs/"): a Robolectric
 * shadow of ZegoReporterJniApi. It queues the reported events and POSTs them as one JSON batch,
 * with the common info, to the set url on instantReport, when the package item count is reached
 * or every report interval.
 */
package im.zego.connection.standin;

import im.zego.connection.entity.ZegoReporterOptions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Implements(className = "im.zego.connection.internal.ZegoReporterJniApi")
public class ShadowZegoReporterJniApi {
    private static final List<JSONObject> queue = new ArrayList<>();
    private static ZegoReporterOptions options;
    private static String token;
    private static String url;
    private static String startEvent;
    private static String common = "";
    private static int itemCount;
    private static int reportInterval;
    private static int ntpOffset;
    private static ScheduledExecutorService timer;

    @Implementation
    protected static synchronized void init(String authorizationKey, ZegoReporterOptions reporterOptions) {
        options = reporterOptions;
        url = reporterOptions.url;
        queue.clear();
    }

    @Implementation
    protected static synchronized void unInit() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
        queue.clear();
        options = null;
    }

    @Implementation
    protected static void setToken(String value) {
        token = value;
    }

    @Implementation
    protected static void setUrl(String value) {
        url = value;
    }

    @Implementation
    protected static void setPackageSizeByte(int packageSizeByte) {
        // batches are counted in items here
    }

    @Implementation
    protected static void setPackageItemCount(int packageItemCount) {
        itemCount = packageItemCount;
    }

    @Implementation
    protected static void setReportInterval(int ms) {
        reportInterval = ms;
    }

    @Implementation
    protected static void setRetryInterval(int ms) {
        // a failed batch stays queued for the next send
    }

    @Implementation
    protected static void setWaitNtpTimeout(int waitTimeoutMs) {
        // the local clock is used
    }

    @Implementation
    protected static void setNtpOffset(int offsetMs) {
        ntpOffset = offsetMs;
    }

    @Implementation
    protected static synchronized void startReport(String eventID, String commonParams) {
        startEvent = eventID;
        common = commonParams == null ? "" : commonParams;
        if (reportInterval > 0 && timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor();
            timer.scheduleAtFixedRate(ShadowZegoReporterJniApi::instantReport, reportInterval, reportInterval,
                    TimeUnit.MILLISECONDS);
        }
    }

    @Implementation
    protected static void report(String eventID, String customParams, int seq, Boolean disableAutoFill) {
        boolean full;
        synchronized (ShadowZegoReporterJniApi.class) {
            if (options == null) {
                return;
            }
            JSONObject event = new JSONObject();
            try {
                event.put("event", eventID);
                event.put("seq", seq);
                event.put("time", System.currentTimeMillis() + ntpOffset);
                event.put("info", customParams == null || customParams.isEmpty() ? new JSONObject() : new JSONObject(customParams));
                if (!Boolean.TRUE.equals(disableAutoFill)) {
                    event.put("app_id", options.appID);
                    event.put("device_id", options.deviceID);
                }
            } catch (Exception e) {
                return;
            }
            queue.add(event);
            full = itemCount > 0 && queue.size() >= itemCount;
        }
        if (full) {
            instantReport();
        }
    }

    /** Sends every queued event as one batch; on failure the events stay queued. */
    @Implementation
    protected static void instantReport() {
        List<JSONObject> batch;
        String target;
        JSONObject payload = new JSONObject();
        synchronized (ShadowZegoReporterJniApi.class) {
            if (url == null || queue.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(queue);
            queue.clear();
            target = url;
            try {
                payload.put("report_id", startEvent);
                payload.put("common", common);
                payload.put("events", new JSONArray(batch));
            } catch (Exception e) {
                return;
            }
        }
        new Thread(() -> {
            try {
                StandInHttp r = StandInHttp.send("POST", target, "Content-Type: application/json"
                        + (token == null ? "" : "\nAuthorization: " + token), payload.toString().getBytes());
                if (r.status / 100 == 2) {
                    return;
                }
            } catch (Exception ignored) {
                // queued again below
            }
            synchronized (ShadowZegoReporterJniApi.class) {
                queue.addAll(0, batch);
            }
        }, "zc-report").start();
    }
}
