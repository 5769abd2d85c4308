/*
 * Plain holder that Gson fills from the search answer. NFCHttpUtil reports errStatus whenever it
 * is non-null, and otherwise passes the remaining fields to onSearchSuccess.
 */
package com.mellemex.cloud.common.entity;

/**
 * The licence server's answer to a search; errStatus is set when it refuses.
 */
public class NFCSearch {
    public enum UserType {
        FORMAL_USER, TRAIL_USER
    }

    /**
     * Gson maps these constants by name, so the server's strings must match them exactly.
     */
    public enum ErrorStatus {
        UNREGISTERED, EXPIRED
    }

    private ErrorStatus errStatus;
    private String description;
    private UserType userType;
    private String activeCode;
    private String status;
    private long tst;
    private long tet;

    public ErrorStatus getErrStatus() {
        return errStatus;
    }

    public String getDescription() {
        return description;
    }

    public UserType getUserType() {
        return userType;
    }

    public String getActiveCode() {
        return activeCode;
    }

    public String getStatus() {
        return status;
    }

    public long getTst() {
        return tst;
    }

    public long getTet() {
        return tet;
    }
}
