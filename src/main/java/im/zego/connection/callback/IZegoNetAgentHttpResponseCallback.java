package im.zego.connection.callback;

import im.zego.connection.entity.ZegoNetAgentHttpContext;

/**
 * Receives the response of one netAgentStartHttpRequest call, matched by its seq.
 */
public interface IZegoNetAgentHttpResponseCallback {
    void onHttpResponse(ZegoNetAgentHttpContext rsp);
}
