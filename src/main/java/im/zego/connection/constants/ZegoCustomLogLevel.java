/*
 * Log severity levels with fixed numeric codes 0 to 3. getZegoCustomLogLevel checks each constant
 * in turn and returns the one whose code matches, so 2 yields WARN and any code outside 0 to 3
 * yields null. writeCustomLog sends value() to native code.
 */
package im.zego.connection.constants;

public enum ZegoCustomLogLevel {

    /** 调试信息 */
    DEBUG(0),

    INFO(1),

    /** 警告信息 */
    WARN(2),

    /** 错误信息 */
    ERR(3);

    private int value;

    private ZegoCustomLogLevel(int value){
        this.value = value;
    }

    public static ZegoCustomLogLevel getZegoCustomLogLevel(int intValue){
        try{
            if(DEBUG.value() == intValue){
                return DEBUG;
            }
            if(INFO.value() == intValue){
                return INFO;
            }
            if(WARN.value() == intValue){
                return WARN;
            }
            if(ERR.value() == intValue){
                return ERR;
            }
        }catch (Exception e){
            throw new RuntimeException("The enumeration cannot be found");
        }
        return null;
    }

    public int value(){
        return this.value;
    }
}
