/*
 * One named node group with its mtcp and quic node strings.
 */
package im.zego.connection.entity;

/**
 * 接入层节点组参数配置
 */
public class ZegoNetAgentAddressGroup {

    public String groupName;

    public String mtcpNodes;

    public String quicNodes;
}
