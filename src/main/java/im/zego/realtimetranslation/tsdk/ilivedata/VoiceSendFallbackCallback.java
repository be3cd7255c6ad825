/*
 * Completion handler for the last chunk sent by each LiveDataSDK.feedAudio call. Success is
 * ignored, and errors are logged under a tag distinct from VoiceSendCallback's, so the two send
 * paths can be told apart in logs.
 */
package im.zego.realtimetranslation.tsdk.ilivedata;

import com.fpnn.rtvtsdk.RTVTStruct;
import com.fpnn.rtvtsdk.RTVTUserInterface;

import im.zego.realtimetranslation.util.Logger;

public final class VoiceSendFallbackCallback implements RTVTUserInterface.IRTVTEmptyCallback {

    @Override
    public void onSuccess() {
    }

    @Override
    public void onError(RTVTStruct.RTVTAnswer error) {
        Logger.error("LiveDataSDK", "[onSoundData][sendVoice2] error:" + error.getErrInfo());
    }
    
}
