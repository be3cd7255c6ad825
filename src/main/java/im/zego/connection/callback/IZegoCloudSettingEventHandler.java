package im.zego.connection.callback;

import im.zego.connection.entity.ZegoCloudSettingInfo;

/**
 * Receives the cloud setting items that changed and all items after a fetch.
 */
public interface IZegoCloudSettingEventHandler {
    void onCloudSettingResult(ZegoCloudSettingInfo changedInfo, ZegoCloudSettingInfo allInfo);
}
