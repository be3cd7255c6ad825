package im.zego.realtimetranslation.iflytask;

import im.zego.realtimetranslation.tsdk.ifly.IflytekSpeechService;

import java.util.TimerTask;

/**
 * Retry of a failed recognition: starts the session again in the language it had.
 */
public final class IflyLanguageRefreshTask extends TimerTask {
    private final IflytekSpeechService service;

    public IflyLanguageRefreshTask(IflytekSpeechService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.startStt(service.language);
    }
}
