/*
 * Holds one NS server endpoint, passed in lists to setZegoNsAddressInfo.
 */
package im.zego.connection.entity;

import im.zego.connection.constants.ZegoServerProtocolType;

/**
 * ns参数配置
 */
public class ZegoNSAddressConfig {

    public ZegoServerProtocolType type;

    /** 地址类型 */
    public int addressType;

    public String address;

    public int port;
}
