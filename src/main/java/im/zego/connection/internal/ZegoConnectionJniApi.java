/*
 * Declares the native entry points behind ZegoConnectionImpl as static native methods with no Java
 * state. createConnection calls initEvent and then initPlatform, and destroyConnection calls
 * uninitEvent. The remaining methods configure logging, NS addresses and the net agent, or start
 * its connections and HTTP requests.
 */
package im.zego.connection.internal;

final class ZegoConnectionJniApi {

    public ZegoConnectionJniApi() {}

    /**
     * Receives the Application passed to createConnection.
     */
    public static native void initPlatform(android.content.Context context);

    // 设置本地 log 路径
    public static native void setLogFile(String openLogFile);

    // 设置自定义日志
    public static native boolean setCustomLogFile(String cachePath, String appName, String logPrefix);

    // 写入自定义日志
    public static native void writeCustomLog(String log, int logLevel);

    // 添加自定义日志上传文件
    public static native void uploadCustomLog(im.zego.connection.entity.ZegoCustomLogUploadReq info);

    public static native void initEvent();

    public static native void uninitEvent();

    public static native void netHttpInit();

    public static native void netHttpUninit();

    /**
     * type carries a ZegoServerSourceType code from 0 to 2.
     */
    public static native void setZegoNsAddressInfo(java.util.ArrayList<im.zego.connection.entity.ZegoNSAddressConfig> nsAddress, int type);

    public static native void setNetAgentAddressInfo(im.zego.connection.entity.ZegoNetAgentAddressConfig addressInfo);

    public static native void setNetAgentBackupIps(String ips);

    public static native void setNetAgentDefaultDomain(String domain);

    public static native void setNetAgentUserID(String uid);

    public static native void netAgentInit(im.zego.connection.entity.ZegoNetAgentOptions options);

    /**
     * ZegoConnectionImpl returns this int to its caller unchanged.
     */
    public static native int netAgentConnect(String hostname, int servicetype);

    /**
     * Returns the sequence number that ZegoConnectionImpl uses as the callback key, and a 0 return
     * means no callback is stored.
     */
    public static native int netAgentStartHttpRequest(im.zego.connection.entity.ZegoNetAgentHttpRequest httpRequest);

    public static native void netAgentClose(long nSessionID);

    public static native void netAgentUninit();


}
