/*
 * Static helpers for report building: they group a DataSetX and aggregate columns, pick column
 * keys from big-table column config, turn a comma-separated key string into a set, prefix field
 * names, add zero-filled decimal columns, split an ordered dimension list around one key, and read
 * a report view's default filter scheme through reflection. The methods share no state other than
 * the logger. Each one works only on its arguments and returns a new value or the source dataset.
 */
package kd.macc.sca.report.common;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterSchemeService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.IReportView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.conf.BigTableColConf;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.tpl.IFilter;

public class ReportRptHelper {

    private static final Log logger = LogFactory.getLog(ReportRptHelper.class);

    /**
     * Groups by groupArr and applies one aggregate to every column in operArr: oper 1 sums and any
     * other value takes the max. The first aggregate is called on the Grouper, and each later one
     * is chained onto the returned DataSetX, so all columns share one grouping. For example,
     * groupArr {"org"}, oper 1 and operArr {"qty","amount"} give sum(qty) then sum(amount) per
     * org. operArr must be non-null. If it is empty, no aggregate runs and the ungrouped source is
     * returned.
     */
    public static DataSetX groupDeal(DataSetX srcDataSetX,String[] groupArr,int oper,String[] operArr) {

        if(groupArr == null){
            throw new KDBizException("group field is null");
        }

        DataSetX dataDsx = null;
        Grouper detailGrouper = srcDataSetX.groupBy(groupArr);

        for(String col : operArr){

            // 1 求和
            if(oper == 1){
                if(dataDsx == null){
                    dataDsx = detailGrouper.sum(col);
                }else{
                    dataDsx = dataDsx.sum(col);
                }
            }
            // 其他 取最大
            else{
                if(dataDsx == null){
                    dataDsx = detailGrouper.max(col);
                }else{
                    dataDsx = dataDsx.max(col);
                }
            }
        }

        if(dataDsx == null){
            return srcDataSetX;
        }

        return dataDsx;
    }

    /**
     * Works like groupDeal, but sums every sumArr column first and then takes the max of every
     * maxArr column on the same chain. Either array may be null and is then skipped. If both are
     * null or empty, the source comes back ungrouped. groupArr must be non-null, because its
     * length is read.
     */
    public static DataSetX groupSumAndMaxDeal(DataSetX srcDataSetX,String[] groupArr,String[] sumArr,String[] maxArr) {

        if(groupArr.length == 0){
            throw new KDBizException("group field is null");
        }

        DataSetX dataDsx = null;
        Grouper detailGrouper = srcDataSetX.groupBy(groupArr);

        if(sumArr != null){
            for(String col : sumArr){
                if(dataDsx == null){
                    dataDsx = detailGrouper.sum(col);
                }else{
                    dataDsx = dataDsx.sum(col);
                }
            }
        }

        if(maxArr != null){
            for(String col : maxArr){
                if(dataDsx == null){
                    dataDsx = detailGrouper.max(col);
                }else{
                    dataDsx = dataDsx.max(col);
                }
            }
        }

        if(dataDsx == null){
            return srcDataSetX;
        }

        return dataDsx;
    }


    /**
     * Returns the column key of each big-table column config in config order. A null filter keeps
     * every column, and a non-null filter keeps those for which it returns true.
     */
    public static List<String> filterBigtableCols(ReportConf conf, IFilter<BigTableColConf> filter){

        List<BigTableColConf> bigTableColConf = conf.getBigTableColConf();
        List<String> cols = new ArrayList<>(10);

        for (BigTableColConf colConf : bigTableColConf) {
            if(filter == null){
                cols.add(colConf.getCol());
            }else{
                if (filter.filter(colConf)) {
                    cols.add(colConf.getCol());
                }
            }
        }
        return cols;
    }

    /**
     * Splitting "a,,b" gives ["a","","b"]; removing "" leaves {a,b}. A null or empty string yields
     * an empty set that callers can still add to.
     */
    public static Set<String> getSelectKeyHashSet(String selectKey) {

        Set<String> selectSet = null;
        if (!StringUtils.isEmpty(selectKey)){
            selectSet = new HashSet<>(Arrays.asList(selectKey.split(",")));
            selectSet.remove("");
        }else{
            selectSet = new HashSet<>(10);
        }
        return selectSet;
    }

    /**
     * Returns true at the first key of cKeys found in sourceKeys; an empty cKeys gives false.
     */
    public static boolean containKeys(Set<String> sourceKeys,Collection<String> cKeys) {

        for(String key : cKeys){
            if(sourceKeys.contains(key)){
                return true;
            }
        }
        return false;
    }

    /**
     * Each entry is keyPre followed by the field, in the same order: fields {"qty"} with keyPre
     * "sum" gives ["sumqty"].
     */
    public static List<String> fieldsAddPreToList(String[] fields,String keyPre) {

        List<String> list = new ArrayList<>(fields.length);
        for(int i=0;i<fields.length;i++){
            list.add(keyPre + fields[i]);
        }
        return list;
    }

    /**
     * Adds one BigDecimal column per name, with BigDecimal.ZERO as the default for existing rows.
     * A null or empty array returns the source unchanged.
     */
    public static DataSetX addBigDecimalFields(DataSetX srcDataSetX,String[] fields) {

        if(fields == null || fields.length == 0){
            return srcDataSetX;
        }

        int length = fields.length;
        Field[] dsfields = new Field[length];
        Object[] defaultValues = new Object[length];

        for(int i=0;i<fields.length;i++){

            dsfields[i] = new Field(fields[i], DataType.BigDecimalType);
            defaultValues[i] = BigDecimal.ZERO;
        }

        return srcDataSetX.addFields(dsfields, defaultValues);
    }

    /**
     * 取 inkey（或 inkey + numKeyPre）之后的维度列
     *
     * @param allkeyCols 所有维度
     */
    public static List<String> getDownKeyCols(String inkey,String numKeyPre,List<String> allkeyCols) {

        // Trace with allkeyCols [org, material, materialnum, level], inkey "material" and
        // numKeyPre "num": numKey is "materialnum", both matches set the flag and are themselves
        // skipped, so the result is [level]. If neither key occurs, the result is empty.
        boolean inKeyFound = false;
        List<String> downKeyCols = new ArrayList<>(10);

        String numKey = inkey + numKeyPre;

        for(String col : allkeyCols){

            if(inkey.equals(col) || numKey.equals(col)){
                inKeyFound = true;
            }else{
                if(inKeyFound){
                    downKeyCols.add(col);
                }
            }
        }

        return downKeyCols;
    }

    /**
     * 取 inkey（或 inkey + numKeyPre）之前的维度列
     *
     * @param allkeyCols 所有维度
     */
    public static List<String> getUpKeyCols(String inkey,String numKeyPre,List<String> allkeyCols) {

        // Only columns seen before the first match are kept, so the same trace as getDownKeyCols
        // gives [org]. If neither key occurs, every column is returned.
        boolean inKeyFound = false;
        List<String> upKeyCols = new ArrayList<>(10);

        String numKey = inkey + numKeyPre;

        for(String col : allkeyCols){

            if(inkey.equals(col) || numKey.equals(col)){
                inKeyFound = true;
            }else{
                if(!inKeyFound){
                    upKeyCols.add(col);
                }
            }
        }

        return upKeyCols;
    }


    /**
     * Casts the view to ReportView, looks up getSchemeList on ReportFilter, invokes it on the
     * view's custom filter container, and lets FilterSchemeService choose the default among the
     * returned schemes. It returns null when the method is not found. Any exception, including a
     * failed cast, is logged with its message only and also gives null.
     */
    public static FilterScheme getDefaultfilterScheme(IReportView view) {

        try{
            ReportView rv=(ReportView)view;
            ReportFilter custCont = rv.getCustomFilterContainer();
            Method privateMethod = ReflectionUtils.findMethod(ReportFilter.class, "getSchemeList");
            if(privateMethod == null){
                return null;
            }
            // Lets invoke succeed even when the method is not accessible from this class;
            // otherwise invoke throws, and the catch turns that into a null result.
            AccessibleObject.setAccessible(new AccessibleObject[] { privateMethod }, true);
            List<FilterScheme> schemes = (List<FilterScheme>)privateMethod.invoke(custCont);
            return FilterSchemeService.getDefaultSchemeFromAll(schemes);
        }catch (Exception ex){
            logger.error("getDefaultfilterScheme error -> {}",ex.getMessage());
        }

        return null;

    }

}
