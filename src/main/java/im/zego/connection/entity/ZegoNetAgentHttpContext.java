/*
 * Plain holder for one HTTP result: sequence, codes, message, headers and body.
 */
package im.zego.connection.entity;

/**
 * http的请求参数回调参数
 */
public class ZegoNetAgentHttpContext {

    public int seq;

    public int errorCode;

    public int statusCode;

    public String errorMessage;

    public String headers;

    public String body;
}
