/*
 * String keys for the report's filter fields; CalcAllItemRptSourceCf uses ORG, COSTACCOUNT,
 * CURRENCY and FBIZSTATUS as QFilter property names when it builds fixed filters.
 */
package kd.macc.sca.report.calcall.model;

public interface CalcAllItemRptConstant {

    String ORG = "org";
    String COSTACCOUNT = "costaccount";
    String CURRENCY = "currency";
    String PERIOD = "fperiod";
    String MANUORG = "fmanuorg";
    String COSTCENTER = "fcostcenter";
    String FCOSTOBJECT = "fcostobject";
    String FBIZSTATUS = "bizstatus";
    String MATERIALGRPSTD = "materialgrpstd";
    String MULMATERIALGROUP = "fmulmaterialgroup";
    String MULGROUPMATERIAL = "fmulgroupmaterial";
    String SHOWGROUP = "showgroup";
    // 是否显示明细
    String ISSHOWDETAIL = "isshowdetail";
}
