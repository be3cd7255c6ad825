/*
 * Body content type for net agent HTTP requests, coded 0 for NONE, 1 for JSON and 2 for
 * OCTET_STREAM. getZegoNetAgentContentType reverses the mapping and returns null for codes outside
 * 0 to 2. ZegoNetAgentHttpRequest.contentType holds one of these.
 */
package im.zego.connection.constants;

public enum ZegoNetAgentContentType {

    NONE(0),

    JSON(1),

    OCTET_STREAM(2);

    private int value;

    private ZegoNetAgentContentType(int value){
        this.value = value;
    }

    public static ZegoNetAgentContentType getZegoNetAgentContentType(int intValue){
        try{
            if(NONE.value() == intValue){
                return NONE;
            }
            if(JSON.value() == intValue){
                return JSON;
            }
            if(OCTET_STREAM.value() == intValue){
                return OCTET_STREAM;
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
