package im.zego.connection.entity;

/**
 * 日志上报参数配置
 */
public class ZegoReporterOptions {

    /** 用于区分不同的开发者应用程序的唯一 ID */
    public long appID;

    /** 用于校验开发者身份的签名 */
    public String appSignature;

    /** 唯一设备标识 */
    public String deviceID;

    /** 日志缓存文件磁盘存储路径 */
    public String dbPath;

    /** 日志上报 URL */
    public String url;
}
