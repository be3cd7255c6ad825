package im.zego.connection.entity;

/**
 * 日志上传结果回调
 */
public class ZegoCustomLogUploadRsp {

    /** 错误代码 */
    public long errorCode;

    /** 详细错误代码 */
    public long detailErrorCode;

    /** 错误描述 */
    public String message;
}
