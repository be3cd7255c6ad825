package im.zego.connection.entity;

/**
 * 拉取参数配置信息
 */
public class ZegoCloudSettingOptions {

    /** 用于区分不同的开发者应用程序的唯一 ID */
    public long appID;

    /** 用于校验开发者身份的签名 */
    public String appSignature;

    /** 项目标识 */
    public String product;

    /** 唯一设备标识 */
    public String deviceID;

    /** json缓存路径 */
    public String cachePath;
}
