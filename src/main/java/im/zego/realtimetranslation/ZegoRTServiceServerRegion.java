package im.zego.realtimetranslation;

/**
 * 服务器所在区域
 */
public enum ZegoRTServiceServerRegion {
    ZegoRTServiceServerRegionChineseMainland,
    ZegoRTServiceServerRegionEastAsia,
    ZegoRTServiceServerRegionHKMacaoTaiwan,
    ZegoRTServiceServerRegionSoutheastAsia,
}
