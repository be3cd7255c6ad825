package im.zego.connection.entity;

/**
 * 应用信息
 */
public class ZegoAppInfo {

    /** 用于区分不同的开发者应用程序的唯一 ID */
    public long appID;

    /** 用于区分不同的通信类型 */
    public int businessType;

    /** 环境枚举 */
    public int mode;

    /** 用户ID */
    public String userID;

    /** 唯一设备标识 */
    public String deviceID;

}
