package im.zego.connection.entity;

/**
 * sdk数据返回的cloudSetting数据
 */
public class ZegoCloudSettingInfo {

    /** 错误码 */
    public long code;

    /** 错误信息 */
    public String message;

    /** cloudSetting数据列表 */
    public ZegoCloudSettingItem[] items;
}
