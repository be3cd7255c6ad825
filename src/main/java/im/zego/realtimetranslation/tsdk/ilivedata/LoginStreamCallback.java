/*
 * Receives the result of starting a stream after login. On success it writes the stream id into
 * the owning LiveDataSDK so feedAudio begins sending; on error it only logs, and streamId stays 0.
 */
package im.zego.realtimetranslation.tsdk.ilivedata;

import com.fpnn.rtvtsdk.RTVTStruct;
import com.fpnn.rtvtsdk.RTVTUserInterface;

import im.zego.realtimetranslation.util.Logger;

public final class LoginStreamCallback implements RTVTUserInterface.IRTVTCallback<RTVTStruct.VoiceStream> {

    public final LoginCallback loginCallback;
    public LoginStreamCallback(LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public void onError(RTVTStruct.RTVTAnswer error) {
        Logger.warn("LiveDataSDK", "[startStt][startTranslate] error: " + error.getErrInfo());
    }

    @Override
    public void onSuccess(RTVTStruct.VoiceStream stream) {
        // The SDK is reached through the login callback that created this object.
        loginCallback.sdk.streamId = stream.streamId;
        Logger.info("LiveDataSDK", "[startStt][startTranslate] onSuccess:" + loginCallback.sdk.streamId);
    }

}
