/*
 * Immutable pair of a fault type's id and its display name, set once in the constructor and read
 * through getters.
 */
package com.brivitor.tw.bean;

/** A fault type the user can report (classId, className of the fault list reply). */
public class FaultBean {

    private final int faultTypeId;
    private final String faultTypeName;

    public FaultBean(int faultTypeId, String faultTypeName) {
        this.faultTypeId = faultTypeId;
        this.faultTypeName = faultTypeName;
    }

    public int getFaultTypeId() {
        return faultTypeId;
    }

    public String getFaultTypeName() {
        return faultTypeName;
    }
}
