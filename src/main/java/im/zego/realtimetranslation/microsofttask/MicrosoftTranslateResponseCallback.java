package im.zego.realtimetranslation.microsofttask;

import androidx.annotation.NonNull;

import im.zego.realtimetranslation.ZegoRealtimeTranslationError;
import im.zego.realtimetranslation.tsdk.microsoft.TranslateCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Turns the Translator HTTP outcome into an error code and body: a network failure is 1008,
 * a rejected key or region 1016, an exhausted quota 1011, any other refusal 1015.
 */
public final class MicrosoftTranslateResponseCallback implements Callback {
    private final TranslateCallback callback;

    public MicrosoftTranslateResponseCallback(TranslateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        callback.onResult(ZegoRealtimeTranslationError.NETWORK_ERROR, "");
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        int status = response.code();
        String body = response.body() == null ? "" : response.body().string();
        response.close();
        if (response.isSuccessful()) {
            callback.onResult(0, body);
        } else if (status == 401 || status == 403) {
            callback.onResult(ZegoRealtimeTranslationError.TRANSLATE_SERVICE_LICENSE_FAILED, "");
        } else if (status == 429) {
            callback.onResult(ZegoRealtimeTranslationError.QUOTA_EXCEEDED, "");
        } else {
            callback.onResult(ZegoRealtimeTranslationError.WRONG_TRANSLATE_REQUEST, "");
        }
    }
}
