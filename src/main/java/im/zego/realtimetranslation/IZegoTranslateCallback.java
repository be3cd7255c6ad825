package im.zego.realtimetranslation;

/**
 * 文本翻译结果回调
 */
public interface IZegoTranslateCallback {
    /**
     * @param errorCode 错误码，0 为成功
     * @param result    翻译结果，失败时为 null
     */
    void onResult(int errorCode, String result);
}
