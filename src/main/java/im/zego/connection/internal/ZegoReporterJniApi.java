/*
 * Declares the native entry points of an event reporter: init and unInit, setters for token, URL,
 * package size, item count, report and retry intervals and NTP timing, and calls to start
 * reporting, report an event and report immediately. Every method is static and native, so calling
 * one before its library is loaded throws UnsatisfiedLinkError.
 */
package im.zego.connection.internal;

import im.zego.connection.entity.ZegoReporterOptions;

public class ZegoReporterJniApi {
    public static native void init(String authorizationKey, ZegoReporterOptions options);

    public static native void unInit();

    public static native void setToken(String token);

    public static native void setUrl(String url);

    public static native void setPackageSizeByte(int packageSizeByte);

    public static native void setPackageItemCount(int packageItemCount);

    public static native void setReportInterval(int ms);

    public static native void setRetryInterval(int ms);

    public static native void setWaitNtpTimeout(int waitTimeoutMs);

    public static native void setNtpOffset(int offsetMs);

    public static native void startReport(String eventID, String commonParams);

    /**
     * disableAutoFill is a boxed Boolean, so null can be passed to native code as well as true or
     * false.
     */
    public static native void report(String eventID, String customParams, int seq, Boolean disableAutoFill);

    public static native void instantReport();

}
