package im.zego.realtimetranslation.microsofttask;

import im.zego.realtimetranslation.ZegoTranslationLanguage;
import im.zego.realtimetranslation.tsdk.IExecuteCallback;
import im.zego.realtimetranslation.tsdk.microsoft.MicrosoftSpeechEngine;

import java.util.TimerTask;

/**
 * Retry of a failed translation with the same arguments.
 */
public final class MicrosoftTranslateTask extends TimerTask {
    private final ZegoTranslationLanguage fromLanguage;
    private final ZegoTranslationLanguage toLanguage;
    private final IExecuteCallback callback;
    private final MicrosoftSpeechEngine engine;
    private final String text;

    public MicrosoftTranslateTask(ZegoTranslationLanguage fromLanguage, ZegoTranslationLanguage toLanguage,
                                  IExecuteCallback callback, MicrosoftSpeechEngine engine, String text) {
        this.fromLanguage = fromLanguage;
        this.toLanguage = toLanguage;
        this.callback = callback;
        this.engine = engine;
        this.text = text;
    }

    @Override
    public void run() {
        engine.translate(text, fromLanguage, toLanguage, callback);
    }
}
