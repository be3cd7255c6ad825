/*
 * Public entry point for cloud-controlled settings. The static methods create and destroy the
 * instance by handing off to the internal implementation class. The abstract methods let callers
 * set a user ID, a token and custom key-value parameters. They can then ask for the configuration
 * to be fetched from the platform and read the cached result as a string map.
 */
package im.zego.connection;

import im.zego.connection.callback.IZegoCloudSettingEventHandler;
import im.zego.connection.entity.ZegoCloudSettingOptions;
import im.zego.connection.internal.ZegoCloudSettingImpl;

import java.util.HashMap;

/**
 * 云控模块
 */
public abstract class ZegoCloudSetting {

    /**
     * 创建云控模块实例
     *
     * @param options      option
     * @param eventHandler 回调
     * @return 云控模块实例
     */
    public static ZegoCloudSetting createCloudSetting(ZegoCloudSettingOptions options, IZegoCloudSettingEventHandler eventHandler) {
        // Creation is fully delegated, so whether repeated calls share one instance is decided by
        // the implementation class.
        return ZegoCloudSettingImpl.createCloudSetting(options, eventHandler);
    }

    /**
     * 销毁
     */
    public static void destroyCloudSetting() {
        // It takes no instance argument, so it ends whatever instance the implementation class
        // holds.
        ZegoCloudSettingImpl.destroyCloudSetting();

    }

    /**
     * 设置UserID，作为用户唯一标识
     *
     * @param userID 用户ID
     */
    public abstract void setUserID(String userID);

    /**
     * 设置鉴权token
     *
     * @param token token
     */
    public abstract void setToken(String token);

    /**
     * 设置自定义参数，<key,value>键值对
     *
     * @param key   键
     * @param value 值
     */
    public abstract void setCustomParam(String key, String value);

    /**
     * 从平台获取配置项
     */
    public abstract void fetchCloudSettingConfig();

    /**
     * 获取缓存中的配置列表
     *
     * @return HashMap 映射内容
     */
    public abstract HashMap<String, String> getCloudSettingCacheConfig();
}
