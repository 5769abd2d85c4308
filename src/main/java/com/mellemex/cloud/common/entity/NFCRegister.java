package com.mellemex.cloud.common.entity;

/**
 * The licence server's answer to an activation; errStatus is set when it refuses.
 */
public class NFCRegister {
    public enum ErrorStatus {
        INVALID_CODE, USED_CODE
    }

    private ErrorStatus errStatus;
    private String description;
    private String token;
    private long tst;
    private long tet;

    public ErrorStatus getErrStatus() {
        return errStatus;
    }

    public String getDescription() {
        return description;
    }

    public String getToken() {
        return token;
    }

    public long getTst() {
        return tst;
    }

    public long getTet() {
        return tet;
    }
}
