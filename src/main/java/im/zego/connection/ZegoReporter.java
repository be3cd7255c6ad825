/*
 * Keeps one process-wide reporter and forwards each setting and event call to ZegoReporterJniApi.
 * createReporter builds the instance and runs init with the app ID and options under a class lock.
 * destroyReporter runs unInit and clears the instance under the same lock. The instance methods
 * set the token, URL, package size, item count and intervals before startReport, report and
 * instantReport feed and flush events. The instance has no fields, so all state sits behind the
 * static calls.
 */
package im.zego.connection;

import im.zego.connection.entity.ZegoReporterOptions;
import im.zego.connection.internal.ZegoReporterJniApi;

public class ZegoReporter {
    /**
     * Holds the single instance; null means not yet created or already destroyed.
     */
    private static volatile ZegoReporter reporter = null;

    /**
     * 创建上报模块实例
     *
     * @param appId     appId
     * @param options 上报模块启动参数
     * @return ZegoReporter
     */
    public static ZegoReporter createReporter(String appId, ZegoReporterOptions options) {
        ZegoReporter instance;
        // The null check and init share one lock, so concurrent callers cannot both construct an
        // instance or run init twice.
        synchronized (ZegoReporter.class) {
            // Only the first call after creation or destruction initialises. Later calls get the
            // existing instance, and their appId and options are not used.
            if (reporter == null) {
                reporter = new ZegoReporter();
                ZegoReporterJniApi.init(appId, options);
            }
            // Read into a local inside the lock, so the returned value is the one seen there even
            // if destroyReporter clears the field right after.
            instance = reporter;
        }
        return instance;
    }

    /**
     * 销毁
     */
    public static void destroyReporter() {
        synchronized (ZegoReporter.class) {
            if (reporter != null) {
                // unInit runs before the field is cleared and under the lock, so a concurrent
                // createReporter waits and then initialises afresh.
                ZegoReporterJniApi.unInit();
                reporter = null;
            }
        }
    }

    /**
     * Private, so instances come only from createReporter.
     */
    private ZegoReporter() {

    }

    /**
     * 设置鉴权token
     *
     * @param token token
     */
    public void setToken(String token) {
        ZegoReporterJniApi.setToken(token);
    }

    /**
     * 设置上报数据的url
     *
     * @param url url
     */
    public void setUrl(String url) {
        ZegoReporterJniApi.setUrl(url);
    }

    /**
     * 设置上报数据包大小
     *
     * @param byteSize 大小，单位字节
     */
    public void setPackageSizeByte(int byteSize) {
        ZegoReporterJniApi.setPackageSizeByte(byteSize);
    }

    /**
     * 设置上报数据包事件数
     *
     * @param itemCount 事件数
     */
    public void setPackageItemCount(int itemCount) {
        ZegoReporterJniApi.setPackageItemCount(itemCount);
    }


    /**
     * 设置数据上传时间间隔
     *
     * @param reportTimeInterval 时间间隔
     */
    public void setReportInterval(int reportTimeInterval) {
        ZegoReporterJniApi.setReportInterval(reportTimeInterval);
    }

    /***
     * 设置上传错误时，间隔多长时间重新启动上传
     *
     * @param retryInterval 时间间隔
     */
    public void setRetryInterval(int retryInterval) {
        ZegoReporterJniApi.setRetryInterval(retryInterval);
    }

    /**
     * 设置等待NTP同步的超时时间
     *
     * @param timeoutSeconds 超时时间
     */
    public void setWaitNtpTimeout(int timeoutSeconds) {
        ZegoReporterJniApi.setWaitNtpTimeout(timeoutSeconds);
    }

    /**
     * 设置NTP的偏移量
     *
     * @param ntpOffset 偏移量
     */
    public void setNtpOffset(int ntpOffset) {
        ZegoReporterJniApi.setNtpOffset(ntpOffset);
    }

    /**
     * 开启上报，开始启动上报流程
     *
     * @param appId      appId
     * @param commonInfo 公共信息（例如："userId":"测试001","params":"2高清"）
     */
    public void startReport(String appId, String commonInfo) {
        // startReport receives its own appId, separate from the one given to createReporter.
        ZegoReporterJniApi.startReport(appId, commonInfo);
    }

    /**
     * 上报事件
     *
     * @param eventName   事件名称
     * @param eventInfo   事件参数 例如: params = "2高清_mainview"
     * @param timeOffset 时间偏移量
     * @param isCommon   是否公共事件信息
     */
    public void report(String eventName, String eventInfo, int timeOffset, Boolean isCommon) {
        ZegoReporterJniApi.report(eventName, eventInfo, timeOffset, isCommon);
    }

    /**
     * 立即上报（缓存队列里的数据）
     */
    public void instantReport() {
        // Sends the queued data now rather than waiting for the report interval.
        ZegoReporterJniApi.instantReport();
    }
}
