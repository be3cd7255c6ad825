/*
 * Stand-in for the outside RTVT SDK (not served by any registry): the pushes that tsdk/ilivedata
 * overrides. See README "stubs/".
 */
package com.fpnn.rtvtsdk;

public class RTVTPushProcessor {
    public void recognizedTempResult(long streamId, long seq, long startTime, long endTime, String str) {
    }

    public void recognizedResult(long streamId, long seq, long startTime, long endTime, String str) {
    }

    public void translatedResult(long streamId, long seq, long startTime, long endTime, String textLanguage, String translation) {
    }

    public void rtvtConnectClose() {
    }

    public boolean reloginWillStart(int connectionLostTime) {
        return true;
    }

    public void reloginCompleted(boolean autoLogin, RTVTStruct.RTVTAnswer answer, int connectionRecoveredTime) {
    }
}
