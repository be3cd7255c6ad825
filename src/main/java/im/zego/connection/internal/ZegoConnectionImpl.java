/*
 * Wraps the native connection library as a process-wide singleton whose calls forward to
 * ZegoConnectionJniApi. A static initializer loads the library once and records the result.
 * createConnection then builds the instance under the class lock, stores the application, a
 * main-thread handler and the event handler in static fields, registers a per-instance callback
 * holder and initializes the native event and platform layers. Net agent HTTP requests store their
 * response callback in that holder under the sequence number native code returns.
 * destroyConnection tears the events down and clears the static fields and the registry.
 */
package im.zego.connection.internal;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import im.zego.connection.ZegoConnection;
import im.zego.connection.callback.IZegoConnectionEventHandler;
import im.zego.connection.callback.IZegoNetAgentHttpResponseCallback;
import im.zego.connection.constants.ZegoCustomLogLevel;
import im.zego.connection.constants.ZegoServerSourceType;
import im.zego.connection.entity.ZegoCustomLogUploadReq;
import im.zego.connection.entity.ZegoNSAddressConfig;
import im.zego.connection.entity.ZegoNetAgentAddressConfig;
import im.zego.connection.entity.ZegoNetAgentHttpRequest;
import im.zego.connection.entity.ZegoNetAgentOptions;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ZegoConnectionImpl extends ZegoConnection {

    /**
     * The single instance, read and written by createConnection and destroyConnection only under
     * the class lock.
     */
    private volatile static ZegoConnectionImpl inst;

    /**
     * Set to the Application by createConnection and nulled by destroyConnection.
     */
    public static Context context;

    /**
     * Handler on the main looper, created by createConnection and nulled by destroyConnection.
     */
    public static Handler mUIHandler;

    /**
     * Records whether the static initializer loaded the library. When it is false, calling any
     * native method throws UnsatisfiedLinkError.
     */
    public static boolean hasSoLoaded = false;

    /**
     * Unlike the cloud setting handler, this one is reset to null on destroy, so the next
     * createConnection can install a new handler.
     */
    public static IZegoConnectionEventHandler mEventHandler;

    // 对应所有Java层的Connection实例
    public static ConcurrentHashMap<ZegoConnectionImpl, CBHandler> connectionCBEventhandler = new ConcurrentHashMap<>();

    static {
        // Runs once when the class initializes. A load failure is logged and not rethrown, so
        // class loading still succeeds.
        try{
            System.loadLibrary("ZegoConnection");
            hasSoLoaded = true;
            Log.d("load ZC so", "successful");
        } catch (UnsatisfiedLinkError e) {
            Log.e("ZEGO", "load ZegoConnection native library failed", e);
            hasSoLoaded = false;
        }
    }

    /**
     * Per-instance callback registry. createConnection always gives it index 1 and fills its map
     * before registering it.
     */
    public static class CBHandler {
        public int kConnectionIdx;
        public CBHandler(int kConnectionIdx) {
            this.kConnectionIdx = kConnectionIdx;
        }
        // netagent http callback map
        public java.util.concurrent.ConcurrentHashMap<Integer, IZegoNetAgentHttpResponseCallback> netAgentHttpResponseHashMap;
    }

    public static ZegoConnection createConnection(Application application, IZegoConnectionEventHandler eventHandler){
        synchronized (ZegoConnectionImpl.class) {
            // A repeat call returns the existing instance and ignores its arguments, including a
            // different eventHandler.
            if(inst != null){
                return inst;
            }
            // This check comes after the existing-instance check, so a null application is
            // rejected only when no instance exists yet.
            if (application == null) {
                throw new RuntimeException("[ZEGO] Android application context not set!");
            }
            inst = new ZegoConnectionImpl();
            mUIHandler = new Handler(Looper.getMainLooper());
            context = application;

            if(mEventHandler == null) {
                Log.d("createInstance", "set event");
                mEventHandler = eventHandler;
            }

            // 给当前connection添加回调handler
            CBHandler cbHandler = new CBHandler(1);
            // The map is created before the holder is registered, so netAgentStartHttpRequest
            // never finds a holder whose map is null.
            cbHandler.netAgentHttpResponseHashMap = new ConcurrentHashMap<>();
            connectionCBEventhandler.put(inst, cbHandler);

            ZegoConnectionJniApi.initEvent();
            ZegoConnectionJniApi.initPlatform(application);

            return inst;
        }
    }

    public static void destroyConnection(){
        synchronized (ZegoConnectionImpl.class) {
            if(inst != null){
                // Native events are torn down before the static fields are cleared. Clearing the
                // registry afterwards drops every HTTP callback still stored by
                // netAgentStartHttpRequest.
                ZegoConnectionJniApi.uninitEvent();

                mUIHandler = null;
                mEventHandler = null;
                context = null;
                inst = null;

                connectionCBEventhandler.clear();
            }
        }
    }

    /**
     * Static, so it can be called before createConnection as long as the library loaded.
     */
    public static void setLogFile(String filePath){
        ZegoConnectionJniApi.setLogFile(filePath);
    }

    public static boolean setCustomLogFile(String workPath, String appName, String logPathPrefix){
        return ZegoConnectionJniApi.setCustomLogFile(workPath, appName, logPathPrefix);
    }

    @Override
    public void writeCustomLog(String logContent, ZegoCustomLogLevel logLevel){
        // Sends the level's code, so WARN arrives as 2. A null logLevel throws
        // NullPointerException here.
        ZegoConnectionJniApi.writeCustomLog(logContent, logLevel.value());
    }

    @Override
    public void uploadCustomLog(ZegoCustomLogUploadReq uploadReq){
        ZegoConnectionJniApi.uploadCustomLog(uploadReq);
    }

    @Override
    public void netHttpInit() {
        ZegoConnectionJniApi.netHttpInit();
    }

    @Override
    public void netHttpUninit() {
        ZegoConnectionJniApi.netHttpUninit();
    }

    @Override
    public void setZegoNsAddressInfo(ArrayList<ZegoNSAddressConfig> nsAddress, ZegoServerSourceType type) {
        // The source type is passed as its code, so LOCAL_DNS_RESOLVE arrives as 1.
        ZegoConnectionJniApi.setZegoNsAddressInfo(nsAddress, type.value());
    }

    @Override
    public void setNetAgentAddressInfo(ZegoNetAgentAddressConfig addressInfo) {
        ZegoConnectionJniApi.setNetAgentAddressInfo(addressInfo);
    }

    @Override
    public void setNetAgentBackupIps(String ips) {
        ZegoConnectionJniApi.setNetAgentBackupIps(ips);
    }

    @Override
    public void setNetAgentDefaultDomain(String domain) {
        ZegoConnectionJniApi.setNetAgentDefaultDomain(domain);
    }

    @Override
    public void setNetAgentUserID(String uid) {
        ZegoConnectionJniApi.setNetAgentUserID(uid);
    }

    @Override
    public void netAgentInit(ZegoNetAgentOptions options) {
        ZegoConnectionJniApi.netAgentInit(options);
    }

    @Override
    public int netAgentConnect(String hostname, int servicetype) {
        return ZegoConnectionJniApi.netAgentConnect(hostname, servicetype);
    }

    @Override
    public void netAgentStartHttpRequest(ZegoNetAgentHttpRequest httpRequest, IZegoNetAgentHttpResponseCallback cb) {

        // After destroyConnection this instance has no entry, so the request is not sent at all
        // and cb is dropped.
        CBHandler thiz = connectionCBEventhandler.get(this);
        if (thiz != null) {

            // The native call returns a sequence number that becomes the callback key. For
            // example, a return of 5 stores cb under 5, while 0 stores nothing.
            int kHTTPRequestAppSeqPlaceHolder = ZegoConnectionJniApi.netAgentStartHttpRequest(httpRequest);
            synchronized (ZegoConnectionImpl.class) {
                if (kHTTPRequestAppSeqPlaceHolder != 0 && cb != null) {
                    // put replaces any callback already stored under the same sequence, so a
                    // reused number keeps only the latest cb.
                    thiz.netAgentHttpResponseHashMap.put(kHTTPRequestAppSeqPlaceHolder, cb);
                }
            }
        }
    }

    @Override
    public void netAgentClose(long nSessionID) {
        ZegoConnectionJniApi.netAgentClose(nSessionID);
    }

    @Override
    public void netAgentUninit() {
        ZegoConnectionJniApi.netAgentUninit();
    }

}
