/*
 * Receives network, NS address, log upload and net agent events as overridable callbacks. Each
 * method has an empty body, so a subclass overrides only the events it needs and ignores the rest.
 * ZegoConnectionImpl keeps the handler given to its first createConnection call in a static field
 * until destroyConnection.
 */
package im.zego.connection.callback;

import im.zego.connection.constants.ZegoDnsStrategy;
import im.zego.connection.entity.ZegoAppInfo;
import im.zego.connection.entity.ZegoCustomLogUploadRsp;
import im.zego.connection.entity.ZegoNSAddressConfig;
import im.zego.connection.entity.ZegoNetAgentAddressConfig;

import java.util.ArrayList;

public abstract class IZegoConnectionEventHandler {

    public void onNetTypeChanged(int netType) {}

    public void onSaveNsAddressInfo(ZegoAppInfo appInfo, ZegoDnsStrategy lastStrategy,
                                    ArrayList<ZegoNSAddressConfig> lastAddr) {}

    public void onCustomLogUploadResult(ZegoCustomLogUploadRsp rsp) {}

    public void onSaveNetAgentAddressInfo(ZegoAppInfo appInfo, ZegoNetAgentAddressConfig config) {}

    public void onNetAgentInited(long connectionID) {}

    public void onNetAgentConnected(long connectionID, long sessionID) {}

    public void onNetAgentReceived(long connectionID, java.nio.ByteBuffer data, long sessionID) {}

    public void onNetAgentClosed(long connectionID, long sessionID) {}
}
