package im.zego.realtimetranslation.util;

/**
 * The same log-line builder under the util package; all of it lives in log.LogMessage.
 */
public final class LogMessage extends im.zego.realtimetranslation.log.LogMessage {
    private LogMessage(String start) {
        super(start);
    }
}
