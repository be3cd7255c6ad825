/*
 * Runs speech-to-text with the Microsoft Speech SDK over a push audio stream, and translates text
 * by posting to the Translator REST endpoint through OkHttp. init must run before startStt and
 * translate, because both read keys and regions from the stored LicenseInfo. startStt must run
 * before feedAudio, because it creates the stream that audio is written into. Recognition events
 * go to the inherited listener. A cancellation either restarts recognition, retries it on a timer,
 * or stops the whole translation and reports an error code. Translation responses pass through
 * TranslateCallback, which parses them. Both paths retry through static helpers whose counters
 * live on the engine.
 */
package im.zego.realtimetranslation.tsdk.microsoft;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.microsoft.cognitiveservices.speech.CancellationErrorCode;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.microsoft.cognitiveservices.speech.util.EventHandler;

import im.zego.realtimetranslation.ZegoRealtimeTranslation;
import im.zego.realtimetranslation.ZegoRealtimeTranslationError;
import im.zego.realtimetranslation.ZegoSpeechLanguage;
import im.zego.realtimetranslation.ZegoTranslationLanguage;
import im.zego.realtimetranslation.engine.TranslationEngine;
import im.zego.realtimetranslation.microsofttask.MicrosoftLanguageRefreshTask;
import im.zego.realtimetranslation.microsofttask.MicrosoftTranslateResponseCallback;
import im.zego.realtimetranslation.microsofttask.MicrosoftTranslateTask;
import im.zego.realtimetranslation.util.Logger;
import im.zego.realtimetranslation.license.LicenseInfo;
import im.zego.realtimetranslation.tsdk.IExecuteCallback;

import java.util.Arrays;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class MicrosoftSpeechEngine extends TranslationEngine {

    /**
     * Also used by TranslateCallback to parse response bodies.
     */
    public Gson gson = new Gson();

    /**
     * Set only by init. startStt and translate dereference it, so calling either before init
     * throws NullPointerException.
     */
    public LicenseInfo initConfig;
    /**
     * These four are replaced on every startStt call.
     */
    public SpeechConfig speechConfig;
    public SpeechRecognizer recognizer;
    public PushAudioInputStream pushStream;
    public AudioConfig audioConfig;

    /**
     * 10 * 1000 = 10000 ms, the delay before each scheduled retry runs.
     */
    public int retryIntervalMs = 10 * 1000; // unit ms
    /**
     * Caps both counters. The checks use count++ < 6, so counts 0 through 5 schedule a retry (six
     * retries), and the seventh consecutive failure reports an error.
     */
    public int maxRetries = 6;
    /**
     * Reset to 0 by every recognizing or recognized event, so it only counts connection failures
     * that happen with no recognized speech in between.
     */
    public int sttRetryCount = 0;
    /**
     * Reset to 0 only when TranslateCallback parses a response successfully.
     */
    public int translateRetryCount = 0;

    public MicrosoftSpeechEngine(ZegoRealtimeTranslation translation) {
        super(translation);
        Logger.info("MicrosoftSDK", "MicrosoftSDK()");
    }

    @Override
    public void init(LicenseInfo initConfig) {
        Logger.info("MicrosoftSDK", "[init]");
        this.initConfig = initConfig;
    }

    @Override
    public void uninit() {
        Logger.info("MicrosoftSDK", "[unInit]");
        this.stopStt();
    }

    @Override
    public void startStt(ZegoSpeechLanguage language) {
        Logger.info("MicrosoftSDK", "[startStt]");
        pushStream = AudioInputStream.createPushStream();
        audioConfig = AudioConfig.fromStreamInput(pushStream);
        speechConfig = SpeechConfig.fromSubscription(this.initConfig.sttKey, this.initConfig.sttRegion);

        // Any name starting with zh_CN maps to exactly zh-CN. Other names only swap underscores
        // for hyphens, so a name such as en_US becomes en-US.
        String finalLanguage = language.toString().startsWith("zh_CN") ? "zh-CN" : language.toString().replace("_", "-");
        speechConfig.setSpeechRecognitionLanguage(finalLanguage);
        recognizer = new SpeechRecognizer(speechConfig, audioConfig);

        recognizer.canceled.addEventListener(new EventHandler<SpeechRecognitionCanceledEventArgs>() {
            @Override
            public void onEvent(Object sender, SpeechRecognitionCanceledEventArgs e) {
                SpeechRecognitionResult cancellation = e.getResult();
                final CancellationErrorCode errorCode = e.getErrorCode();
                Logger.error("MicrosoftSDK", "canceled onEvent:" + cancellation + ", reason:" + e.getReason() + ", errorCode:" + e.getErrorDetails() + "," + e.getErrorCode().getValue());

                // A service timeout restarts recognition in place with the same language. It uses
                // no retry count and reports no error.
                if (errorCode == CancellationErrorCode.ServiceTimeout) {
                    stopStt();
                    startStt(language);
                    return;
                } else if (errorCode == CancellationErrorCode.ConnectionFailure) {
                    // A connection failure returns here without stopping translation.
                    // retrySttOrFail either schedules a reconnect or, once retries run out,
                    // reports 1008.
                    MicrosoftSpeechEngine.retrySttOrFail(MicrosoftSpeechEngine.this, errorCode);
                    return;
                }

                // Every other code ends the whole realtime translation before the error is mapped
                // and reported.
                translation.stopRealtimeTranslation();

                if (MicrosoftSpeechEngine.this.listener != null) {
                    // Code mapping: 1011 for bad requests, 1010 for authentication or forbidden,
                    // 1008 for service, runtime or unavailable errors, and 1012 for anything else.
                    if (errorCode == CancellationErrorCode.BadRequest) { // invalid config
                        MicrosoftSpeechEngine.this.listener.onError(ZegoRealtimeTranslationError.QUOTA_EXCEEDED);
                    } else if (errorCode == CancellationErrorCode.AuthenticationFailure || errorCode == CancellationErrorCode.Forbidden) { // invalid auth
                        MicrosoftSpeechEngine.this.listener.onError(ZegoRealtimeTranslationError.INVALID_ACCOUNT);
                    } else if (errorCode == CancellationErrorCode.ConnectionFailure ||
                            errorCode == CancellationErrorCode.ServiceError ||
                            errorCode == CancellationErrorCode.RuntimeError ||
                            errorCode == CancellationErrorCode.ServiceUnavailable) {
                        MicrosoftSpeechEngine.this.listener.onError(ZegoRealtimeTranslationError.NETWORK_ERROR);
                    } else {
                        MicrosoftSpeechEngine.this.listener.onError(ZegoRealtimeTranslationError.UNKNOWN_ERROR);
                    }
                }
            }
        });

        recognizer.sessionStopped.addEventListener(new SessionStoppedListener());
        recognizer.speechEndDetected.addEventListener(new SpeechEndListener());
        recognizer.speechStartDetected.addEventListener(new SpeechStartListener());

        // Partial hypotheses arrive while speech is still going on. Empty text is not forwarded.
        recognizer.recognizing.addEventListener(new EventHandler<SpeechRecognitionEventArgs>() {
            @Override
            public void onEvent(Object sender, SpeechRecognitionEventArgs speechRecognitionEventArgs) {
                SpeechRecognitionResult e = speechRecognitionEventArgs.getResult();
                final String text = e.getText();
                Logger.info("MicrosoftSDK", "recognizing onEvent:" + e);
                // Any recognition traffic proves the connection works, so earlier failures no
                // longer count.
                sttRetryCount = 0;
                if (!TextUtils.isEmpty(text) && MicrosoftSpeechEngine.this.listener != null) {
                    MicrosoftSpeechEngine.this.listener.onRecognizingText(text);
                }
            }
        });

        // Final results for a finished utterance. The null listener check mirrors the partial
        // handler.
        recognizer.recognized.addEventListener(new EventHandler<SpeechRecognitionEventArgs>() {
            @Override
            public void onEvent(Object sender, SpeechRecognitionEventArgs speechRecognitionEventArgs) {
                SpeechRecognitionResult e = speechRecognitionEventArgs.getResult();
                final String text = e.getText();
                sttRetryCount = 0;
                Logger.info("MicrosoftSDK", "recognizing onEvent:" + e);
                if (!TextUtils.isEmpty(text) && MicrosoftSpeechEngine.this.listener != null) {
                    MicrosoftSpeechEngine.this.listener.onRecognizedText(text);
                }
            }
        });
        // Starts continuous recognition. Uses stopContinuousRecognitionAsync() to stop recognition.
        recognizer.startContinuousRecognitionAsync();
    }

    @Override
    public void stopStt() {
        Logger.info("MicrosoftSDK", "stopStt");
        if (recognizer != null) {
            recognizer.stopContinuousRecognitionAsync();
        }
    }

    /**
     * Translates the text through the Microsoft Translator REST API; the result is delivered asynchronously.
     *
     * @param query          text
     * @param fromLanguage   source language
     * @param toLanguage     target language
     * @param executeCallback call back
     */
    @Override
    public void translate(String query, ZegoTranslationLanguage fromLanguage, ZegoTranslationLanguage toLanguage, IExecuteCallback<String> executeCallback) {
        // same language: report 1013, then hand back the text unchanged
        if (fromLanguage.equals(toLanguage)) {
            executeCallback.onResult(ZegoRealtimeTranslationError.SOURCE_LANG_EQUAL_TO_LANG, "");
            executeCallback.onResult(0, query);
            return;
        }

        // The Norwegian enum value maps to the Translator code nb. Other values turn underscores
        // into hyphens.
        String from = fromLanguage == ZegoTranslationLanguage.no ? "nb" : fromLanguage.toString().replace("_", "-");
        String to = toLanguage == ZegoTranslationLanguage.no ? "nb" : toLanguage.toString().replace("_", "-");
        // Keeps the original languages and text so that a retry can rebuild the same request.
        TranslateCallback callback = new TranslateCallback(fromLanguage, toLanguage, executeCallback, this, query);

        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json");
        // gson.toJson quotes and escapes the text. For example, he said "hi" becomes [{"Text": "he
        // said \"hi\""}], a valid one-element JSON array.
        RequestBody body = RequestBody.create(mediaType, "[{\"Text\": " + gson.toJson(query) + "}]");

        String urlFrom = "from=" + from;
        String urlTo = "to=" + to;

        Request request = new Request.Builder()
                .url("https://api.cognitive.microsofttranslator.com/translate?api-version=3.0&" + urlFrom + "&" + urlTo)
                .post(body)
                .addHeader("Ocp-Apim-Subscription-Key", this.initConfig.translateKey)
                .addHeader("Ocp-Apim-Subscription-Region", this.initConfig.translateRegion)
                .addHeader("Content-type", "application/json")
                .build();
        Call call = client.newCall(request);
        MicrosoftTranslateResponseCallback asyncCallback = new MicrosoftTranslateResponseCallback(callback);
        // The call runs asynchronously on OkHttp's threads, and its outcome reaches
        // TranslateCallback through this wrapper.
        call.enqueue(asyncCallback);
    }

    @Override
    public void feedAudio(byte[] data, int len) {
        // The first len bytes are written into the stream created by startStt.
        pushStream.write(Arrays.copyOf(data, len));
    }

    public static void retrySttOrFail(MicrosoftSpeechEngine engine, CancellationErrorCode errorCode) {
        // The post-increment checks the old value. With maxRetries 6, failures at counts 0–5 stop
        // recognition and schedule MicrosoftLanguageRefreshTask after 10000 ms on a new Timer. The
        // next failure reports 1008 for ConnectionFailure, otherwise 1012.
        if (engine.sttRetryCount++ < engine.maxRetries) {
            engine.stopStt();
            new Timer().schedule(new MicrosoftLanguageRefreshTask(engine), engine.retryIntervalMs);
        } else if (engine.listener != null) {
            if (errorCode == CancellationErrorCode.ConnectionFailure) {
                engine.listener.onError(ZegoRealtimeTranslationError.NETWORK_ERROR);
            } else {
                engine.listener.onError(ZegoRealtimeTranslationError.UNKNOWN_ERROR);
            }
        }
    }

    public static void retryTranslate(MicrosoftSpeechEngine engine, String text, ZegoTranslationLanguage fromLanguage, ZegoTranslationLanguage toLanguage, IExecuteCallback callback, Exception e) {
        // Same counting as the speech path. Each retry schedules a MicrosoftTranslateTask with the
        // original arguments, 10000 ms later.
        if (engine.translateRetryCount++ < engine.maxRetries) {
            new Timer().schedule(new MicrosoftTranslateTask(fromLanguage, toLanguage, callback, engine, text), engine.retryIntervalMs);
        } else {
            // Only an IllegalStateException maps to 1008. The response-code-1008 path passes null,
            // so when its retries run out it reports 1016.
            if (e instanceof IllegalStateException) {
                callback.onResult(ZegoRealtimeTranslationError.NETWORK_ERROR, "");
            } else {
                callback.onResult(ZegoRealtimeTranslationError.TRANSLATE_SERVICE_LICENSE_FAILED, "");
            }
        }
    }
}
