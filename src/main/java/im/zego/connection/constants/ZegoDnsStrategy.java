/*
 * DNS lookup preference with codes 0 and 1. getZegoDnsStrategy returns the constant whose code
 * matches, so 1 gives ZEGONS_FIRST, and returns null for any other number. The handler's
 * onSaveNsAddressInfo receives one of these.
 */
package im.zego.connection.constants;

public enum  ZegoDnsStrategy {

    /** 本地dns优先 */
    LOCALDNS_FIRST(0),

    /** zego NS优先 */
    ZEGONS_FIRST(1);

    private int value;

    private ZegoDnsStrategy(int value){
        this.value = value;
    }

    public static ZegoDnsStrategy getZegoDnsStrategy(int intValue){
        try{
            if(LOCALDNS_FIRST.value() == intValue){
                return LOCALDNS_FIRST;
            }
            if(ZEGONS_FIRST.value() == intValue){
                return ZEGONS_FIRST;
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
