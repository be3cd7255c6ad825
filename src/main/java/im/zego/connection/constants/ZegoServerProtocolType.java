/*
 * Transport used by an NS address entry, with TCP coded 0 and UDP coded 1.
 * getZegoServerProtocolType returns the constant for a code, so 1 gives UDP, and returns null for
 * unknown codes.
 */
package im.zego.connection.constants;

public enum ZegoServerProtocolType {

    /** TCP */
    TCP(0),

    /** UDP */
    UDP(1);

    private int value;

    private ZegoServerProtocolType(int value){
        this.value = value;
    }

    public static ZegoServerProtocolType getZegoServerProtocolType(int intValue){
        try{
            if(TCP.value() == intValue){
                return TCP;
            }
            if(UDP.value() == intValue){
                return UDP;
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
