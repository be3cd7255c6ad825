/*
 * Backend built on the Google Cloud Speech-to-Text streaming API and Cloud Translation v3. init
 * builds scoped credentials and client settings from the license, startStt creates the clients and
 * opens a recognition stream, feedAudio pushes PCM chunks and rotates the stream after 295
 * seconds, and the nested observer turns responses into listener callbacks or restarts. Stream
 * state such as isStarted, requestStream and lastStartTime is touched by both the caller and the
 * observer's callbacks, and each open or close of the stream holds the engine's monitor. translate
 * makes a blocking request and retries failures on timers.
 */
package im.zego.realtimetranslation.google;

import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.api.gax.rpc.ClientStream;
import com.google.api.gax.rpc.ResponseObserver;
import com.google.api.gax.rpc.StreamController;
import com.google.api.gax.rpc.UnavailableException;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.speech.v1.RecognitionConfig;
import com.google.cloud.speech.v1.SpeechClient;
import com.google.cloud.speech.v1.SpeechRecognitionAlternative;
import com.google.cloud.speech.v1.SpeechSettings;
import com.google.cloud.speech.v1.StreamingRecognitionConfig;
import com.google.cloud.speech.v1.StreamingRecognitionResult;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;
import com.google.cloud.translate.v3.LocationName;
import com.google.cloud.translate.v3.TranslateTextRequest;
import com.google.cloud.translate.v3.TranslateTextResponse;
import com.google.cloud.translate.v3.Translation;
import com.google.cloud.translate.v3.TranslationServiceClient;
import com.google.cloud.translate.v3.TranslationServiceSettings;
import com.google.protobuf.ByteString;
import com.google.rpc.Code;

import im.zego.realtimetranslation.ZegoRealtimeTranslation;
import im.zego.realtimetranslation.ZegoRealtimeTranslationError;
import im.zego.realtimetranslation.ZegoSpeechLanguage;
import im.zego.realtimetranslation.ZegoTranslationLanguage;
import im.zego.realtimetranslation.engine.TranslationEngine;
import im.zego.realtimetranslation.license.LicenseInfo;
import im.zego.realtimetranslation.util.Logger;
import im.zego.realtimetranslation.tsdk.IExecuteCallback;
import im.zego.realtimetranslation.log.LogMessage;

import java.io.StringBufferInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

public final class GoogleSpeechEngine extends TranslationEngine {
    
    /**
     * The single cloud-platform scope is requested once and covers both the speech and the
     * translation clients built from the same credentials.
     */
    public static final List<String> SCOPES = Collections.singletonList("https://www.googleapis.com/auth/cloud-platform");
    
    public GoogleCredentials                credentials;
    public LicenseInfo                      config;
    public SpeechSettings                   speechSettings;
    public SpeechClient                     speechClient;
    public TranslationServiceSettings       translationSettings;
    public TranslationServiceClient         translationClient;
    public ZegoSpeechLanguage               speechLanguage;
    public RecognizeObserver                observer;
    public StreamController                 streamController;
    public StreamingRecognitionConfig       streamingConfig;
    public ClientStream<StreamingRecognizeRequest> requestStream;

    /**
     * True while requestStream is open for audio; it is checked and flipped under the engine's
     * monitor wherever the stream is opened or closed, so each stream is half-closed at most once.
     */
    public boolean                          isStarted  = false;
    /**
     * Set when the service ends a stream with status code 11, so the onError raised for that
     * stream is absorbed instead of being treated as a failure.
     */
    public boolean                          isExceeded = false;
    /**
     * Consecutive stream restarts after UnavailableException; any response resets it to 0.
     */
    public int                              retryCount = 0;
    /**
     * Failed translate attempts, shared by all translate calls and reset only when a translation
     * comes back, so failures on different texts add up.
     */
    public int                              translateRetryCount = 0;
    public Timer                            restartTimer;
    /**
     * Wall-clock millis when the current stream was opened; feedAudio compares against it to
     * decide when to rotate the stream.
     */
    public long                             lastStartTime;

    public GoogleSpeechEngine(ZegoRealtimeTranslation translation) {
        super(translation);
    }

    /**
     * zh_Hans and lzh give zh, yue and zh_Hant give zh-TW, both Mongolian and both Serbian scripts
     * collapse to mn and sr, any other name starting with zh gives zh, and the rest pass their
     * toString unchanged. Because several inputs share a code, translate treats pairs such as
     * zh_Hans and lzh as the same language.
     */
    public static String toGoogleLanguageCode(ZegoTranslationLanguage lang) {
        if (lang == ZegoTranslationLanguage.zh_Hans || 
            lang == ZegoTranslationLanguage.lzh) {
            return "zh";
        } else if (lang == ZegoTranslationLanguage.yue || 
                   lang == ZegoTranslationLanguage.zh_Hant) {
            return "zh-TW";
        } else if (lang == ZegoTranslationLanguage.mn_Mong || 
                   lang == ZegoTranslationLanguage.mn_Cyrl) {
            return "mn";
        } else if (lang == ZegoTranslationLanguage.sr_Cyrl ||
                   lang == ZegoTranslationLanguage.sr_Latn) {
            return "sr";
        } else {
            String sLang = lang.toString();
            if (sLang.startsWith("zh")) {
                return "zh";
            }
            return sLang;
        }
    }

    /**
     * Opens a streaming call whose responses go to observer and sends the
     * StreamingRecognitionConfig as the first request, which the streaming API requires before any
     * audio. Being synchronized and guarded by isStarted, a call while a stream is already open
     * does nothing; speechClient, observer and streamingConfig must already be set by init and
     * startStt.
     */
    public synchronized void startClientStream() {
        Logger.info("GoogleSDK", LogMessage.of("[startClientStream] + isStart：").append(isStarted).toString());
        if (!isStarted) {
            // Recorded before opening, so the 295 second rotation in feedAudio counts from the
            // start of this stream.
            lastStartTime = System.currentTimeMillis();
            requestStream = speechClient.streamingRecognizeCallable().splitCall(observer);
            StreamingRecognizeRequest request = StreamingRecognizeRequest.newBuilder()
                .setStreamingConfig(streamingConfig)
                .build();
            requestStream.send(request);
            isStarted = true;
        }
    }

    @Override
    public void init(LicenseInfo config) {
        Logger.info("GoogleSDK", "[init]");
        this.config  = config;
        try {
            // The credential JSON is read from the license text and scoped; the same credentials
            // back both the speech settings and the translation settings.
            this.credentials    = GoogleCredentials.fromStream(new StringBufferInputStream(this.config.credential.toString())).createScoped(SCOPES);
            this.speechSettings = SpeechSettings.newBuilder()
                .setCredentialsProvider(FixedCredentialsProvider.create(this.credentials))
                .build();
            this.translationSettings = TranslationServiceSettings.newBuilder()
                .setCredentialsProvider(FixedCredentialsProvider.create(this.credentials))
                .build();
            this.observer = new RecognizeObserver(this);
        } catch (Exception e) {
            Logger.error("GoogleSDK", e.getMessage());
        }
    }

    @Override
    public void uninit() {
        Logger.info("GoogleSDK", "[unInit]");
        // Teardown is identical to stopping recognition: pending restart timer, stream and both
        // clients.
        this.stopStt();
    }

    @Override
    public void startStt(ZegoSpeechLanguage lang) {
        Logger.info("GoogleSDK", LogMessage.of("[startStt] ").append(lang.toString()).toString());
        this.speechLanguage = lang;
        // yue_CN and zh_HK become yue-Hant-HK, any name starting with zh_CN becomes zh-CN, he_IL
        // becomes iw-IL, nb_NO becomes no-NO, and other names swap underscores for hyphens, so a
        // name like en_US is sent as en-US. Audio fed later must match the declared format: 16
        // kHz, mono, 16-bit linear PCM.
        RecognitionConfig config = 
            RecognitionConfig.newBuilder()
            .setEncoding(RecognitionConfig.AudioEncoding.LINEAR16)
            .setLanguageCode(
                lang == ZegoSpeechLanguage.yue_CN || 
                lang == ZegoSpeechLanguage.zh_HK ? "yue-Hant-HK" : lang.toString().startsWith("zh_CN") ? "zh-CN" : lang == ZegoSpeechLanguage.he_IL ? "iw-IL" : lang == ZegoSpeechLanguage.nb_NO ? "no-NO" : lang.toString().replace("_", "-"))
            .setSampleRateHertz(16000)
            .setModel("default")
            .setAudioChannelCount(1)
            .setUseEnhanced(true)
            .setEnableAutomaticPunctuation(true)
            .build();
        // Interim results make the service send partial transcripts, which the observer routes to
        // onRecognizingText until a result is final.
        this.streamingConfig = 
            StreamingRecognitionConfig.newBuilder()
            .setConfig(config)
            .setInterimResults(true)
            .build();
        // Clients are created on each start because stopStt closes and shuts them down; a failure
        // here, such as settings missing after a credential that did not parse, is reported as
        // 1012 and no stream is opened.
        try {
            this.speechClient = SpeechClient.create(this.speechSettings);
            this.translationClient = TranslationServiceClient.create(this.translationSettings);
        } catch (Exception e) {
            Logger.error("GoogleSDK", LogMessage.of("[startStt] exception:").append(e.getMessage()).toString());
            if (this.listener != null) {
                this.listener.onError(ZegoRealtimeTranslationError.UNKNOWN_ERROR);
            }
            return;
        }
        startClientStream();
    }

    @Override
    public void stopStt() {
        Logger.info("GoogleSDK", "[stopStt]");
        // Cancelled first so the restart scheduled by the observer cannot run after this stop.
        if (this.restartTimer != null) {
            this.restartTimer.cancel();
            this.restartTimer = null;
        }
        // Same monitor as startClientStream; isStarted is cleared before closeSend, so a later
        // close of the same stream is skipped.
        synchronized (this) {
            Logger.info("GoogleSDK", "[closeClientStream] isStart：" + this.isStarted);
            if (this.isStarted) {
                this.isStarted = false;
                this.requestStream.closeSend();
            }
        }
        if (this.speechClient != null) {
            this.speechClient.close();
            this.speechClient.shutdown();
        }
        if (this.translationClient != null) {
            this.translationClient.close();
            this.translationClient.shutdown();
            this.translationClient = null;
        }
        // Cancelling the controller stored by the observer's onStart also ends the response side
        // of the call.
        if (this.streamController != null) {
            this.streamController.cancel();
        }
    }

    @Override
    public void translate(String srcText, ZegoTranslationLanguage srcLang, ZegoTranslationLanguage tarLang,
            IExecuteCallback<String> callback) {
        // Languages that map to the same code skip the service: zh_Hans to lzh both give zh, so
        // srcText comes back unchanged with code 0.
        if (toGoogleLanguageCode(srcLang).equals(toGoogleLanguageCode(tarLang))) {
            callback.onResult(0, srcText);
            return;
        }
        try {
            // Created on demand so translation also works when startStt has not run, or after
            // stopStt closed the previous client.
            if (this.translationClient == null) {
                this.translationClient = TranslationServiceClient.create(this.translationSettings);
            }
            
            // The request is addressed to the project_id taken from the credential JSON, at the
            // global location.
            LocationName parent = LocationName.of(config.credential.optString("project_id"), "global");
            TranslateTextRequest request = TranslateTextRequest.newBuilder()
                .setParent(parent.toString())
                .setMimeType("text/plain")
                .setSourceLanguageCode(toGoogleLanguageCode(srcLang))
                    .setTargetLanguageCode(toGoogleLanguageCode(tarLang))
                .addContents(srcText)
                .build();
            TranslateTextResponse response = this.translationClient.translateText(request);
            // A returned translation resets the shared retry counter; only the first is passed to
            // the callback, matching the single content sent.
            for (Translation translation : response.getTranslationsList()) {
                this.translateRetryCount = 0;
                if (callback != null) {
                    callback.onResult(0, translation.getTranslatedText());
                    break;
                }
            }
        } catch (Exception e) {
            Logger.error("GoogleSDK", LogMessage.of("[translate] translateRetryCount:").append(this.translateRetryCount).append(", exception:").append(e.getMessage()).toString());
            // Post-increment means counter values 0 through 5 retry: the first six failures each
            // schedule a fresh attempt after 10 seconds on a new Timer, and the seventh reports
            // 1008 for UnavailableException or 1016 otherwise, with empty text.
            if (this.translateRetryCount++ < 6) {
                Timer timer = new Timer();
                timer.schedule(new TranslateRetryTask(this, srcText, srcLang, tarLang, callback), 10000);
            } else {
                if (e instanceof UnavailableException) {
                    callback.onResult(ZegoRealtimeTranslationError.NETWORK_ERROR, "");
                } else {
                    callback.onResult(ZegoRealtimeTranslationError.TRANSLATE_SERVICE_LICENSE_FAILED, "");
                }
            }
        }
    }

    @Override
    public void feedAudio(byte[] data, int length) {
        // Audio is ignored while no stream is open, such as before startStt or while a restart is
        // pending.
        if (this.isStarted) {
            long current = System.currentTimeMillis();
            // Once the stream has been open more than 295000 ms, this call half-closes it and
            // opens a new one rather than sending; a chunk arriving 296 s after the start triggers
            // the rotation.
            if (current - this.lastStartTime > 295 * 1000) {
                synchronized (this) {
                    Logger.info("GoogleSDK", "[closeClientStream] isStart：" + this.isStarted);
                    if (this.isStarted) {
                        this.isStarted = false;
                        this.requestStream.closeSend();
                    }
                }
                startClientStream();
            } else {
                // Each chunk goes out as its own request carrying only its first length bytes of
                // audio, after the config request that startClientStream sent first. It is sent
                // under the monitor, so the observer cannot swap the stream meanwhile.
                StreamingRecognizeRequest request   = StreamingRecognizeRequest.newBuilder()
                    .setAudioContent(ByteString.copyFrom(data, 0, length))
                    .build();
                synchronized (this) {
                    if (this.isStarted) {
                        this.requestStream.send(request);
                    }
                }
            }
        }
    }

    /**
     * One instance is created in init and reused for every stream opened, so all of its state
     * lives on the engine.
     */
    private static class RecognizeObserver implements ResponseObserver<StreamingRecognizeResponse> {
        
        private GoogleSpeechEngine engine;

        public RecognizeObserver(GoogleSpeechEngine engine) {
            this.engine = engine;
        }

        @Override
        public void onStart(StreamController controller) {
            Logger.info("GoogleSDK", "[onStart]:");
            // Kept so stopStt can cancel the call.
            this.engine.streamController = controller;
        }
        
        @Override
        public void onResponse(StreamingRecognizeResponse response) {
            // Any response shows the stream is working, so the restart counter starts over.
            this.engine.retryCount = 0;
            com.google.rpc.Status status = response.getError();
            if (status.getCode() != Code.OK_VALUE) {
                Logger.error("GoogleSDK", LogMessage.of("[onResponse] status:").append(status.getCode()).toString());
            }
            // Codes are google.rpc.Code values: 0 carries transcripts, 3 is reported to the
            // listener as 1006, 11 restarts the stream, and every other code is reported as 1012.
            switch (status.getCode()) {
                case Code.OK_VALUE:
                {
                    // Only the first result and its top alternative are used; final results go to
                    // onRecognizedText and interim ones to onRecognizingText. A response without
                    // them, such as the last one of a stream, carries no text.
                    if (response.getResultsCount() == 0 || response.getResults(0).getAlternativesCount() == 0) {
                        break;
                    }
                    StreamingRecognitionResult result = response.getResults(0);
                    SpeechRecognitionAlternative alternative = result.getAlternatives(0);
                    String text = alternative.getTranscript();
                    if (this.engine.listener != null) {
                        if (result.getIsFinal()) {
                            this.engine.listener.onRecognizedText(text);
                        } else {
                            this.engine.listener.onRecognizingText(text);
                        }
                    }
                    break;
                }
                case Code.INVALID_ARGUMENT_VALUE:
                {
                    if (this.engine.listener != null) {
                        this.engine.listener.onError(ZegoRealtimeTranslationError.SPEECH_LANGUAGE_NOT_SUPPORT);
                    }
                    break;
                }
                case Code.OUT_OF_RANGE_VALUE:
                {
                    // The flag makes the onError that follows for the closed stream be consumed
                    // once instead of starting a retry or reporting an error.
                    this.engine.isExceeded = true;
                    this.engine.lastStartTime = System.currentTimeMillis();
                    synchronized (this.engine) {
                        Logger.info("GoogleSDK", "[closeClientStream] isStart：" + this.engine.isStarted);
                        if (this.engine.isStarted) {
                            this.engine.isStarted = false;
                            this.engine.requestStream.closeSend();
                        }
                    }
                    this.engine.startClientStream();
                    break;
                }
                default:
                    if (this.engine.listener != null) {
                        this.engine.listener.onError(ZegoRealtimeTranslationError.UNKNOWN_ERROR);
                    }
            }
        }

        @Override
        public void onComplete() {
            Logger.info("GoogleSDK", LogMessage.of("[onComplete] isStarting:").append(this.engine.translation.isStartRealtimeTranslation()).toString());
        }

        @Override
        public void onError(Throwable t) {
            Logger.error("GoogleSDK", LogMessage.of("[onError] isExceed305s:").append(this.engine.isExceeded).append(", ").append(t.getMessage()).append(", ").append(t.getCause()).toString());
            // Errors arriving after a stop are ignored, because stopStt clears isStarted before
            // closing the stream.
            if (!this.engine.isStarted) {
                return;
            }
            if (!this.engine.isExceeded) {
                if (t instanceof UnavailableException) {
                    Logger.warn("GoogleSDK", LogMessage.of("[retryStart] retryCount:").append(this.engine.retryCount).toString());
                    // As in translate, the first six consecutive UnavailableException errors each
                    // stop everything and schedule a restart after 10 seconds, and the seventh
                    // reports 1008. stopStt runs before the new Timer is assigned because it
                    // cancels and clears restartTimer.
                    if (this.engine.retryCount++ < 6) {
                        this.engine.stopStt();
                        this.engine.restartTimer = new Timer();
                        this.engine.restartTimer.schedule(new RestartTask(this.engine), 10000);
                    } else {
                        if (this.engine.listener != null) {
                            this.engine.listener.onError(ZegoRealtimeTranslationError.NETWORK_ERROR);
                        }
                    }
                } else {
                    // Any other error is reported as 1012 without retrying.
                    if (this.engine.listener != null) {
                        this.engine.listener.onError(ZegoRealtimeTranslationError.UNKNOWN_ERROR);
                    }
                }
            } else {
                // The expected error after a code 11 restart is absorbed here and the flag cleared
                // for the next stream.
                this.engine.isExceeded = false;
            }
        }

    }
}
