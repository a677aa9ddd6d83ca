/*
 * Carries the cost-analysis query settings through the report stages, and is serializable so it
 * can travel with distributed jobs. Precision defaults to 2 for amounts and 4 for prices.
 * calRecordName starts empty and products starts null. periodYearMap, queryPeriodIds and
 * subShowKeyCols start as empty collections. periodYearMap and queryPeriodIds have no setters, so
 * callers fill the live collections their getters return.
 */
package kd.macc.sca.report.reduction;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CostAnalyzeRptParam implements Serializable {
	private static final long serialVersionUID = 1L;

	// 财务组织
	private Long orgId;
	// 成本核算体系
	private Long costaccountId;
	// 会计期间
	private Long periodId;
	private String appnum;
	// 本位币
	private Long curencyId;
	// 金额精度
	private int amtPrecision = 2;
	// 单价精度
	private int pricePrecision = 4;
	//生产组织
	private Long prodOrg;
	//产品信息
	private List<Long> products = null;
	//物料组标准
	private Long materialgrpstdId;
	//计算记录名称
	private String calRecordName = "";
	private Date querydate;
	private Long queryperiodId;
	private Long costtypeId;
	private boolean showProdOrg = false;
	/**
	 * These three flags choose the comparison prefixes: "pre", "preyear", and when viewtotal is on
	 * "curyearall", plus "preyearall" if viewpreyear is also on.
	 */
	private boolean viewpreperiod;
	private boolean viewpreyear;
	private boolean viewtotal;
	/**
	 * When on, only level-0 rows are kept and the material lookup is limited to the products.
	 */
	private boolean onlysumrow;
	/**
	 * Keyed by the comparison prefix ("pre", "preyear", "preyearall", "curyearall"); a missing or
	 * empty list leaves that prefix without summed data.
	 */
	private Map<String,List<Long>> periodYearMap = new HashMap<String,List<Long>>(10);
	private Set<Long> queryPeriodIds = new HashSet<Long>(10);
	/**
	 * Holds the sub-display options "element", "subelement", "group", "submaterial" and
	 * "submaterialauxprop"; an option that is absent hides its columns.
	 */
	private Set<String> subShowKeyCols = new HashSet<String>(10);

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getCostaccountId() {
		return costaccountId;
	}

	public void setCostaccountId(Long costaccountId) {
		this.costaccountId = costaccountId;
	}

	public Long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public Long getCurencyId() {
		return curencyId;
	}

	public void setCurencyId(Long curencyId) {
		this.curencyId = curencyId;
	}

	public int getAmtPrecision() {
		return amtPrecision;
	}

	public void setAmtPrecision(int amtPrecision) {
		this.amtPrecision = amtPrecision;
	}

	public int getPricePrecision() {
		return pricePrecision;
	}

	public void setPricePrecision(int pricePrecision) {
		this.pricePrecision = pricePrecision;
	}

	public Long getProdOrg() {
		return prodOrg;
	}

	public void setProdOrg(Long prodOrg) {
		this.prodOrg = prodOrg;
	}

	public List<Long> getProducts() {
		return products;
	}

	public void setProducts(List<Long> products) {
		this.products = products;
	}

	

	public boolean isShowProdOrg() {
		return showProdOrg;
	}

	public void setShowProdOrg(boolean showProdOrg) {
		this.showProdOrg = showProdOrg;
	}
	public boolean isViewpreperiod() {
		return viewpreperiod;
	}

	public void setViewpreperiod(boolean viewpreperiod) {
		this.viewpreperiod = viewpreperiod;
	}

	public boolean isViewpreyear() {
		return viewpreyear;
	}

	public void setViewpreyear(boolean viewpreyear) {
		this.viewpreyear = viewpreyear;
	}

	public boolean isViewtotal() {
		return viewtotal;
	}

	public void setViewtotal(boolean viewtotal) {
		this.viewtotal = viewtotal;
	}

	public boolean isOnlysumrow() {
		return onlysumrow;
	}

	public void setOnlysumrow(boolean onlysumrow) {
		this.onlysumrow = onlysumrow;
	}

	public Set<String> getSubShowKeyCols() {
		return subShowKeyCols;
	}

	public void setSubShowKeyCols(Set<String> subShowKeyCols) {
		this.subShowKeyCols = subShowKeyCols;
	}

	public Long getMaterialgrpstdId() {
		return materialgrpstdId;
	}

	public void setMaterialgrpstdId(Long materialgrpstdId) {
		this.materialgrpstdId = materialgrpstdId;
	}

	public String getCalRecordName() {
		return calRecordName;
	}

	public void setCalRecordName(String calRecordName) {
		this.calRecordName = calRecordName;
	}

	public Date getQuerydate() {
		return querydate;
	}

	public void setQuerydate(Date querydate) {
		this.querydate = querydate;
	}

	public Long getQueryperiodId() {
		return queryperiodId;
	}

	public void setQueryperiodId(Long queryperiodId) {
		this.queryperiodId = queryperiodId;
	}

	public Long getCosttypeId() {
		return costtypeId;
	}

	public void setCosttypeId(Long costtypeId) {
		this.costtypeId = costtypeId;
	}

	public Map<String,List<Long>> getPeriodYearMap() {
		return periodYearMap;
	}

	public Set<Long> getQueryPeriodIds() {
		return queryPeriodIds;
	}

	public String getAppnum() {
		return appnum;
	}

	public void setAppnum(String appnum) {
		this.appnum = appnum;
	}

}
