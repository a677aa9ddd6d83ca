/*
 * Drives the filter panel of a cost analysis report. It limits what each lookup field can offer
 * and fills dependent fields once a cost account is picked. It checks the filter before a query
 * and packs the filter values into a CostAnalyzeRptParam placed in the query's custom parameters.
 * Picking a cost account runs setOrg, setCurrency, setPeriod, displayProdOrg and dealQueryPeriod
 * in that order, since each later step reads fields set earlier. The page cache key
 * "prdorg_mustInput" is shared state: displayProdOrg and beforeBindData write it, and verifyQuery
 * and buildCostAnalyzeRptParam read it. The app number "sca" selects query period or query date;
 * any other app uses cost type and the calcrecord picker.
 */
package kd.macc.sca.report.reduction;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import org.apache.commons.lang3.StringUtils;

public class CostAnalyzeRptNewPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	/**
	 * Obtained once in the constructor; afterQuery hands it to WriteLogUtils to record each query
	 * that completes.
	 */
	private ILogService logService;

	public CostAnalyzeRptNewPlugin(){
		super();
		logService = ServiceFactory.getService(ILogService.class);
	}

	@Override
	public void registerListener(EventObject e) {
		// Registers this plugin as the before-F7 listener on eight lookup fields so beforeF7Select
		// can add filters per field, and adds a click listener on calcrecord so click can open the
		// record picker.
		BasedataEdit costaccount = this.getControl("costaccount");
		costaccount.addBeforeF7SelectListener(this);
		BasedataEdit org = this.getControl("org");
		org.addBeforeF7SelectListener(this);
		BasedataEdit period = this.getControl("period");
		period.addBeforeF7SelectListener(this);
		BasedataEdit queryperiod = this.getControl("queryperiod");
		queryperiod.addBeforeF7SelectListener(this);
		BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
		materialgrpstd.addBeforeF7SelectListener(this);
		MulBasedataEdit mulproduct= this.getControl("mulproduct");
		mulproduct.addBeforeF7SelectListener(this);
		BasedataEdit costtype= this.getControl("costtype");
		costtype.addBeforeF7SelectListener(this);
		BasedataEdit prodorg= this.getControl("prodorg");
		prodorg.addBeforeF7SelectListener(this);
		this.addClickListeners(new String[]{"calcrecord"});
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		queryParam.setFilter(queryParam.getFilter());
	}


	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Outside the "sca" app the query period and query date are hidden and querydate is
		// cleared so no hidden date reaches the filter, and cost type is shown; inside "sca" cost
		// type and the calcrecord picker are hidden instead.
		if(!"sca".equals(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()))){
			this.getView().setVisible(Boolean.FALSE, new String[]{"querydate","queryperiod"});
			getModel().setValue("querydate",null);
			this.getView().setVisible(Boolean.TRUE, new String[]{"costtype"});
		}else{
			this.getView().setVisible(Boolean.FALSE, new String[]{"costtype","calcrecord"});
		}
		// Passing false keeps any production org already bound; only its visibility, must-input
		// state and cache flag are recomputed from cad_sysparam.
		displayProdOrg(false);

	}

	public void beforeBindData(EventObject e){
		super.beforeBindData( e);
		// Org is filled from the chosen cost account by setOrg or defaulted in init, so the user
		// cannot edit it directly.
		getView().setEnable(false,new String[]{"org"});

		// A production org that is already present is shown and made mandatory, with the cache
		// flag set to "Y" so verifyQuery enforces it; otherwise init supplies defaults, and init
		// itself does nothing when org is already set.
		if (this.getModel().getValue("prodorg")!=null){
			this.getView().setVisible(Boolean.TRUE,new String[]{"prodorg"});
			this.getPageCache().put("prdorg_mustInput", "Y");
			BasedataEdit prodorg = this.getControl("prodorg");
			prodorg.setMustInput(true);
		}else{
			init();
		}
	}

	protected String getBillEntityId(){
		// The form's entity name serves as the key for permission lookups and for the log entry
		// written after a query.
		return this.getView().getModel().getDataEntityType().getName();
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Every case adds a filter to the lookup list for the field being opened; cases that need
		// a cost account or org show a tip and cancel the lookup when it is missing. createOrgIds
		// holds the selected org id, or stays empty when no org is set.
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		List<Long> createOrgIds = new ArrayList(10);
		if (org != null) {
			createOrgIds.add(org.getLong("id"));
		}
		DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
		switch (name) {
			case "org":
				// Org lookup is limited to accounting orgs the user has permission for on this
				// form within the current app.
				List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),this.getView().getFormShowParameter().getAppId());
				QFilter idFilter = new QFilter("id", "in", permAccountOrgIds);
				listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
				break;
			case "costaccount":
				// Cost accounts are limited to those started for permitted orgs in the current
				// app; see getCostAccountF7QFilter.
				listShowParameter.getListFilterParameter().getQFilters().add(getCostAccountF7QFilter(AppIdHelper.getCurAppNumAndDefaultSca(this.getView())));
				break;
			case "period":


				// A period can only be chosen after a cost account; the usable-period filter is
				// added only when org is also set.
				if (CadEmptyUtils.isEmpty(costAccount)) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CostAnalyzeRptNewPlugin_0", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}

				if(org != null) {
					// Primary keys are turned into Long through their string form before being
					// passed to the helper.
					listShowParameter.getListFilterParameter().getQFilters().add(StartCostHelper.getUsePeriodFilter(Long.valueOf(String.valueOf(org.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue()))));
				}
				break;
			case "queryperiod":
				costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
				if (CadEmptyUtils.isEmpty(costAccount)) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CostAnalyzeRptNewPlugin_0", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				if(org != null){
					listShowParameter.getListFilterParameter().getQFilters().add(CostUpdateHelper.getRptPeriodQFilter(Long.valueOf(String.valueOf(org.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue()))));
				}
				break;

			case "materialgrpstd":

				// Asks the bd service for the material group standard ids usable by the orgs in
				// createOrgIds; with no org selected that list is empty.
				Set<Long> ids = (Set)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", createOrgIds, true});
				listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
				break;
			case "mulproduct":

				// Products are filtered by the material base-data scope of the org, which is
				// filled from the cost account, hence the cost-account tip.
				if (org == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CostAnalyzeRptNewPlugin_1", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				QFilter matOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", org.getLong("id"));
				listShowParameter.getListFilterParameter().getQFilters().add(matOrgFilter);
				listShowParameter.setF7ClickByFilter(false);
				break;
			case "costtype":

				if (CadEmptyUtils.isEmpty(costAccount)) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CostAnalyzeRptNewPlugin_0", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				// Cost type needs both a cost account and the currency that setCurrency derives
				// from it.
				DynamicObject currencyObj = (DynamicObject)getModel().getValue("qcurrency");
				if (currencyObj == null) {
					this.getView().showTipNotification(ResManager.loadKDString("成本账簿未维护币别", "CostAnalyzeRptNewPlugin_7", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				//币别过滤
				ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
				QFilter filter = new QFilter("type","=","1");
				filter.and(new QFilter("currency","=",currencyObj.get("id")));
				// setFilter replaces the list filter rather than appending to the QFilters list,
				// so only type "1" rows in the account's currency are offered.
				filterParameter.setFilter(filter);
				break;
			case "prodorg":

				if (org == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。", "CostAnalyzeRptNewPlugin_0", "macc-sca-report", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				//生产组织过滤范围
				List<Long> productOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"),this.getBillEntityId(),AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
				listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", productOrgs));
				break;
			default:
		}

	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// Checks run in a fixed order and each failure throws a KDBizException with a localized
		// message, so only the first missing value is reported. Order: cost account present and
		// enabled for the app, period, products, query period or date in "sca", currency,
		// production org when flagged, material group standard, then cost type outside "sca". Only
		// when all pass is the report parameter built and stored.
		FilterInfo filter = queryParam.getFilter();
		DynamicObject org = filter.getDynamicObject("org");
		DynamicObject costaccount = filter.getDynamicObject("costaccount");
		if (costaccount == null) {
			throw new KDBizException(ResManager.loadKDString("请选择成本账簿","CostAnalyzeRptNewPlugin_2", "macc-sca-report", new Object[0]));
		} else {
			String appNum = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
			Set<Long> enabledCostAccountIds = StartCostHelper.getEnabledCostAccount(appNum);
			if (enabledCostAccountIds.contains(costaccount.getLong("id"))) {
				DynamicObject period = filter.getDynamicObject("period");
				if (period == null) {
					throw new KDBizException(ResManager.loadKDString("请选择期间","CostAnalyzeRptNewPlugin_3", "macc-sca-report", new Object[0]));
				} else {
					DynamicObjectCollection mulproduct = filter.getDynamicObjectCollection("mulproduct");
					if (CollectionUtils.isEmpty(mulproduct)) {
						throw new KDBizException(ResManager.loadKDString("请选择产品","CostAnalyzeRptNewPlugin_4", "macc-sca-report", new Object[0]));
					} else {
						if("sca".equals(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()))){
							// The returned flag picks which of query period or query date is
							// mandatory; when it is null neither check fires.
							Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(org.getLong("id"),costaccount.getLong("id"));
							if (Boolean.TRUE.equals(isUpdateByPeriod) && filter.getDynamicObject("queryperiod") == null) {
								throw new KDBizException(ResManager.loadKDString("请选择查询期间", "CostAnalyzeRptNewPlugin_5", "macc-sca-report", new Object[0]));
							}
							if (Boolean.FALSE.equals(isUpdateByPeriod) && filter.getDate("querydate") == null) {
								throw new KDBizException(ResManager.loadKDString("请选择查询时间", "CostAnalyzeRptNewPlugin_6", "macc-sca-report", new Object[0]));
							}
						}
						DynamicObject currency = filter.getDynamicObject("qcurrency");
						if (currency == null) {
							throw new KDBizException(ResManager.loadKDString("成本账簿未维护币别", "CostAnalyzeRptNewPlugin_7", "macc-sca-report", new Object[0]));
						} else {
							// Production org, material group standard and cost type are read from
							// the form model rather than from the FilterInfo.
							DynamicObject prodorg = (DynamicObject)this.getModel().getValue("prodorg");
							String needPrdorgCache = this.getPageCache().get("prdorg_mustInput");
							if("Y".equals(needPrdorgCache) && CadEmptyUtils.isEmpty(prodorg)){
								throw new KDBizException(ResManager.loadKDString("请选择生产组织","CostAnalyzeRptNewPlugin_8", "macc-sca-report", new Object[0]));
							}
							DynamicObject materialgrpstd = (DynamicObject)this.getModel().getValue("materialgrpstd");
							if (materialgrpstd == null) {
								throw new KDBizException(ResManager.loadKDString("请选择物料分类标准","CostAnalyzeRptNewPlugin_9", "macc-sca-report", new Object[0]));
							} else {
								if(!"sca".equals(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()))) {
									DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
									if(costtype == null) {
										throw new KDBizException(ResManager.loadKDString("请选择成本类型", "CostAnalyzeRptNewPlugin_10", "macc-sca-report", new Object[0]));
									}
								}
								// The parameter is stored under the class's full name as key.
								CostAnalyzeRptParam costAnalyzeRptParam = buildCostAnalyzeRptParam(this.getModel().getDataEntity());
								this.getQueryParam().getCustomParam().put(CostAnalyzeRptParam.class.getName(),
										costAnalyzeRptParam);
								return super.verifyQuery(queryParam);
							}
						}
					}
				}
			} else {
				// A cost account not enabled for the app gets a message that depends on whether
				// the app is "aca".
				if ("aca".equals(appNum)) {
					throw new KDBizException(ResManager.loadKDString("选择的成本账簿未启用实际成本核算，请重新选择。","CostAnalyzeRptNewPlugin_14", "macc-sca-report", new Object[0]));
				}
				throw new KDBizException(ResManager.loadKDString("选择的成本账簿未启用标准成本核算，请重新选择。","CostAnalyzeRptNewPlugin_15", "macc-sca-report", new Object[0]));
			}
		}
	}


	private CostAnalyzeRptParam buildCostAnalyzeRptParam(DynamicObject dataEntity) {
		// Basedata fields left empty become 0L through getDynLongId; currency precisions are
		// copied only when a currency is set.
		CostAnalyzeRptParam param = new CostAnalyzeRptParam();
		param.setOrgId(getDynLongId(dataEntity.getDynamicObject("org")));
		param.setCostaccountId(getDynLongId(dataEntity.getDynamicObject("costaccount")));
		param.setPeriodId(getDynLongId(dataEntity.getDynamicObject("period")));
		param.setCurencyId(getDynLongId(dataEntity.getDynamicObject("qcurrency")));
		DynamicObject currency = dataEntity.getDynamicObject("qcurrency");
		if (currency != null) {
			param.setAmtPrecision(currency.getInt("amtprecision"));
			param.setPricePrecision(currency.getInt("priceprecision"));
		}
		String needPrdorgCache = this.getPageCache().get("prdorg_mustInput");
		// The production org is passed, and showProdOrg turned on, only while the cache flag is
		// "Y", matching the mandatory check in verifyQuery.
		if("Y".equals(needPrdorgCache)){
			param.setShowProdOrg(true);
			param.setProdOrg(getDynLongId(dataEntity.getDynamicObject("prodorg")));
		}
		DynamicObjectCollection mulProduct = dataEntity.getDynamicObjectCollection("mulproduct");
		if (!mulProduct.isEmpty()) {
			// Each multi-select row holds the chosen material under fbasedataid, so its id is read
			// from there.
			param.setProducts(mulProduct.stream().map((p) -> {
				return p.getDynamicObject("fbasedataid").getLong("id");
			}).collect(Collectors.toList()));
		}
		param.setMaterialgrpstdId(getDynLongId(dataEntity.getDynamicObject("materialgrpstd")));
		param.setCosttypeId(getDynLongId(dataEntity.getDynamicObject("costtype")));
		param.setQueryperiodId(getDynLongId(dataEntity.getDynamicObject("queryperiod")));
		param.setQuerydate(dataEntity.getDate("querydate"));
		param.setCalRecordName(dataEntity.getString("calcrecord"));
		param.setViewpreperiod(dataEntity.getBoolean("viewpreperiod"));
		param.setViewpreyear(dataEntity.getBoolean("viewpreyear"));
		param.setViewtotal(dataEntity.getBoolean("viewtotal"));
		param.setOnlysumrow(dataEntity.getBoolean("onlysumrow"));
		param.setAppnum(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));

		// The front end joins column keys with commas; empty pieces are skipped, e.g. "a,,b"
		// splits into "a", "" and "b" and adds only "a" and "b".
		String subshowkeycolStr = dataEntity.getString("subshowkeycols");
		if(!StringUtils.isEmpty(subshowkeycolStr)){
			//前段逗号拼接
			String[] keyCols = subshowkeycolStr.split(",");
			for (String col:keyCols) {
				if(!StringUtils.isEmpty(col)){
					param.getSubShowKeyCols().add(col);
				}
			}
		}

		return param;
	}

	/**
	 * Returns 0L when basedata is null, otherwise its id.
	 */
	private Long getDynLongId(DynamicObject basedata) {
		return basedata == null ? 0L : basedata.getLong("id");
	}



	@Override
	public void afterCreateColumn(CreateColumnEvent event) {
		super.afterCreateColumn( event);
	}

	public void propertyChanged( PropertyChangedArgs e) {
		// Only a cost account change acts. setOrg runs first because setPeriod needs org,
		// displayProdOrg(true) clears the old production org and reads the new org and account,
		// and dealQueryPeriod runs last because it needs both.
		String propertyname = e.getProperty().getName();
		switch(propertyname) {
			case "costaccount":
				setOrg();
				setCurrency();
				setPeriod();
				displayProdOrg(true);
				dealQueryPeriod();
				break;
			case "org":
				break;
			default:
				break;

		}
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		// Writes a localized "query" and "query succeeded" log entry tagged with the form entity
		// and app number.
		String opType = ResManager.loadKDString("查询", "CostAnalyzeRptNewPlugin_11", "macc-sca-report", new Object[0]);
		String checkType = ResManager.loadKDString("查询成功", "CostAnalyzeRptNewPlugin_12", "macc-sca-report", new Object[0]);
		WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
	}

	private void init(){
		// Runs only when org is empty. The current org becomes the default org when it passes the
		// org-function check for code "10" and is in the permitted accounting-org list; a cost
		// account, production org and query date or period are then derived from it.
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");

		if(!CadEmptyUtils.isEmpty(org)){
			return;
		}

		long currentOrgId = RequestContext.getOrCreate().getOrgId();
		boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId,"10");

		List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),this.getView().getFormShowParameter().getAppId());

		if(isaccount && permAccountOrgIds.contains(currentOrgId)){
			getModel().setValue("org", currentOrgId);
			this.getView().updateView("org");
		}

		// Org is read again because the setValue above may have filled it; if it is still null,
		// setCostAccount clears cost account and period.
		org = this.getModel().getDataEntity().getDynamicObject("org");
		setCostAccount(org);

		//初始生产组织
		displayProdOrg(true);

		//默认查询时间
		this.getModel().setValue("querydate", TimeServiceHelper.now());
		// The current time is set first; in the "sca" app dealQueryPeriod may then clear it when
		// the account works by period.
		this.getView().updateView("querydate");

		dealQueryPeriod();
	}


	public void click(EventObject evt) {
		// Only a click on the calcrecord text field opens the picker.
		super.click( evt);
		Object source = evt.getSource();
		if (source instanceof  TextEdit) {
			TextEdit textEdit = (TextEdit) source;
			String key = textEdit.getKey();
			if("calcrecord".equals(key)) {
				showSelectPage(key);
			}
		}
	}

	private void showSelectPage(String actionId) {
		// The picker needs a cost type. The field key is passed as the action id so closedCallBack
		// writes the result back into that same field, and the selected product ids go along as
		// materialIds, possibly empty.
		DynamicObject costtype = this.getModel().getDataEntity().getDynamicObject("costtype");
		if(costtype == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择成本类型", "CostAnalyzeRptNewPlugin_13", "macc-sca-report", new Object[0]));
			return;
		}
		List<Long> selectedMaterialIds = Lists.newArrayList();
		DynamicObjectCollection mulProduct = this.getModel().getDataEntity().getDynamicObjectCollection("mulproduct");
		if(mulProduct != null && mulProduct.size() > 0) {
			List<Long> materialIds = mulProduct.stream().map((p) -> p.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
			if (!CadEmptyUtils.isEmpty(materialIds)) {
				selectedMaterialIds.addAll(materialIds);
			}
		}
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("cad_stdcalcrecord_text");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("costTypeId", costtype.get("id"));
		fsp.setCustomParam("materialIds", selectedMaterialIds);
		fsp.setCloseCallBack(new CloseCallBack(this, actionId));
		this.getView().showForm(fsp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// A Map result is applied only when operateType is "btnok", with line breaks in content
		// turned into commas, e.g. "R1\nR2" becomes "R1,R2". A String result is stored as is; any
		// other return is ignored.
		String actionId = closedCallBackEvent.getActionId();
		Object returnDataObj = closedCallBackEvent.getReturnData();
		if (returnDataObj instanceof Map) {
			Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
			String value = String.valueOf(returnData.get("content"));
			String operateType = String.valueOf(returnData.get("operateType"));
			if ("btnok".equals(operateType)) {
				value = value.replaceAll("\n", ",");
				this.getModel().setValue(actionId, value);
			}
		}else if(returnDataObj instanceof String){
			String value = (String) returnDataObj;
			this.getModel().setValue(actionId, value);
		}

	}

	/**
	 * Sets visibility, must-input and the cache flag of production org from restoredimension in
	 * cad_sysparam for the org and cost account. "A" hides and clears it with flag "N", "B" shows
	 * it as mandatory with flag "Y", and no matching row acts like "A". Without an org it returns
	 * after the optional clear, and without a cost account the field is hidden, cleared and made
	 * optional.
	 */
	private void displayProdOrg(boolean isClearProdOrg) {

		DynamicObject org = (DynamicObject) this.getModel().getValue("org");

		if (isClearProdOrg){
			this.getModel().setValue("prodorg",null);
		}

		if(org == null) {
			return;
		}

		BasedataEdit prodorg = this.getControl("prodorg");
		DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");

		if(costaccount == null) {
			this.getModel().setValue("prodorg",null);
			this.getView().setVisible(Boolean.FALSE,new String[]{"prodorg"});
			prodorg.setMustInput(false);
			return;
		}

		QFilter qfAccountOrg = new QFilter("org", "=", org.getPkValue());
		QFilter qfcostaccount = new QFilter("costaccount", "=", costaccount.getPkValue());
		QFilter qf = qfAccountOrg.and(qfcostaccount);
		DynamicObject sysParam = QueryServiceHelper.queryOne("cad_sysparam","id,restoredimension", qf.toArray());

		if (sysParam != null) {
			String restoredimension = sysParam.getString("restoredimension");
			if("A".equals(restoredimension)) {
				this.getModel().setValue("prodorg",null);
				this.getView().setVisible(Boolean.FALSE,new String[]{"prodorg"});
				this.getPageCache().put("prdorg_mustInput", "N");
				prodorg.setMustInput(false);
			}else if("B".equals(restoredimension)) {
				this.getView().setVisible(Boolean.TRUE,new String[]{"prodorg"});
				this.getPageCache().put("prdorg_mustInput", "Y");
				prodorg.setMustInput(true);
			}

			// Any other restoredimension value leaves visibility and the cache flag unchanged;
			// only the view is refreshed.
			this.getView().updateView("prodorg");

		}else{
			this.getModel().setValue("prodorg",null);
			this.getView().setVisible(Boolean.FALSE,new String[]{"prodorg"});
			this.getPageCache().put("prdorg_mustInput", "N");
			prodorg.setMustInput(false);
		}
	}
	/**
	 * With no org, cost account and period are cleared. Otherwise the org's started cost account
	 * is picked; when none qualifies (0), org is cleared as well, so the form returns to an empty
	 * state.
	 */
	private void setCostAccount(Object org) {
		if(org == null){
			this.getModel().setValue("costaccount", null);
			this.getModel().setValue("period", null);
			return;
		}
		Long mainBookId = getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"));
		if(mainBookId != 0){
			this.getModel().setValue("costaccount", mainBookId);
			this.getView().updateView("costaccount");
			// Currency and period are recomputed so they match the newly chosen account; org needs
			// no update because it is already the input.
			setCurrency();
			setPeriod();
		}else {
			this.getModel().setValue("org", null);
			this.getModel().setValue("costaccount", null);
			this.getModel().setValue("period", null);
			return ;
		}
	}

	/**
	 * Queries the started-cost entries of the org that are enabled and initialised, whose account
	 * is enabled, for the current app. One row gives that account; several give the first marked
	 * ismainaccount, e.g. rows A (not main) and B (main) yield B. No row, or no main row among
	 * several, yields 0L.
	 */
	private Long getCostAccountByAccoutOrg(Long accountOrgId){
		String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount";
		QFilter orgFilter = new QFilter("org", "=", accountOrgId);
		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", true);
		QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
		QFilter enable = new QFilter("entryentity.costaccount.enable", "=", true);
		QFilter appNumQF = new QFilter("appnum", "=", AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
		QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isInitFilter,enable,appNumQF};
		DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", fields, filters, null);
		if (result != null && result.size() != 0) {
			if(result.size() == 1){
				DynamicObject costaccount = result.get(0);
				return costaccount.getLong("id");
			}else{
				for (DynamicObject res: result) {
					if(res.getBoolean("ismainaccount")){
						return res.getLong("id");
					}
				}
				return 0L;
			}
		} else {
			return 0L;
		}
	}

	/**
	 * Collects, as a set so duplicates across orgs collapse, the cost accounts started for every
	 * permitted accounting org in the given app with enabled and initialised entries. With no rows
	 * it returns a filter on id 0 instead of an "in" over an empty set.
	 */
	private QFilter getCostAccountF7QFilter(String appNum) {
		List<Long> orgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),this.getView().getFormShowParameter().getAppId());
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", true);
		QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
		QFilter appnumFilter = new QFilter("appnum", "=", appNum);
		QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isInitFilter, appnumFilter};
		DynamicObjectCollection costAccountRows = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", filters);
		if (costAccountRows.size() > 0) {
			Set<Long> costAccountIds = costAccountRows.stream().map((costAccount) -> {
				return costAccount.getLong("costaccountid");
			}).collect(Collectors.toSet());
			return new QFilter("id", "in", costAccountIds);
		} else {
			return new QFilter("id", "=", 0);
		}
	}

	/**
	 * Copies the accounting org recorded on the cost account (calorg) into org, or clears org when
	 * no account is chosen.
	 */
	public void setOrg() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
		if (costaccount == null) {
			getModel().setValue("org", null);
			return;
		}
		//选择成本账簿后带出其所属组织
		getModel().setValue("org", costaccount.getLong("calorg.id"));
	}

	/**
	 * Currency comes from the calculation policy linked to the cost account; a missing account,
	 * policy or policy row clears qcurrency, which the cost type lookup and verifyQuery both
	 * require.
	 */
	public void setCurrency() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
		if (costaccount == null) {
			getModel().setValue("qcurrency", null);
			return;
		}
		DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
		if (calpolicy == null) {
			getModel().setValue("qcurrency", null);
			return;
		}
		DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy","currency",
				new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
		if(result == null){
			getModel().setValue("qcurrency", null);
			return;
		}
		Long currency = result.getLong("currency");
		getModel().setValue("qcurrency", currency);
		this.getView().updateView("qcurrency");
	}

	/**
	 * With no org the period is left unchanged; with no cost account it is cleared. Otherwise the
	 * current period recorded in cal_sysctrlentity for the org and account is set, and the period
	 * is left unchanged when no such row exists.
	 */
	private void setPeriod(){
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("org");
		if (org == null) {
			return;
		}
		DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
		if (costAccount == null) {
			getModel().setValue("period", null);
			return;
		}
		Long orgId = org.getLong("id");
		Long costAccountId = costAccount.getLong("id");

		QFilter qfOrg = new QFilter("org", "=", orgId);
		QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);

		DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity","entry.currentperiod currentperiod",
				new QFilter[]{qfOrg, qfCostAccount});

		if(res != null){
			Long currentperiod = res.getLong("currentperiod");
			getModel().setValue("period", currentperiod);
			this.getView().updateView("period");
		}
	}


	/**
	 * 处理查询期间
	 */
	private void dealQueryPeriod() {
		// Only the "sca" app uses the query period or date pair. Without org or cost account it
		// falls back to date mode, with the query period hidden and the query date shown;
		// otherwise CostUpdateHelper decides whether the account works by period.
		if(!"sca".equals(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()))) {
			return;
		}
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
		if (org == null || costAccount == null) {
			setQueryVisible(Boolean.FALSE, null, null);
			return;
		}
		Long orgId = org.getLong("id");
		Long costAccountId = costAccount.getLong("id");
		//查询期间字段是否显示
		Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(orgId, costAccountId);
		setQueryVisible(isUpdateByPeriod, orgId, costAccountId);
	}

	/**
	 * The two fields are kept mutually exclusive. When isShow is true, queryperiod is shown,
	 * mandatory and set to the first id from getPeriodIds, or null when there is none, while
	 * querydate is hidden and cleared. When isShow is false, queryperiod is hidden and cleared,
	 * and querydate is shown, mandatory and set to now.
	 */
	private void setQueryVisible(Boolean isShow, Long orgId, Long costAccountId) {
		//查询期间
		this.getView().setVisible(isShow, new String[]{"queryperiod"});
		BasedataEdit queryPeriod = this.getControl("queryperiod");
		queryPeriod.setMustInput(isShow);
		if(Boolean.TRUE.equals(isShow)) {
			List<Long> periodIds = CostUpdateHelper.getPeriodIds(orgId, costAccountId);
			this.getModel().setValue("queryperiod", periodIds.isEmpty() ? null : periodIds.get(0));
		}else{
			getModel().setValue("queryperiod", null);
		}

		//查询时间
		this.getView().setVisible(!isShow, new String[]{"querydate"});
		DateTimeEdit queryDate = this.getControl("querydate");
		queryDate.setMustInput(!isShow);
		// The condition amounts to !isShow, so the date is set to now only in date mode.
		this.getModel().setValue("querydate", Boolean.TRUE.equals(!isShow) ? TimeServiceHelper.now() : null);
	}


	/**
	 * 从过滤方案中移除不参与过滤的字段
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Rebuilds the commonfs filter grid with the columns isKeptFilterColumn accepts, keeping
		// their original order.
		super.afterCreateNewData(e);
		FilterGrid filterGrid = this.getView().getControl("commonfs");
		List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
		List<Map<String, Object>> cols = new ArrayList(filterColumns.size());
		String fieldName = null;
		Iterator iterator = filterColumns.iterator();

		while(iterator.hasNext()) {
			Map<String, Object> info = (Map)iterator.next();
			fieldName = (String)info.get("fieldName");
			if (this.isKeptFilterColumn(fieldName)) {
				cols.add(info);
			}
		}

		filterGrid.setFilterColumns(cols);
	}

	/**
	 * 判断字段是否保留在过滤方案中
	 * @param fieldName 过滤字段名
	 * @return 不在移除列表中时返回true
	 */
	private boolean isKeptFilterColumn(String fieldName) {
		// Only the part before the first dot is compared, e.g. "materialgroup.name" is dropped
		// because "materialgroup" is listed; the set is rebuilt on every call.
		String[] split = fieldName.split("\\.");
		Set<String> removedPros = new HashSet(16);
		removedPros.add("costaccount");
		removedPros.add("org");
		removedPros.add("prdorg");
		removedPros.add("storageorgunit");
		removedPros.add("period");
		removedPros.add("periodyear");
		removedPros.add("materialnum");
		removedPros.add("auxprop");
		removedPros.add("materialgroup");
		removedPros.add("materialgroupnum");
		removedPros.add("submaterialnum");
		removedPros.add("submaterial");
		removedPros.add("submaterialauxprop");
		removedPros.add("level");
		removedPros.add("isleaf");
		removedPros.add("treepath");
		removedPros.add("element");
		removedPros.add("elementnum");
		removedPros.add("subelement");
		removedPros.add("subelementnum");
		return !removedPros.contains(split[0]);
	}
}
