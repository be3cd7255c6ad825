package im.zego.realtimetranslation.tsdk.microsoft;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Gson type of the Translator response: a list with one model per text sent.
 */
public final class TranslateResultListType extends TypeToken<List<TranslateResultModel>> {
}
