package im.zego.realtimetranslation.tsdk;

/**
 * Speech to text results callback
 */
public interface SttListener {

    /**
     * Receive an intermediate recognition result of the speech
     *
     * @param result Intermediate recognition result
     */
    void onRecognizingText(String result);

    /**
     * Receive the final speech recognition result
     *
     * @param result The final result of speech recognition
     */
    void onRecognizedText(String result);

    /**
     * Receive an error of speech recognition
     *
     * @param errorCode Error code
     */
    void onError(int errorCode);

}
