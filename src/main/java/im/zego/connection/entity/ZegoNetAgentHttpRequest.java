package im.zego.connection.entity;

import im.zego.connection.constants.ZegoNetAgentContentType;
import im.zego.connection.constants.ZegoNetAgentHttpMethod;

/**
 * http参数配置
 */
public class ZegoNetAgentHttpRequest {

    /**
     * 调用方自定义服务名
     */
    public String service;

    /**
     * 调用方自定义 Api
     */
    public String api;

    /**
     * 用户的唯一标识符
     */
    public String userID;

    /**
     * 请求方式
     */
    public ZegoNetAgentHttpMethod method;

    /**
     * 自定义 header 信息
     */
    public String headers;

    /**
     * 请求包体类型
     */
    public ZegoNetAgentContentType contentType;

    /**
     * 请求包体内容
     */
    public String body;

    /**
     * 是否需要返回 header 信息
     */
    public boolean isNeedHeaderInfo;

    /**
     * 自定义重试次数
     */
    public int retryCount;

}
