package im.zego.realtimetranslation.google;

import java.util.TimerTask;

/**
 * Restart of the recognition stream after an UnavailableException, in the session's language.
 */
public final class RestartTask extends TimerTask {
    private final GoogleSpeechEngine engine;

    public RestartTask(GoogleSpeechEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.startStt(engine.translation.getSourceSpeechLanguage());
    }
}
