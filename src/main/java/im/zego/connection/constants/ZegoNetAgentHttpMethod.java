/*
 * HTTP method for net agent requests, with POST coded 0 and GET coded 1. getZegoNetAgentHttpMethod
 * maps 0 or 1 back to its constant and returns null for anything else.
 */
package im.zego.connection.constants;

public enum  ZegoNetAgentHttpMethod {

    POST(0),

    GET(1);

    private int value;

    private ZegoNetAgentHttpMethod(int value){
        this.value = value;
    }

    public static ZegoNetAgentHttpMethod getZegoNetAgentHttpMethod(int intValue){
        try{
            if(POST.value() == intValue){
                return POST;
            }
            if(GET.value() == intValue){
                return GET;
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
