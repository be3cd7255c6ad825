/*
 * Gson model for one element of the Translator response array, which lists the translated items,
 * each with its target language and text.
 */
package im.zego.realtimetranslation.tsdk.microsoft;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class TranslateResultModel {
    @SerializedName("translations")
    public List<TranslationItem> translations;

    public static final class TranslationItem {
        @SerializedName("to")
        public String targetLanguage;
        @SerializedName("text")
        public String text;
    }
}
