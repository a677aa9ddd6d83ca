package kd.macc.sca.report.restore.model;

import java.util.Arrays;
import java.util.List;

/**
 * Column lists of the difference result comparison reports. Each difference type owns one
 * column per period heading (opening, input, completed, closing, year to date); the columns of
 * the types not chosen are left out of the report.
 */
public class PurDiffAllocRptConstant {

    public static final List<String> diffTypes_P_Hide = periodCols("diffqty");
    public static final List<String> diffTypes_Q_Hide = periodCols("madediff");
    public static final List<String> diffTypes_S_Hide = periodCols("madeupamt");
    public static final List<String> diffTypes_R_Hide = periodCols("unjoindiffamt");
    public static final List<String> diffTypes_M_Hide = periodCols("stdcostupamt");
    public static final List<String> diffTypes_G_Hide = periodCols("orddiff");
    public static final List<String> diffTypes_H_Hide = periodCols("invoicediff");
    public static final List<String> diffTypes_K_Hide = periodCols("feediff");
    public static final List<String> diffTypes_C_Hide = periodCols("falldiff");
    public static final List<String> diffTypes_T_Hide = periodCols("otherdiff");
    public static final List<String> diffTypes_X_Hide = periodCols("reservediffx");
    public static final List<String> diffTypes_W_Hide = periodCols("reservediffw");
    public static final List<String> diffTypes_Y_Hide = periodCols("reservediffy");

    /** Quantity columns, measured in the row's unit. */
    public static final List<String> qtyField = periodCols("qty");

    /** Key columns that describe a material: choosing one of them also shows the material. */
    public static final List<String> materialField = Arrays.asList("materialnum", "unit");

    private static List<String> periodCols(String field) {
        return Arrays.asList("start" + field, "curr" + field, "comp" + field, "end" + field, "total" + field);
    }
}
