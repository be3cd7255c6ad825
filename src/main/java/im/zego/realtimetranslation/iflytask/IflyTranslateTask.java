package im.zego.realtimetranslation.iflytask;

import im.zego.realtimetranslation.ZegoTranslationLanguage;
import im.zego.realtimetranslation.tsdk.IExecuteCallback;
import im.zego.realtimetranslation.tsdk.ifly.IflytekSpeechService;

import java.util.TimerTask;

/**
 * Retry of a failed translation with the same arguments.
 */
public final class IflyTranslateTask extends TimerTask {
    private final IflytekSpeechService service;
    private final String text;
    private final ZegoTranslationLanguage source;
    private final ZegoTranslationLanguage target;
    private final IExecuteCallback<String> callback;

    public IflyTranslateTask(IflytekSpeechService service, String text, ZegoTranslationLanguage source,
                             ZegoTranslationLanguage target, IExecuteCallback<String> callback) {
        this.service = service;
        this.text = text;
        this.source = source;
        this.target = target;
        this.callback = callback;
    }

    @Override
    public void run() {
        service.translate(text, source, target, callback);
    }
}
