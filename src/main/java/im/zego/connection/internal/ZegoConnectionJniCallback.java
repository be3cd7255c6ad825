/*
 * Receives events from native code through static methods and hands each one to the Java listener
 * registered in ZegoConnectionImpl or ZegoCloudSettingImpl. Most methods post a Runnable to
 * ZegoConnectionImpl.mUIHandler, or to a new main-looper Handler when that field is null. They
 * read the listener field only inside the Runnable, so delivery happens later on that handler's
 * thread and reaches whichever listener is set at that moment. onNetAgentReceived is the
 * exception: it calls the listener directly on the thread that invoked it. HTTP responses are
 * routed by sequence number to per-request callbacks instead of the shared listener.
 */
package im.zego.connection.internal;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import im.zego.connection.callback.IZegoCloudSettingEventHandler;
import im.zego.connection.callback.IZegoConnectionEventHandler;
import im.zego.connection.callback.IZegoNetAgentHttpResponseCallback;
import im.zego.connection.constants.ZegoDnsStrategy;
import im.zego.connection.entity.ZegoAppInfo;
import im.zego.connection.entity.ZegoCloudSettingInfo;
import im.zego.connection.entity.ZegoCustomLogUploadRsp;
import im.zego.connection.entity.ZegoNSAddressConfig;
import im.zego.connection.entity.ZegoNetAgentAddressConfig;
import im.zego.connection.entity.ZegoNetAgentHttpContext;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;

// for jni implement
public class ZegoConnectionJniCallback {
    public static void onNetTypeChanged(int type) {
        Handler handler = ZegoConnectionImpl.mUIHandler;
        // When no UI handler is set, each call builds a throwaway Handler on the main looper, so
        // events still reach the main thread.
        handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the Runnable runs, not when the event arrives; a
                // listener cleared in between means the event is dropped with no log.
                IZegoConnectionEventHandler eventHandler = ZegoConnectionImpl.mEventHandler;
                if (eventHandler != null) {
                    eventHandler.onNetTypeChanged(type);
                }
            }
        });
    }

    public static void onCustomLogUploadResult(ZegoCustomLogUploadRsp rsp) {
        Handler handler = ZegoConnectionImpl.mUIHandler;
        handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                IZegoConnectionEventHandler eventHandler = ZegoConnectionImpl.mEventHandler;
                if (eventHandler != null) {
                    eventHandler.onCustomLogUploadResult(rsp);
                }
            }
        });
    }

    /**
     * Delivers the response to the per-request callback whose key equals rsp.seq instead of to the
     * shared event listener.
     */
    public static void onHttpResponse(ZegoNetAgentHttpContext rsp) {
        Handler handler = ZegoConnectionImpl.mUIHandler;
        handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        handler.post(new Runnable() {
            @Override
            public void run() {

                // A null response is checked only after posting, on the handler thread, and is
                // then dropped silently.
                if (rsp == null) {
                    return;
                }

                int seq = rsp.seq;

                // Walks every registered CBHandler but only looks inside those whose
                // kConnectionIdx equals 1.
                for (Map.Entry<ZegoConnectionImpl, ZegoConnectionImpl.CBHandler> entry : ZegoConnectionImpl.connectionCBEventhandler.entrySet()) {
                    if (entry.getValue().kConnectionIdx == 1) {

                        // Linear scan of the callback map; for rsp.seq 7, only the callback stored
                        // under key 7 fires, once per qualifying CBHandler that holds that key.
                        for (Map.Entry<Integer, IZegoNetAgentHttpResponseCallback> ET : entry.getValue().netAgentHttpResponseHashMap.entrySet()) {

                            if (ET.getKey() == seq) {
                                // This local named handler shadows the outer Handler variable; it
                                // is the per-request callback, and a null value is skipped.
                                IZegoNetAgentHttpResponseCallback handler = ET.getValue();
                                if (handler != null) {
                                    handler.onHttpResponse(rsp);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    public static void onSaveNsAddressInfo(ZegoAppInfo appInfo, ZegoDnsStrategy dnsStrategy, ZegoNSAddressConfig[] infos) {
        Handler handler = ZegoConnectionImpl.mUIHandler;
        handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        // infos must be non-null because its length is read here on the calling thread; its
        // elements are copied into a list before posting, and the listener receives that list.
        ArrayList<ZegoNSAddressConfig> infoArrayList = new ArrayList<ZegoNSAddressConfig>();
        for (int i = 0; i < infos.length; i++) {
            infoArrayList.add(infos[i]);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                IZegoConnectionEventHandler eventHandler = ZegoConnectionImpl.mEventHandler;
                if (eventHandler != null) {
                    eventHandler.onSaveNsAddressInfo(appInfo, dnsStrategy, infoArrayList);
                }
            }
        });
    }

    public static void onSaveNetAgentAddressInfo(ZegoAppInfo appInfo, ZegoNetAgentAddressConfig info) {
        Handler handler = ZegoConnectionImpl.mUIHandler;
        handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                IZegoConnectionEventHandler eventHandler = ZegoConnectionImpl.mEventHandler;
                if (eventHandler != null) {
                    eventHandler.onSaveNetAgentAddressInfo(appInfo, info);
                } else {
                    // Unlike the other forwarders, this one logs when no listener is set.
                    Log.d("onSaveNetAgentAddressInfo", "failed!");
                }
            }
        });
    }

    public static void onNetAgentInited(long code) {
        Handler handler = ZegoConnectionImpl.mUIHandler;
        handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                IZegoConnectionEventHandler eventHandler = ZegoConnectionImpl.mEventHandler;
                if (eventHandler != null) {
                    eventHandler.onNetAgentInited(code);
                }
            }
        });
    }

    public static void onNetAgentConnected(long conID, long code) {
        Handler handler = ZegoConnectionImpl.mUIHandler;
        handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                IZegoConnectionEventHandler eventHandler = ZegoConnectionImpl.mEventHandler;
                if (eventHandler != null) {
                    eventHandler.onNetAgentConnected(conID, code);
                }
            }
        });
    }

    /**
     * Not posted: the listener runs synchronously on the native caller's thread with the buffer
     * and length exactly as passed, and mUIHandler is never consulted.
     */
    public static void onNetAgentReceived(long conID, ByteBuffer buffer, long length) {

        IZegoConnectionEventHandler eventHandler = ZegoConnectionImpl.mEventHandler;
        if (eventHandler != null) {
            eventHandler.onNetAgentReceived(conID, buffer, length);
        }
    }

    public static void onNetAgentClosed(long conID, long code) {
        Handler handler = ZegoConnectionImpl.mUIHandler;
        handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                IZegoConnectionEventHandler eventHandler = ZegoConnectionImpl.mEventHandler;
                if (eventHandler != null) {
                    eventHandler.onNetAgentClosed(conID, code);
                }
            }
        });
    }

    public static void onCloudSettingResult(ZegoCloudSettingInfo changedInfo, ZegoCloudSettingInfo allInfo) {
        Handler handler = ZegoConnectionImpl.mUIHandler;
        handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cloud setting results go to ZegoCloudSettingImpl's listener, not to the
                // connection listener that the other methods use.
                IZegoCloudSettingEventHandler eventHandler = ZegoCloudSettingImpl.mCloudEventHandler;
                if (eventHandler != null) {
                    eventHandler.onCloudSettingResult(changedInfo, allInfo);
                }
            }
        });

    }
}
