/*
 * Stand-in for the outside RTVT SDK (not served by any registry): the callback types that
 * tsdk/ilivedata implements. See README "stubs/".
 */
package com.fpnn.rtvtsdk;

public class RTVTUserInterface {
    public interface IRTVTEmptyCallback {
        void onSuccess();

        void onError(RTVTStruct.RTVTAnswer answer);
    }

    public interface IRTVTCallback<T> {
        void onSuccess(T value);

        void onError(RTVTStruct.RTVTAnswer answer);
    }
}
