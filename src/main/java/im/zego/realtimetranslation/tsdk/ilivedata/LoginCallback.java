/*
 * Handles the login started by LiveDataSDK.startStt. A failure is reported to the listener as the
 * service error code plus 10000, keeping it apart from local codes such as 1012; success starts a
 * stream in the requested speech language and hands the result to LoginStreamCallback.
 */
package im.zego.realtimetranslation.tsdk.ilivedata;

import com.fpnn.rtvtsdk.RTVTStruct;
import com.fpnn.rtvtsdk.RTVTUserInterface;

import im.zego.realtimetranslation.ZegoSpeechLanguage;
import im.zego.realtimetranslation.util.Logger;

public final class LoginCallback implements RTVTUserInterface.IRTVTEmptyCallback {
    public final ZegoSpeechLanguage language;
    public final LiveDataSDK sdk;

    public LoginCallback(LiveDataSDK sdk, ZegoSpeechLanguage language) {
        this.sdk = sdk;
        this.language = language;
    }

    @Override
    public void onError(RTVTStruct.RTVTAnswer error) {
        Logger.warn("LiveDataSDK", "[login] error: " + error.getErrInfo());
        if (sdk.listener != null) {
            sdk.listener.onError(error.errorCode + 10000);
        }
    }

    @Override
    public void onSuccess() {
        Logger.info("LiveDataSDK", "[login] onSuccess");
        String langStr = language.toString();
        // The language code is the enum name up to the first underscore, e.g. "en_US" gives "en";
        // a name without an underscore makes indexOf return -1 and substring throw.
        String langCode = langStr.substring(0, langStr.indexOf("_"));
        sdk.rtvtClient.startTranslate(langCode, "", sdk.languageList, true, true, false, "hello",
                new LoginStreamCallback(this));
    }
}
