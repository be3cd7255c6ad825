/*
 * Logs each stop of a recognition session and does nothing else. startStt attaches it to the
 * recognizer's sessionStopped event in MicrosoftSpeechEngine.
 */
package im.zego.realtimetranslation.tsdk.microsoft;

import com.microsoft.cognitiveservices.speech.SessionEventArgs;
import com.microsoft.cognitiveservices.speech.util.EventHandler;

import im.zego.realtimetranslation.util.Logger;

public final class SessionStoppedListener implements EventHandler<SessionEventArgs> {
    @Override
    public void onEvent(Object sender, SessionEventArgs e) {
        Logger.info("MicrosoftSDK", "sessionStopped onEvent:" + e);
    }
}
