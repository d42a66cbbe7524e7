package com.bb.ota.api.model;

/**
 * An answer of the OTA server; its result is null when there is nothing to give.
 */
public class OtaResponse<T> {
    private T result;

    public T getResult() {
        return result;
    }
}
