/*
 * Declares the native entry points behind ZegoCloudSettingImpl. Each one is a static native
 * method, so the class holds no state, and init must run before the other calls and unInit ends
 * that session.
 */
package im.zego.connection.internal;

import im.zego.connection.entity.ZegoCloudSettingOptions;

import java.util.HashMap;

final class ZegoCloudSettingJniApi {

    public ZegoCloudSettingJniApi() {}

    // 引擎初始化
    public static native void init(ZegoCloudSettingOptions options);

    // 释放引擎内部资源
    public static native void unInit();

    // 设置用户ID
    public static native void setUserID(String userID);

    // 设置token
    public static native void setToken(String token);

    // 设置自定义参数
    public static native void setCustomParam(String key, String value);

    // 触发拉取配置
    public static native void fetchCloudSettingConfig();

    // 返回缓存的配置数据
    public static native HashMap<String,String> getCloudSettingCacheConfig();

}
