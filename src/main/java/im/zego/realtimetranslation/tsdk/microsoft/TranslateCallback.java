/*
 * Receives the outcome of one Translator request. On code 0 it parses the JSON body, passes the
 * translated text to the caller's callback and clears the engine's retry counter. A parse failure
 * or code 1008 goes to MicrosoftSpeechEngine.retryTranslate with the stored languages and text.
 * Any other code is passed straight to the caller with an empty string.
 */
package im.zego.realtimetranslation.tsdk.microsoft;

import im.zego.realtimetranslation.ZegoRealtimeTranslationError;
import im.zego.realtimetranslation.ZegoTranslationLanguage;
import im.zego.realtimetranslation.log.LogMessage;
import im.zego.realtimetranslation.util.Logger;
import im.zego.realtimetranslation.tsdk.IExecuteCallback;

import java.lang.reflect.Type;
import java.util.List;

public final class TranslateCallback implements IExecuteCallback {

    public final IExecuteCallback callback;
    public final ZegoTranslationLanguage fromLanguage;
    public final ZegoTranslationLanguage toLanguage;
    public final MicrosoftSpeechEngine engine;
    public final String text;

    public TranslateCallback(
            ZegoTranslationLanguage fromLanguage,
            ZegoTranslationLanguage toLanguage,
            IExecuteCallback callback,
            MicrosoftSpeechEngine engine,
            String text
    ) {
        this.engine = engine;
        this.callback = callback;
        this.text = text;
        this.fromLanguage = fromLanguage;
        this.toLanguage = toLanguage;
    }

    @Override
    public void onResult(int errorCode, Object obj) {
        // On code 0 the payload is the raw response body as a String.
        String response = (String) obj;

        if (errorCode == 0) {
            try {
                Type type = new TranslateResultListType().getType();
                List<TranslateResultModel> models = engine.gson.fromJson(response, type);
                // An empty or null list throws here. The catch turns that into a retry, and once
                // retries are exhausted it is reported as 1016.
                List<TranslateResultModel.TranslationItem> items = models.get(0).translations;
                String resultText = "";
                // Only the last item's text survives. For items [a, b] the result is b, and an
                // empty list gives "".
                for (TranslateResultModel.TranslationItem item : items) {
                    resultText = item.text;
                }
                engine.translateRetryCount = 0;
                callback.onResult(0, resultText);
            } catch (Exception e) {
                Logger.error("MicrosoftSDK", LogMessage.newBuilder("[translate] exception:") + e.getMessage());
                MicrosoftSpeechEngine.retryTranslate(engine, text, fromLanguage, toLanguage, callback, e);
            }
        } else if (errorCode == ZegoRealtimeTranslationError.NETWORK_ERROR) {
            MicrosoftSpeechEngine.retryTranslate(engine, text, fromLanguage, toLanguage, callback, null);
        } else {
            callback.onResult(errorCode, "");
        }
    }
}
