/*
 * Plain holder for a custom log upload: credentials, identity, target URL, the file's full path
 * and a bandwidth cap. These are all public fields, and uploadCustomLog passes the whole object to
 * the native layer as one argument.
 */
package im.zego.connection.entity;

/**
 * 客户自定义日志信息
 */
public class ZegoCustomLogUploadReq {

    /**
     * 日志上传上传分配的 appID
     */
    public long appID;

    /**
     * 日志上传请求签名
     */
    public String appSignature;

    /**
     * 日志身份验证用户 token
     */
    public String token;

    /**
     * 日志上传产品 ID
     */
    public String product;

    /**
     * 日志上传用户标识
     */
    public String idName;

    /**
     * 日志上传设备唯一标识
     */
    public String deviceID;

    /**
     * 日志上传 URL
     */
    public String url;

    public String querykey;

    /**
     * 日志上传文件全路径
     */
    public String fileFullPath;

    /**
     * 日志上传最大带宽
     */
    public long maxSpeed;
}
