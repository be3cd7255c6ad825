/*
 * Plain int result codes: 0 means success and 1001 to 1018 name one failure each. The inline
 * comments split them into errors raised while checking the license and errors raised during
 * requests. Callers compare these codes against values such as the one passed to an onError
 * callback.
 */
package im.zego.realtimetranslation;

import androidx.annotation.Keep;

@Keep
public class ZegoRealtimeTranslationError {
    // 解析 license 过程中出现的错误

    /**
     * 成功
     */
    public static final int SUCCESS = 0;


    /**
     * license 不合法
     */
    public static final int INVALID_LICENSE = 1001;

    /**
     * license 过期
     */
    public static final int LICENSE_EXPIRED = 1002;

    /**
     * 包名不正确
     */
    public static final int INVALID_PACKAGE_NAME = 1003;

    public static final int ALREADY_STARTED = 1004;

    public static final int CLASS_NOT_FOUND = 1005;

    /**
     * 目标语音语言不支持
     */
    public static final int SPEECH_LANGUAGE_NOT_SUPPORT = 1006;

    // 请求过程中遇到的异常 code

    /**
     * 网络不可用
     */
    public static final int NO_NETWORK = 1007;

    /**
     * 网络异常，服务异常
     */
    public static final int NETWORK_ERROR = 1008;

    /**
     * 请求超时
     */
    public static final int REQUEST_TIME_OUT = 1009;


    /**
     * 账号不存在
     */
    public static final int INVALID_ACCOUNT = 1010;

    /**
     * 配额不足
     */
    public static final int QUOTA_EXCEEDED = 1011;

    /**
     * 未知异常
     */
    public static final int UNKNOWN_ERROR = 1012;

    /**
     * 当前翻译的原语言和目标语言相同
     */
    public static final int SOURCE_LANG_EQUAL_TO_LANG = 1013;

    /**
     * 请求失败
     */
    public static final int WRONG_REQUEST = 1014;

    /**
     * 翻译请求失败
     */
    public static final int WRONG_TRANSLATE_REQUEST = 1015;

    /**
     * 翻译服务 key 和 region 校验失败
     */
    public static final int TRANSLATE_SERVICE_LICENSE_FAILED = 1016;

    /**
     * 语音服务 key 和 region 校验失败
     */
    public static final int SPEECH_TO_TEXT_SERVICE_LICENSE_FAILED = 1017;

    /**
     * 当前翻译的原语言和目标语言不支持
     */
    public static final int SOURCE_LANGUAGE_CANNOT_TRANSLATE_TO_TARGET_LANGUAGE = 1018;

}
