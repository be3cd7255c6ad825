/*
 * Runs one process-wide real-time speech translation session: PCM audio goes to a speech-to-text
 * engine, recognized text goes to a translation engine, and both are delivered to an app-supplied
 * handler. The expected call order is init, which parses and checks the license token and sets up
 * the reporting connection, then the optional setters, then startRealtimeTranslation, repeated
 * sendSpeechPCM calls, stopRealtimeTranslation, and finally unInit. Engine output comes back
 * through the sttListener field. It forwards text to the handler, starts translation of final
 * results, and stops the session on error. While a session runs, one Timer retranslates the latest
 * interim text every second and another reports a heartbeat every twenty seconds. The separate
 * translate path builds a throwaway engine for each call.
 */
package im.zego.realtimetranslation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Keep;

import im.zego.connection.ZegoConnection;
import im.zego.connection.ZegoReporter;
import im.zego.realtimetranslation.engine.TranslationEngine;
import im.zego.realtimetranslation.google.GoogleSpeechEngine;
import im.zego.realtimetranslation.license.LicenseInfo;
import im.zego.realtimetranslation.log.LogMessage;
import im.zego.realtimetranslation.tsdk.SttListener;
import im.zego.realtimetranslation.tsdk.ifly.IflytekSpeechService;
import im.zego.realtimetranslation.tsdk.ilivedata.LiveDataSDK;
import im.zego.realtimetranslation.tsdk.microsoft.MicrosoftSpeechEngine;
import im.zego.realtimetranslation.util.AppUtils;
import im.zego.realtimetranslation.util.ConnectionManager;
import im.zego.realtimetranslation.util.Logger;
import im.zego.realtimetranslation.util.ReportEvents;

import java.security.MessageDigest;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@Keep
public class ZegoRealtimeTranslation {

    // 定时器间隔
    private static final int INTERIM_TRANSLATE_TIMER_INTERVAL = 1000;

    /**
     * Log tag used by every Logger call in this class.
     */
    private static final String TAG = "ZegoRTVT";

    // 单例
    private static ZegoRealtimeTranslation instance;

    // 当前语音识别SDK
    private TranslationEngine sttSDK = null;

    // 当前机器翻译SDK
    private TranslationEngine translateSDK = null;

    /**
     * Stored and returned by the getter only. Engines receive this instance in their constructors,
     * so they can read it through the getter.
     */
    private ZegoRTServiceServerRegion sttServiceServerRegion = ZegoRTServiceServerRegion.ZegoRTServiceServerRegionChineseMainland;

    private ZegoRTServiceServerRegion translateServiceServerRegion = ZegoRTServiceServerRegion.ZegoRTServiceServerRegionChineseMainland;

    // 当前语音识别API接口
    private ZegoRTServiceProvider sttTSDKType = ZegoRTServiceProvider.Iflytek;

    // 当前机器翻译API接口
    private ZegoRTServiceProvider translateTSDKType = ZegoRTServiceProvider.Iflytek;

    /**
     * Gates translation of final results in onRecognizedText, and whether setInterimTimer runs the
     * interim timer at all.
     */
    private boolean isEnableTranslate = true;

    /**
     * Interim translation runs only when this flag and isEnableTranslate are both true.
     */
    private boolean isEnableInterimTranslate = false;

    /**
     * Passed to startStt and mapped by getTransLanguageFromSpeechLanguage to the translation
     * source language.
     */
    private ZegoSpeechLanguage speechLanguage = ZegoSpeechLanguage.zh_CN;

    private ZegoTranslationLanguage translateLanguage = ZegoTranslationLanguage.en;

    /**
     * When it is null, the handler callbacks below are skipped. reset clears it.
     */
    private IZegoRealtimeTranslationHandler realtimeTranslationHandler = null;

    /**
     * Replaced each time setInterimTimer runs; the previous timer is cancelled first.
     */
    private Timer interimTranslateTimer;
    /**
     * Latest partial recognition result, written by onRecognizingText. onRecognizedText sets it to
     * null so the timer does not translate a partial result that has been superseded.
     */
    private String interimTranslateText;
    /**
     * Last text the interim timer looked at, used to skip resending unchanged text on later ticks.
     */
    private String lastTranslateText;

    private Timer heartBeatTimer;
    /**
     * Heartbeat period in milliseconds. Each report carries heartBeatInterval / 1000, which is 20
     * seconds.
     */
    private long heartBeatInterval = 20000L;
    /**
     * Time of the session start or of the last heartbeat. stopRealtimeTranslation uses it to
     * report the unreported remainder.
     */
    private long lastHeartBeatTime;

    /**
     * Bound to the main looper, so posted handler and callback invocations run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Sent as server_region in every report built in this class.
     */
    private int serverRegion = 0; // 默认 0

    /**
     * True from a successful start until stop. It guards sendSpeechPCM, the interim timer task and
     * the double-start check.
     */
    private boolean isStartRTVT = false;

    // tsdk实例化时传入，全局唯一
    private LicenseInfo token;

    /**
     * Private so the only instance comes from getInstance.
     */
    private ZegoRealtimeTranslation() {
        Logger.info(TAG, "[ZegoRealtimeTranslation] version:" + BuildConfig.VERSION_NAME);
    }

    /**
     * Restores the default flags, providers and target language, drops the handler and
     * uninitializes both engines. The source language and the server regions keep their values.
     */
    private void reset() {
        isEnableTranslate = true;
        isEnableInterimTranslate = false;
        sttTSDKType = ZegoRTServiceProvider.Iflytek;
        translateTSDKType = ZegoRTServiceProvider.Iflytek;

        translateLanguage = ZegoTranslationLanguage.en;

        isStartRTVT = false;
        realtimeTranslationHandler = null;

        if (sttSDK != null) {
            sttSDK.uninit();
            sttSDK = null;
        }

        if (translateSDK != null) {
            translateSDK.uninit();
            translateSDK = null;
        }
    }

    /**
     * Creates the instance on the first call and returns the same object afterwards.
     */
    public static ZegoRealtimeTranslation getInstance() {
        if (instance == null) {
            instance = new ZegoRealtimeTranslation();
        }

        return instance;
    }

    /**
     * Starts or stops the interim translation timer to match the current flags. It is called at
     * session start and whenever interim translation is toggled during a session.
     */
    private void setInterimTimer() {
        // If either flag is off, any running timer is cancelled and dropped, and no new timer is
        // scheduled.
        if (!isEnableInterimTranslate || !isEnableTranslate) {
            if (interimTranslateTimer != null) {
                interimTranslateTimer.cancel();
                interimTranslateTimer = null;
            }
            return;
        }
        // Cancels any existing timer first, so only one interim timer ever schedules work.
        if (interimTranslateTimer != null) {
            interimTranslateTimer.cancel();
        }
        interimTranslateTimer = new Timer();
        // The task first runs 1000 ms after scheduling, then every 1000 ms, on the Timer's own
        // thread.
        interimTranslateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Takes a snapshot because onRecognizingText and onRecognizedText can change the
                // field while this task runs.
                String interimText = interimTranslateText;
                // If the interim text stays "hello" for three ticks, only the first tick
                // translates it.
                if (lastTranslateText != null && (lastTranslateText.equals(interimText))) {
                    return;
                }
                // Recorded before the empty check, so a null or empty snapshot also becomes the
                // comparison value for the next tick.
                lastTranslateText = interimText;
                if (TextUtils.isEmpty(interimText)) {
                    return;
                }
                // Translates only while a session is active. The session's speech language is
                // mapped to its translation counterpart. The engine is read once, since a stop on
                // another thread clears the field.
                TranslationEngine engine = translateSDK;
                if (isStartRTVT && engine != null) {
                    long translateStartTime = System.currentTimeMillis();
                    engine.translate(interimText, getTransLanguageFromSpeechLanguage(speechLanguage), translateLanguage, ((error, result) -> {
                        long spend = System.currentTimeMillis() - translateStartTime;
                        String finalTranslatedText = "";
                        // Error 0 means success, and the result goes to
                        // onRecognizingTranslatedText. A nonzero error is routed through
                        // sttListener.onError, which stops the session, with or without a handler.
                        if (error == 0) {
                            finalTranslatedText = result;
                            if (realtimeTranslationHandler != null) {
                                realtimeTranslationHandler.onRecognizingTranslatedText(result);
                            }
                        } else if (sttListener != null) {
                            sttListener.onError(error);
                        }
                        // finalTranslatedText stays "" on error, so the reported output length is
                        // 0.
                        ReportEvents.reportTranslateEvent(translateTSDKType.toString(), speechLanguage.toString(),
                                translateLanguage.toString(), interimText.length(), finalTranslatedText.length(),
                                serverRegion, spend, error);
                    }));
                }
            }
        }, INTERIM_TRANSLATE_TIMER_INTERVAL, INTERIM_TRANSLATE_TIMER_INTERVAL);
    }

    /**
     * Attached to the speech engine in startRealtimeTranslation. All engine results and errors
     * enter the class here.
     */
    private SttListener sttListener = new SttListener() {
        @Override
        public void onRecognizingText(String result) {
            // Stores the partial text for the interim timer before forwarding it.
            interimTranslateText = result;
            if (realtimeTranslationHandler != null) {
                realtimeTranslationHandler.onRecognizingText(result);
            }
        }

        @Override
        public void onRecognizedText(String transCompletedResult) {
            // Cleared first, so the next timer tick finds null and skips translation.
            interimTranslateText = null;
            // 翻译事件上报
            if (isEnableTranslate && translateSDK != null) {
                long translateStartTime = System.currentTimeMillis();
                translateSDK.translate(transCompletedResult, getTransLanguageFromSpeechLanguage(speechLanguage), translateLanguage, ((error, result) -> {
                    // For empty final text, the callback returns without notifying the handler or
                    // sending a report.
                    if (TextUtils.isEmpty(transCompletedResult)) {
                        Logger.warn(TAG, "onRecognizedText is empty:" + transCompletedResult);
                        return;
                    }
                    long spend = System.currentTimeMillis() - translateStartTime;
                    String finalTranslatedText = "";
                    if (error == 0) {
                        finalTranslatedText = result;
                        if (realtimeTranslationHandler != null) {
                            realtimeTranslationHandler.onRecognizedTranslatedText(result);
                        }
                    } else {
                        // Calls this listener's own onError, which stops the session and
                        // notifies the handler if there is one.
                        onError(error);
                    }
                    // translate 事件上报
                    ReportEvents.reportTranslateEvent(translateTSDKType.toString(), speechLanguage.toString(),
                            translateLanguage.toString(), transCompletedResult.length(), finalTranslatedText.length(),
                            serverRegion, spend, error);
                }));
            }
            // Delivered right after the translation request is issued. Its order relative to
            // onRecognizedTranslatedText depends on when the engine calls back.
            if (realtimeTranslationHandler != null) {
                realtimeTranslationHandler.onRecognizedText(transCompletedResult);
            }
        }

        @Override
        public void onError(int error) {
            // Stops the session before notifying, so audio input and interim translation cease
            // before the handler reacts.
            Logger.info(TAG, "[onError] errorCode:" + error);
            stopRealtimeTranslation();
            // Off the main thread, delivery is posted through the main-looper Handler; on the main
            // thread the handler is called directly.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                handler.post(() -> {
                    if (realtimeTranslationHandler != null) {
                        realtimeTranslationHandler.onError(error);
                    }
                });
            } else if (realtimeTranslationHandler != null) {
                realtimeTranslationHandler.onError(error);
            }
            // Reports the error together with the current session configuration.
            ConnectionManager.report("SttError", "event", "SttError", "stt_sdk", sttTSDKType.toString()
                    , "trans_sdk", translateTSDKType.toString(), "source_lang", speechLanguage.toString()
                    , "trans_lang", translateLanguage.toString(), "enable_translate", isEnableTranslate
                    , "interim_translate", isEnableInterimTranslate, "server_region", serverRegion, "error", error);
        }
    };

    // 输入缓冲区
    private final int MAX_BUFFER_SIZE = 1280;
    /**
     * Gathers small audio chunks so the engine receives blocks of up to 1280 bytes.
     */
    private byte[] byteBuffer = new byte[MAX_BUFFER_SIZE];
    /**
     * Number of buffered bytes not yet fed to the engine.
     */
    private int readOffset = 0;

    /**
     * Creates a fresh engine for this one call, translates, delivers the result on the main
     * thread, reports, then uninitializes that engine.
     */
    private void translateInternal(String text, ZegoRTServiceProvider provider, ZegoTranslationLanguage sourceLanguage, ZegoTranslationLanguage targetLanguage, IZegoTranslateCallback callback) {
        long translateStartTime = System.currentTimeMillis();
        TranslationEngine engine = create(provider);
        engine.translate(text, sourceLanguage, targetLanguage, ((error, result) -> {
            long spend = System.currentTimeMillis() - translateStartTime;
            // A failed or null result is passed to the callback as null with the error code.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (error == 0 && result != null) {
                    callback.onResult(error, result);
                } else {
                    callback.onResult(error, null);
                }
            } else {
                handler.post(() -> {
                    if (error == 0 && result != null) {
                        callback.onResult(error, result);
                    } else {
                        callback.onResult(error, null);
                    }
                });
            }
            // translate 事件上报
            ReportEvents.reportTranslateEvent(provider.toString(), sourceLanguage.toString(),
                    targetLanguage.toString(), text.length(), error == 0 && result != null ? result.length() : 0,
                    serverRegion, spend, error);
            // The engine is owned by this call, so it is released once its single callback has
            // run.
            engine.uninit();
        }));
    }

    /**
     * Examples: "zh_CN" gives zh_Hans, other names starting with "zh" give zh_Hant, and "en_US"
     * gives the prefix "en". The prefix then matches the first ZegoTranslationLanguage constant
     * whose name starts with it, in declaration order, and en is the fallback.
     */
    private ZegoTranslationLanguage getTransLanguageFromSpeechLanguage(ZegoSpeechLanguage sl) {
        String s = sl.toString();
        if (s.startsWith("zh_CN")) {
            return ZegoTranslationLanguage.zh_Hans;
        }
        if (s.startsWith("zh")) {
            return ZegoTranslationLanguage.zh_Hant;
        }
        // Names not starting with "zh" need an underscore; otherwise first is -1 and substring
        // throws.
        int first = s.indexOf("_");
        s = s.substring(0, first);
        for (ZegoTranslationLanguage l : ZegoTranslationLanguage.values()) {
            if (l.toString().startsWith(s)) {
                return l;
            }
        }
        return ZegoTranslationLanguage.en;
    }

    /**
     * Reads the token field; both callers pass that same field. Returns 0 or the first failed
     * check's code.
     */
    private int checkLicense(LicenseInfo info) {
        if (token == null) {
            // 未调用初始化接口 或者调用初始化接口时传入的 token 无效。
            Logger.error(TAG, "[init] invalid token.");
            return 1001;
        }
        // expiredDate is compared with the current device time.
        if (token.expiredDate.before(new Date())) {
            // tsdk 序列号已过期
            Logger.error(TAG, "[init] token expired.");
            return 1002;
        }
        // An empty packageName in the token skips the package check.
        if (!TextUtils.isEmpty(token.packageName)) {
            String pName = ((Context) AppUtils.getCurrentApplication()).getPackageName();
            if (!token.packageName.equals(pName)) {
                // 传入的pkg name不一致
                Logger.error(TAG, "[init] invalid packagename.");
                return 1003;
            }
        }
        return 0;
    }

    /**
     * Google, Iflytek and LiveData map to their engines; any other provider falls back to the
     * Microsoft engine.
     */
    private TranslationEngine create(ZegoRTServiceProvider tsdkType) {
        TranslationEngine engine;
        if (tsdkType == ZegoRTServiceProvider.Google) {
            engine = new GoogleSpeechEngine(this);
        } else if (tsdkType == ZegoRTServiceProvider.Iflytek) {
            engine = new IflytekSpeechService(this);
        } else if (tsdkType == ZegoRTServiceProvider.LiveData) {
            engine = new LiveDataSDK(this);
        } else {
            engine = new MicrosoftSpeechEngine(this);
        }
        // Every engine is initialized with the shared token, which unInit sets to null.
        engine.init(token);
        return engine;
    }

    /**
     * 初始化翻译sdk
     *
     * @param tokenStr token字符串
     * @return int 初始化结果
     * @discussion 请在使用所有功能前先调用此接口进行相关初始化，否则其他接口调用无效。
     */
    public int init(String tokenStr) {
        // On a valid token, sets up ConnectionManager with the token's appId and reports an MD5
        // hash of the raw token string. It returns the license error code either way.
        Logger.info(TAG, "[init]");
        // Assigned even when the checks fail. If parsing yields null, checkLicense returns 1001.
        token = LicenseInfo.parse2(tokenStr);
        int error = checkLicense(token);
        if (error == 0) {
            // Reuses an existing ConnectionManager, so repeated init calls share one.
            if (ConnectionManager.instance == null) {
                ConnectionManager.instance = new ConnectionManager();
            }
            ConnectionManager.instance.init(token.appId);
            String hash;
            try {
                // Builds a lowercase hex digest: MD5's 16 bytes become 32 characters.
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(tokenStr.getBytes());
                byte[] bytes = md5.digest();
                if (bytes == null) {
                    hash = null;
                } else {
                    StringBuilder sb = new StringBuilder();

                    for (byte aByte : bytes) {
                        // The mask turns a signed byte into 0–255; for example, -1 becomes 255,
                        // giving "ff", and 10 gives "a", which is padded to "0a".
                        String tmp = Integer.toHexString(aByte & 255);
                        if (tmp.length() < 2) {
                            tmp = "0" + tmp;
                        }

                        sb.append(tmp);
                    }

                    hash = sb.toString();
                }
            } catch (Exception e) {
                // Any failure while hashing reports the literal "exception" as the hash.
                hash = "exception";
            }
            ConnectionManager.report("init", "event", "init", "token_hash", hash, "error", error);
        }
        return error;
    }

    /**
     * 反初始化翻译sdk
     *
     * @discussion 在不需要使用相关功能或者退出应用时，请调用此接口
     */
    public void unInit() {
        // Stops any session, resets state, then tears down the network agent, the reporter, the
        // HTTP layer and the connection in that order. Clearing the token makes later start calls
        // return 1001 until init runs again.
        Logger.info(TAG, "[unInit]");
        stopRealtimeTranslation();
        reset();
        ConnectionManager manager = ConnectionManager.instance;
        if (manager != null) {
            long agentHandle = manager.agentHandle;
            // A zero handle skips agent teardown.
            if (agentHandle != 0L) {
                manager.connection.netAgentClose(agentHandle);
                manager.connection.netAgentUninit();
            }
            ZegoReporter.destroyReporter();
            ConnectionManager.reporter = null;
            manager.connection.netHttpUninit();
            ZegoConnection.destroyConnection();
            ConnectionManager.instance = null;
        }
        token = null;
    }

    /**
     * 设置语音转文字服务，须在初始化后，startRealtimeTranslation前调用
     *
     * @param provider 语音转文字服务提供商
     * @discussion 必须设置，如不设置，默认为ZegoRTServiceProvider.Iflytek
     * 设置的语音识别服务有可能会不可用到，具体如下：
     * 权限问题：token的权限不足, 未设置语音识别接口权限
     */
    public void setSpeechToTextService(ZegoRTServiceProvider provider) {
        // Only stored; read when startRealtimeTranslation creates the engines.
        Logger.info(TAG, "[setSoundToTextSDK] sttSDK:" + provider);
        sttTSDKType = provider;
    }

    public ZegoRTServiceProvider getSpeechToTextService() {
        return sttTSDKType;
    }

    /**
     * 设置实时文本翻译服务，须在初始化后，startRealtimeTranslation前调用
     *
     * @param provider 实时文本翻译服务提供商
     * @discussion 必须设置，如不设置，默认为ZegoRTServiceProvider.Iflytek
     * 设置的实时文本翻译服务有可能会不可用到，具体如下：
     * 权限问题：token的权限不足, 未设置实时文本翻译接口权限
     */
    public void setTextTranslationService(ZegoRTServiceProvider provider) {
        Logger.info(TAG, "[setTextToTranslateSDK] tttSDK:" + provider);
        // Only stored; a different provider from speech-to-text makes start create a second
        // engine.
        translateTSDKType = provider;
    }

    public ZegoRTServiceProvider getTextTranslationService() {
        return translateTSDKType;
    }

    /**
     * 设置语音转文字服务器所在区域
     *
     * @param region 服务器所在区域
     * @discussion 默认为中国大陆
     */
    public void setSpeechToTextServiceServerRegion(ZegoRTServiceServerRegion region) {
        sttServiceServerRegion = region;
    }

    public ZegoRTServiceServerRegion getSpeechToTextServiceServerRegion() {
        return sttServiceServerRegion;
    }

    /**
     * 设置实时文本翻译服务器所在区域
     *
     * @param region 服务器所在区域
     * @discussion 默认为中国大陆
     */
    public void setTranslateServiceServerRegion(ZegoRTServiceServerRegion region) {
        translateServiceServerRegion = region;
    }

    public ZegoRTServiceServerRegion getTranslateServiceServerRegion() {
        return translateServiceServerRegion;
    }

    /**
     * 启用/关闭翻译，默认为开启
     *
     * @param enable 是否启用
     */
    public void enableTranslate(boolean enable) {
        Logger.info(TAG, "[enableTranslate] isEnable:" + enable);
        // Read when each final result arrives, so the change applies to the next final result.
        // During a session the interim timer starts or stops at once, as in
        // enableInterimTranslation.
        isEnableTranslate = enable;
        if (isStartRTVT) {
            setInterimTimer();
        }
    }

    /**
     * 设置语音识别原语言
     *
     * @param language 识别语言
     * @discussion 在开始SDK前或结束SDK后调用本方法有效，中间调用无效，需结束SDK后才能生效。
     */
    public void setSourceSpeechLanguage(ZegoSpeechLanguage language) {
        Logger.info(TAG, "[setSpeechLanguages] languages:" + language);
        // Used at the next startStt, and read at each translate call for the source mapping.
        this.speechLanguage = language;
    }

    public ZegoSpeechLanguage getSourceSpeechLanguage() {
        return speechLanguage;
    }

    /**
     * 设置翻译目标语言
     *
     * @param language 翻译目标语言
     */
    public void setTargetTranslationLanguage(ZegoTranslationLanguage language) {
        Logger.info(TAG, "[setTranslateToLanguage] languages:" + language);
        // Read at each translation call, so the change applies to the next translation.
        this.translateLanguage = language;
    }

    public ZegoTranslationLanguage getTargetTranslationLanguage() {
        return translateLanguage;
    }

    /**
     * 开始翻译实时语音或会议。
     */
    public int startRealtimeTranslation() {
        // Runs the license check, the double-start check and the network check, in that order. It
        // then creates the engines, starts recognition and starts both timers. Every attempt is
        // reported with its error code.
        Logger.info(TAG, LogMessage.builder("[startRTVT] isStartRTVT: ").append(isStartRTVT).toString());
        int error = checkLicense(token);
        if (error == 0 && isStartRTVT) {
            Logger.error(TAG, "[startRTVT] already started");
            // Reached only when the license is valid but a session is already running.
            error = ZegoRealtimeTranslationError.ALREADY_STARTED; // 已经启动，请调用 stopRealtimeTranslation 后再重试。
        }
        if (error == 0) {
            ConnectivityManager manager = (ConnectivityManager) AppUtils.getCurrentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // No active network, or one that is not connected, yields 1007.
            boolean connected = info != null && info.isConnected();
            if (!connected) {
                error = ZegoRealtimeTranslationError.NO_NETWORK;
            }
        }
        if (error == 0) {
            // Releases engines left from an earlier session; stop keeps the sttSDK reference.
            if (sttSDK != null) {
                sttSDK.uninit();
            }
            if (translateSDK != null) {
                translateSDK.uninit();
            }
            try {
                // When both roles use the same provider, for example Iflytek and Iflytek, one
                // engine instance serves both.
                if (sttTSDKType == translateTSDKType) {
                    // 同一个sdk，用同一个实例。
                    sttSDK = create(sttTSDKType);
                    translateSDK = sttSDK;
                } else {
                    // 不同sdk，分别创建实例。
                    sttSDK = create(sttTSDKType);
                    translateSDK = create(translateTSDKType);
                }
                // Set before startStt, so the first results reach the listener.
                sttSDK.listener = sttListener;
                sttSDK.startStt(speechLanguage);
                // Set only after startStt returns without throwing, so a failed start leaves the
                // session inactive.
                isStartRTVT = true;
                setInterimTimer();

                // 开启心跳定时器
                if (heartBeatTimer != null) {
                    heartBeatTimer.cancel();
                }
                // Each tick stamps lastHeartBeatTime and reports a 20-second heartbeat.
                heartBeatTimer = new Timer();
                lastHeartBeatTime = System.currentTimeMillis();

                heartBeatTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        lastHeartBeatTime = System.currentTimeMillis();
                        ReportEvents.reportHeartbeatEvent(sttTSDKType.toString(), translateTSDKType.toString(),
                                speechLanguage.toString(), translateLanguage.toString(), serverRegion, heartBeatInterval / 1000);
                    }
                }, heartBeatInterval, heartBeatInterval);
            } catch (NoClassDefFoundError e) {
                // Thrown when a provider's engine classes are absent at runtime; mapped to 1005.
                Logger.error(TAG, LogMessage.builder("[startRTVT] NoClassDefFoundError: ").append(e.getMessage()).toString());
                error = ZegoRealtimeTranslationError.CLASS_NOT_FOUND; // 没有引入TSDK库文件。
            }
        }

        // 启动事件上报
        ConnectionManager.report("startRTT", "event", "startRTT", "stt_sdk", sttTSDKType.toString()
                , "trans_sdk", translateTSDKType.toString(), "source_lang", speechLanguage.toString()
                , "trans_lang", translateLanguage.toString(), "enable_translate", isEnableTranslate
                , "interim_translate", isEnableInterimTranslate, "server_region", serverRegion, "error", error);
        return error;
    }

    /**
     * 结束翻译实时语音或会议
     */
    public void stopRealtimeTranslation() {
        // Does nothing unless a session is active.
        Logger.info(TAG, LogMessage.builder("[stopRTVT] isStartRTVT: ").append(isStartRTVT).toString());
        if (!isStartRTVT) {
            return;
        }
        // 关闭心跳定时器
        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
            heartBeatTimer = null;
            // 上报剩余时间的心跳事件
            long duration = (System.currentTimeMillis() - lastHeartBeatTime) / 1000;
            if (duration > 0) {
                ReportEvents.reportHeartbeatEvent(sttTSDKType.toString(), translateTSDKType.toString(),
                        speechLanguage.toString(), translateLanguage.toString(), serverRegion, duration);
            }
        }
        // The interim timer is cancelled; start schedules a new one.
        if (interimTranslateTimer != null) {
            interimTranslateTimer.cancel();
            interimTranslateTimer = null;
        }
        // sttSDK gets the buffered tail of the audio, then is stopped and released, but its
        // reference is kept. The buffer starts empty for the next session.
        if (sttSDK != null) {
            if (readOffset > 0) {
                sttSDK.feedAudio(byteBuffer, readOffset);
            }
            sttSDK.stopStt();
            sttSDK.uninit();
        }
        readOffset = 0;
        if (translateSDK != null) {
            translateSDK.uninit();
            translateSDK = null;
        }
        isStartRTVT = false;

        // 停止事件上报
        ConnectionManager.report("stopRTT", "event", "stopRTT");
    }

    /**
     * 输入语音数据进行实时翻译。
     *
     * @param data   语音数据，PCM格式
     * @param length 数据长度
     * @discussion 调用此方法前需调用startRealtimeTranslation, 使输入的语音数据格式与startRealtimeTranslation
     * 设置的语言对应。
     * 数据长度不做限制，SDK会将其作为缓冲区，自动处理。
     */
    public void sendSpeechPCM(byte[] data, int length) {
        // Reads the field once, so this call uses a single engine throughout.
        TranslationEngine engine = sttSDK;
        if (!isStartRTVT || engine == null) {
            return;
        }

        // A chunk over 1280 bytes flushes any buffered bytes first, to keep the audio in order,
        // then goes to the engine directly without copying.
        if (length > MAX_BUFFER_SIZE) {
            if (readOffset > 0) {
                engine.feedAudio(byteBuffer, readOffset);
                readOffset = 0;
            }
            engine.feedAudio(data, length);
        } else {
            // Example with 320-byte chunks: the buffer holds 320, 640, 960, then 1280 bytes. The
            // fifth chunk would exceed 1280, so 1280 bytes are fed and the chunk lands at offset
            // 0. A full buffer waits for the next call.
            if (readOffset + length > MAX_BUFFER_SIZE && readOffset > 0) {
                engine.feedAudio(byteBuffer, readOffset);
                readOffset = 0;
            }
            // data must hold at least length bytes.
            System.arraycopy(data, 0, byteBuffer, readOffset, length);
            readOffset += length;
        }
    }

    /**
     * 设置实时翻译回调
     *
     * @param handler 实时翻译回调
     */
    public void setRealtimeTranslationHandler(IZegoRealtimeTranslationHandler handler) {
        Logger.info(TAG, "[setRTVTListener] listener:" + handler);
        // Replaces the previous handler; null silences the callbacks.
        realtimeTranslationHandler = handler;
    }

    /**
     * 开启/关闭实时文本翻译，默认关闭
     *
     * @param enable 是否开启
     */
    public void enableInterimTranslation(boolean enable) {
        Logger.info(TAG, "[enableIntermediaTranslate] isEnable:" + enable);
        // During a session the interim timer starts or stops immediately; otherwise the flag takes
        // effect at the next start.
        isEnableInterimTranslate = enable;
        if (isStartRTVT) {
            setInterimTimer();
        }
    }

    /**
     * 翻译文本
     *
     * @param text           原文本内容
     * @param provider       翻译服务提供商
     * @param sourceLanguage 原文本语言类别
     * @param targetLanguage 目标翻译语言类别
     * @param callback       翻译回调
     */
    public void translate(String text, ZegoRTServiceProvider provider, ZegoTranslationLanguage sourceLanguage, ZegoTranslationLanguage targetLanguage, IZegoTranslateCallback callback) {
        // With no callback there is nowhere to deliver a result, so nothing is done.
        if (callback == null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) AppUtils.getCurrentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        if (!connected) {
            // Reports no connectivity synchronously with code 1007 and an empty string.
            callback.onResult(ZegoRealtimeTranslationError.NO_NETWORK, "");
            return;
        }
        // Off the main thread, the work runs on the caller's thread; on the main thread, a new
        // thread runs it so engine setup does not block the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            translateInternal(text, provider, sourceLanguage, targetLanguage, callback);
        } else {
            new Thread(() -> {
                translateInternal(text, provider, sourceLanguage, targetLanguage, callback);
            }).start();
        }
    }

    /**
     * 是否已开始实时翻译
     */
    public boolean isStartRealtimeTranslation() {
        // True between a successful start and the next stop, including a stop triggered by an
        // engine error.
        return isStartRTVT;
    }
}
