package im.zego.realtimetranslation;

/**
 * 翻译语言
 */
public enum ZegoTranslationLanguage {
    zh_Hans,
    zh_Hant,
    lzh,
    yue,
    en,
    ja,
    ko,
    de,
    fr,
    es,
    he,
    id,
    no,
    fil,
    bo,
    mn_Cyrl,
    mn_Mong,
    sr_Cyrl,
    sr_Latn,
    ug,
}
