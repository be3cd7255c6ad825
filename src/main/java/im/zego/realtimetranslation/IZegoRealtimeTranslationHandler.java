/*
 * Callback interface for speech recognition and translation: text and translated text arrive as
 * strings through two pairs of methods, and failures arrive as an int code through onError.
 */
package im.zego.realtimetranslation;

public interface IZegoRealtimeTranslationHandler {
    /**
     * 语音识别回调。
     *
     * @param content 语音识别内容
     */
    void onRecognizingText(String content);

    /**
     * 翻译回调。
     *
     * @param content 翻译内容
     */
    void onRecognizingTranslatedText(String content);

    void onRecognizedText(String content);

    void onRecognizedTranslatedText(String content);

    /**
     * 语音识别和翻译发生错误时触发的回调。
     *
     * @param errorCode 错误码
     */
    void onError(int errorCode);
}
