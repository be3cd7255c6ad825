package im.zego.realtimetranslation;

/**
 * 多语言服务提供商
 */
public enum ZegoRTServiceProvider {
    /**
     * 使用 Google 的服务
     */
    Google,

    /**
     * 使用科大讯飞的服务
     */
    Iflytek,

    /**
     * Live Data
     */
    LiveData,

    /**
     * 使用 Microsoft 的服务
     */
    Microsoft,
}
