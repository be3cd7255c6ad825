/*
 * Completion handler for each full 640-byte frame that LiveDataSDK.feedAudio sends before the last
 * one when the input exceeds 640 bytes; success is ignored, and a failure is only logged, so later
 * sends still go ahead.
 */
package im.zego.realtimetranslation.tsdk.ilivedata;

import com.fpnn.rtvtsdk.RTVTStruct;
import com.fpnn.rtvtsdk.RTVTUserInterface;

import im.zego.realtimetranslation.util.Logger;

public final class VoiceSendCallback implements RTVTUserInterface.IRTVTEmptyCallback {
    @Override
    public void onSuccess() {
    }

    @Override
    public void onError(RTVTStruct.RTVTAnswer error) {
        Logger.error("LiveDataSDK", "[onSoundData][sendVoice] error:" + error.getErrInfo());
    }
}
