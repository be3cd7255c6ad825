package im.zego.connection.entity;

/**
 * 接入层参数配置
 */
public class ZegoNetAgentOptions {

    /** 用于区分不同的开发者应用程序的唯一 ID */
    public long appID;

    /** 用于校验开发者身份的签名 */
    public String appSignature;

    /** 用户ID */
    public String userID;

    /** 唯一设备标识 */
    public String deviceID;
}
