package im.zego.realtimetranslation.microsofttask;

import im.zego.realtimetranslation.tsdk.microsoft.MicrosoftSpeechEngine;

import java.util.TimerTask;

/**
 * Retry of a cancelled recognition: starts it again in the session's source language.
 */
public final class MicrosoftLanguageRefreshTask extends TimerTask {
    private final MicrosoftSpeechEngine engine;

    public MicrosoftLanguageRefreshTask(MicrosoftSpeechEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.startStt(engine.translation.getSourceSpeechLanguage());
    }
}
