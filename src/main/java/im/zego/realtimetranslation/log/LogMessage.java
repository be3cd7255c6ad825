package im.zego.realtimetranslation.log;

/**
 * Builds a log line piece by piece: LogMessage.of("[tag] x:").append(x).toString().
 */
public final class LogMessage {
    private final StringBuilder text;

    private LogMessage(String start) {
        text = new StringBuilder(start);
    }

    public static LogMessage of(String start) {
        return new LogMessage(start);
    }

    public static LogMessage builder(String start) {
        return new LogMessage(start);
    }

    public static LogMessage newBuilder(String start) {
        return new LogMessage(start);
    }

    public LogMessage append(Object value) {
        text.append(value);
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
