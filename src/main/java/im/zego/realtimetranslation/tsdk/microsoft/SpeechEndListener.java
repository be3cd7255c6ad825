/*
 * Logs every end-of-speech detection event from the recognizer and nothing more.
 * MicrosoftSpeechEngine.startStt registers it on speechEndDetected when it builds a recognizer.
 */
package im.zego.realtimetranslation.tsdk.microsoft;

import com.microsoft.cognitiveservices.speech.RecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.util.EventHandler;

import im.zego.realtimetranslation.util.Logger;

public final class SpeechEndListener implements EventHandler<RecognitionEventArgs> {
    @Override
    public void onEvent(Object sender, RecognitionEventArgs e) {
        Logger.info("MicrosoftSDK", "speechEndDetected onEvent:" + e);
    }
}
