package im.zego.realtimetranslation;

/**
 * 语音识别语言，名称为 语言_地区
 */
public enum ZegoSpeechLanguage {
    zh_CN,
    zh_CN_henan,
    zh_CN_shandong,
    zh_CN_sichuan,
    zh_HK,
    wuu_CN,
    yue_CN,
    en_US,
    ja_JP,
    ko_KR,
    de_DE,
    fr_FR,
    es_ES,
    he_IL,
    id_ID,
    nb_NO,
}
