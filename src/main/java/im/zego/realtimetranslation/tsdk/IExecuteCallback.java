package im.zego.realtimetranslation.tsdk;

/**
 * Result of an engine operation: error 0 means success.
 */
public interface IExecuteCallback<T> {
    void onResult(int error, T result);
}
