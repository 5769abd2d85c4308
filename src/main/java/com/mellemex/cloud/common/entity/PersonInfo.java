/*
 * Holds one card's decoded text fields, its photo bytes and its optional fingerprint bytes.
 * IDCardUtil builds it from a decoded success frame. guid is not a constructor argument, so it
 * comes in only through setGuid or the copy constructor.
 */
package com.mellemex.cloud.common.entity;

/**
 * What one ID card holds; guid is the card serial that the reader's start frame carries.
 */
public class PersonInfo {
    private String name;
    private String sex;
    private String nation;
    private String birthday;
    private String idNumber;
    private String address;
    private String termBegin;
    private String termEnd;
    private String issueAuthority;
    /**
     * Starting as the empty string keeps getGuid from returning null until someone calls
     * setGuid(null).
     */
    private String guid = "";
    private byte[] photo;
    private byte[] fingerPrint;

    /**
     * The arrays are stored as given, not copied, so later changes by the caller show through.
     * fingerPrint may be null: IDCardUtil passes null when the frame has no fingerprint block.
     */
    public PersonInfo(String name, String sex, String nation, String birthday, String idNumber,
                      String address, String termBegin, String termEnd, String issueAuthority,
                      byte[] photo, byte[] fingerPrint) {
        this.name = name;
        this.sex = sex;
        this.nation = nation;
        this.birthday = birthday;
        this.idNumber = idNumber;
        this.address = address;
        this.termBegin = termBegin;
        this.termEnd = termEnd;
        this.issueAuthority = issueAuthority;
        this.photo = photo;
        this.fingerPrint = fingerPrint;
    }

    /**
     * The copy shares photo and fingerPrint with other, since the constructor stores those
     * references.
     */
    public PersonInfo(PersonInfo other) {
        this(other.name, other.sex, other.nation, other.birthday, other.idNumber, other.address,
                other.termBegin, other.termEnd, other.issueAuthority, other.photo, other.fingerPrint);
        // Needed because the main constructor has no guid parameter; without this line the copy's
        // guid would be empty.
        this.guid = other.guid;
    }

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getNation() {
        return nation;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public String getAddress() {
        return address;
    }

    public String getTermBegin() {
        return termBegin;
    }

    public String getTermEnd() {
        return termEnd;
    }

    public String getIssueAuthority() {
        return issueAuthority;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public byte[] getFingerPrint() {
        return fingerPrint;
    }
}
