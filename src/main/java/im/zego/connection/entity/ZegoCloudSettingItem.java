package im.zego.connection.entity;

/**
 * sdk数据返回的cloudSetting数据（单个模块）
 */
public class ZegoCloudSettingItem {

    /** 错误码 */
    public long code;

    /** 错误信息 */
    public String message;

    /** 配置文件名 */
    public String cloudFileName;

    /** 配置文件中的json配置信息 */
    public String json;

    /** json配置版本号 */
    public String version;

}
