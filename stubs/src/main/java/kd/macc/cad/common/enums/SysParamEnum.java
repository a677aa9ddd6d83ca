/*
 * Stand-in for the platform's sibling cost app enum SysParamEnum: codes stored in the system
 * parameters (cad_sysparam).
 */
package kd.macc.cad.common.enums;

public enum SysParamEnum {

    /** Reduction calc range code: transfer-in direct bills are included. */
    RESTORECALCRANGE_TRANSDIRBILL("transdirbill");

    private final String value;

    SysParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
