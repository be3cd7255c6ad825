/*
 * Contract for a speech and translation backend: it is built around the owning translation object,
 * prepared with license data in init, drives recognition through startStt, feedAudio and stopStt,
 * and translates text with the result delivered to a callback.
 */
package im.zego.realtimetranslation.engine;

import im.zego.realtimetranslation.ZegoRealtimeTranslation;
import im.zego.realtimetranslation.ZegoSpeechLanguage;
import im.zego.realtimetranslation.ZegoTranslationLanguage;
import im.zego.realtimetranslation.license.LicenseInfo;
import im.zego.realtimetranslation.tsdk.IExecuteCallback;
import im.zego.realtimetranslation.tsdk.SttListener;

public abstract class TranslationEngine {

    /**
     * Not assigned here; subclasses read it to deliver transcripts and error codes, so it may
     * still be null when results arrive.
     */
    public SttListener                      listener;
    public ZegoRealtimeTranslation          translation;

    public TranslationEngine(ZegoRealtimeTranslation translation) {
        this.translation             = translation;
    }

    public abstract void init(LicenseInfo licenseInfo);

    public abstract void uninit();

    public abstract void startStt(ZegoSpeechLanguage lang);

    public abstract void stopStt();

    public abstract void translate(String text,
                                   ZegoTranslationLanguage srcLang,
                                   ZegoTranslationLanguage tarLang,
                                   IExecuteCallback<String> callback);

    public abstract void feedAudio(byte[] data, int length);

}
