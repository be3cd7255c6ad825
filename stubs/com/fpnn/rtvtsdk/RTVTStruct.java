/*
 * Stand-in for the outside RTVT SDK (not served by any registry): only the members that
 * tsdk/ilivedata calls. See README "stubs/".
 */
package com.fpnn.rtvtsdk;

public class RTVTStruct {
    public static class RTVTAnswer {
        public int errorCode;
        public String errorMessage;

        public RTVTAnswer(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public String getErrInfo() {
            return errorCode + " " + errorMessage;
        }
    }

    public static class VoiceStream {
        public long streamId;
    }
}
