/*
 * Where an NS address list came from: built in, local DNS or a server response, coded 0 to 2.
 * setZegoNsAddressInfo passes value() to native code, so SERVER_RESPOND travels as 2.
 * getZegoServerSourceType maps codes back and yields null beyond 0 to 2.
 */
package im.zego.connection.constants;

public enum  ZegoServerSourceType {

    /** sdk内置的ip */
    HARDCODE_IP(0),

    /** 本地dns解析 */
    LOCAL_DNS_RESOLVE(1),

    /** 服务器回包数据 */
    SERVER_RESPOND(2);

    private int value;

    private ZegoServerSourceType(int value){
        this.value = value;
    }

    public static ZegoServerSourceType getZegoServerSourceType(int intValue){
        try{
            if(HARDCODE_IP.value() == intValue){
                return HARDCODE_IP;
            }
            if(LOCAL_DNS_RESOLVE.value() == intValue){
                return LOCAL_DNS_RESOLVE;
            }
            if(SERVER_RESPOND.value() == intValue){
                return SERVER_RESPOND;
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
