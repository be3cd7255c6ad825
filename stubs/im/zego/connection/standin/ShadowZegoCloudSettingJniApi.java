/*
 * Stand-in for the missing native library "ZegoConnection" (see README "stubs/"): a Robolectric
 * shadow of ZegoCloudSettingJniApi. The config files are the files under options.cachePath;
 * fetchCloudSettingConfig reads them and reports every item and the ones changed since the last fetch.
 */
package im.zego.connection.standin;

import im.zego.connection.entity.ZegoCloudSettingInfo;
import im.zego.connection.entity.ZegoCloudSettingItem;
import im.zego.connection.entity.ZegoCloudSettingOptions;
import im.zego.connection.internal.ZegoConnectionJniCallback;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Implements(className = "im.zego.connection.internal.ZegoCloudSettingJniApi")
public class ShadowZegoCloudSettingJniApi {
    private static ZegoCloudSettingOptions options;
    private static HashMap<String, String> cache = new HashMap<>();

    @Implementation
    protected static void init(ZegoCloudSettingOptions settingOptions) {
        options = settingOptions;
        cache = new HashMap<>();
    }

    @Implementation
    protected static void unInit() {
        options = null;
    }

    @Implementation
    protected static void setUserID(String userID) {
        // the local files are the same for every user
    }

    @Implementation
    protected static void setToken(String token) {
        // no server to authorise
    }

    @Implementation
    protected static void setCustomParam(String key, String value) {
        // no server to pass it to
    }

    @Implementation
    protected static void fetchCloudSettingConfig() {
        ZegoCloudSettingInfo all = new ZegoCloudSettingInfo();
        ZegoCloudSettingInfo changed = new ZegoCloudSettingInfo();
        List<ZegoCloudSettingItem> allItems = new ArrayList<>();
        List<ZegoCloudSettingItem> changedItems = new ArrayList<>();
        File[] files = options == null || options.cachePath == null ? null : new File(options.cachePath).listFiles();
        HashMap<String, String> read = new HashMap<>();
        if (files == null) {
            all.code = changed.code = 1;
            all.message = changed.message = "no config under " + (options == null ? null : options.cachePath);
        } else {
            for (File file : files) {
                ZegoCloudSettingItem item = new ZegoCloudSettingItem();
                item.cloudFileName = file.getName();
                try {
                    item.json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    item.version = new JSONObject(item.json).optString("version", String.valueOf(file.lastModified()));
                    item.message = "ok";
                } catch (Exception e) {
                    item.code = 1;
                    item.message = String.valueOf(e.getMessage());
                }
                allItems.add(item);
                if (item.code == 0) {
                    read.put(item.cloudFileName, item.json);
                    if (!item.json.equals(cache.get(item.cloudFileName))) {
                        changedItems.add(item);
                    }
                }
            }
            all.message = changed.message = "ok";
        }
        all.items = allItems.toArray(new ZegoCloudSettingItem[0]);
        changed.items = changedItems.toArray(new ZegoCloudSettingItem[0]);
        cache = read;
        ZegoConnectionJniCallback.onCloudSettingResult(changed, all);
    }

    @Implementation
    protected static HashMap<String, String> getCloudSettingCacheConfig() {
        return new HashMap<>(cache);
    }
}
