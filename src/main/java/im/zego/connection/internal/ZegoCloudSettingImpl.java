/*
 * Exposes the native cloud setting engine as a process-wide singleton. createCloudSetting builds
 * the instance and initializes the native side with the given options under the class lock, and
 * destroyCloudSetting uninitializes it and clears the instance so a later create initializes
 * again. Every instance method forwards unchanged to ZegoCloudSettingJniApi, so
 * fetchCloudSettingConfig and the cache read work only between create and destroy.
 */
package im.zego.connection.internal;

import im.zego.connection.ZegoCloudSetting;
import im.zego.connection.callback.IZegoCloudSettingEventHandler;
import im.zego.connection.entity.ZegoCloudSettingOptions;

import java.util.HashMap;

public class ZegoCloudSettingImpl extends ZegoCloudSetting {

    /**
     * Assigned only while null and never reset in this class, so the first non-null handler passed
     * to createCloudSetting stays in place, even across destroyCloudSetting and later creates.
     */
    public static IZegoCloudSettingEventHandler mCloudEventHandler;

    private volatile static ZegoCloudSettingImpl cloudSetting;

    public static ZegoCloudSetting createCloudSetting(ZegoCloudSettingOptions options, IZegoCloudSettingEventHandler eventHandler) {
        synchronized (ZegoCloudSettingImpl.class) {
            // Options only take effect on the call that creates the instance; later calls return
            // the existing instance and ignore their options.
            if (cloudSetting == null) {
                cloudSetting = new ZegoCloudSettingImpl();
                ZegoCloudSettingJniApi.init(options);
            }

            if (mCloudEventHandler == null) {
                mCloudEventHandler = eventHandler;
            }

            return cloudSetting;
        }
    }

    public static void destroyCloudSetting() {
        synchronized (ZegoCloudSettingImpl.class) {
            if (cloudSetting != null) {
                // The native side is uninitialized before the reference is cleared, so the next
                // createCloudSetting sees null and calls init again.
                ZegoCloudSettingJniApi.unInit();
                cloudSetting = null;
            }
        }
    }

    /**
     * Private, so instances come only from createCloudSetting.
     */
    private ZegoCloudSettingImpl() {}

    @Override
    public void setUserID(String userID) {
        ZegoCloudSettingJniApi.setUserID(userID);
    }

    @Override
    public void setToken(String token) {
        ZegoCloudSettingJniApi.setToken(token);
    }

    @Override
    public void setCustomParam(String key, String value) {
        ZegoCloudSettingJniApi.setCustomParam(key, value);
    }

    @Override
    public void fetchCloudSettingConfig() {
        ZegoCloudSettingJniApi.fetchCloudSettingConfig();
    }

    @Override
    public HashMap<String, String> getCloudSettingCacheConfig() {
        return ZegoCloudSettingJniApi.getCloudSettingCacheConfig();
    }


}
