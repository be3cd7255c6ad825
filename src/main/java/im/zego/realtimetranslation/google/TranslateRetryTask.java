/*
 * Timer task that repeats a failed translation: it holds the original text, both languages and the
 * callback, and when run calls the engine's translate again, so the engine's shared retry counter
 * decides whether yet another attempt is scheduled or an error code is reported.
 */
package im.zego.realtimetranslation.google;

import im.zego.realtimetranslation.ZegoTranslationLanguage;
import im.zego.realtimetranslation.tsdk.IExecuteCallback;

import java.util.TimerTask;

public final class TranslateRetryTask extends TimerTask {

    public final GoogleSpeechEngine         engine;
    public final String                     text;
    public final ZegoTranslationLanguage    sourceLanguage;
    public final ZegoTranslationLanguage    targetLanguage;
    public final IExecuteCallback           callback;

    public TranslateRetryTask(GoogleSpeechEngine engine, String text, ZegoTranslationLanguage sourceLanguage, ZegoTranslationLanguage targetLanguage, IExecuteCallback callback) {
        this.engine = engine;
        this.text   = text;
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
        this.callback       = callback;
    }

    @Override
    public void run() {
        this.engine.translate(this.text, this.sourceLanguage, this.targetLanguage, this.callback);
    }
    
}
