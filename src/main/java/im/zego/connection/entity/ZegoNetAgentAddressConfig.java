/*
 * Holds net agent address settings plus an array of node groups, passed whole to
 * setNetAgentAddressInfo.
 */
package im.zego.connection.entity;

/**
 * 接入层参数配置
 */
public class ZegoNetAgentAddressConfig {

    public long txID;

    public String secret;

    public String rand;

    public String httpStick;

    public String tcpStick;

    public String locationID;

    public ZegoNetAgentAddressGroup[] group;

}
