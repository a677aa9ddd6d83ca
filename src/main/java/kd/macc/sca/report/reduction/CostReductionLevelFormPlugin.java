/*
 * Drives the filter form of a leveled cost-reduction report. It narrows each filter field's F7
 * pick list by the chosen cost accounts and organisations, and keeps dependent fields consistent
 * as values change. It also hands a CostReductionRptParam to the query. Choosing cost accounts
 * runs three validators that may revert the choice, then resets organisations, currency and
 * period. The page-cache keys need_prdorg_cache and need_storg_cache, written while checking the
 * reduction dimension, decide whether production and storage organisations are shown and
 * auto-linked. On first bind the form is filled with defaults from the current organisation or
 * from a JSON hpParam, and verifyQuery sets hasquery so the hpParam fill only applies before the
 * first query.
 */
package kd.macc.sca.report.reduction;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PermItemCheckHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;
import kd.macc.sca.report.common.ReportRptHelper;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 成本还原分级表
 */
public class CostReductionLevelFormPlugin extends AbstractReportFormPlugin
		implements BeforeF7SelectListener {

	/**
	 * Log service handed to WriteLogUtils in afterQuery to record each executed query.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);

	/**
	 * Registers this plugin as the F7 listener on eight filter fields. Each one has a matching
	 * case in beforeF7Select, so a new field needs both a registration here and a case there.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		MulBasedataEdit costaccount = this.getControl("mulcostaccount");
		costaccount.addBeforeF7SelectListener(this);
		MulBasedataEdit prdorg = this.getControl("mulprdorg");
		prdorg.addBeforeF7SelectListener(this);
		MulBasedataEdit storageorgunit = this.getControl("mulstorageorgunit");
		storageorgunit.addBeforeF7SelectListener(this);
		MulBasedataEdit period = this.getControl("mulperiod");
		period.addBeforeF7SelectListener(this);
		BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
		materialgrpstd.addBeforeF7SelectListener(this);
		MulBasedataEdit mulmaterialtype = this.getControl("mulmaterialtype");
		mulmaterialtype.addBeforeF7SelectListener(this);
		MulBasedataEdit mulmaterial = this.getControl("mulmaterial");
		mulmaterial.addBeforeF7SelectListener(this);
		MulBasedataEdit mulproduct = this.getControl("mulproduct");
		mulproduct.addBeforeF7SelectListener(this);
	}

	/**
	 * Entity name of the form's model, passed to OrgHelper.getHasPermAccountOrgIds so permission
	 * lookups are keyed to this report.
	 */
	protected String getBillEntityId() {
		return this.getView().getModel().getDataEntityType().getName();
	}

	/**
	 * Narrows the pick list of the field being opened by adding QFilters to the list's own filter
	 * list. Every branch except mulcostaccount needs at least one cost account first; otherwise it
	 * shows a tip and cancels the F7.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent
				.getFormShowParameter();
		// This is the live filter list of the list parameter, so each add below restricts the rows
		// the F7 shows.
		List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
		DynamicObjectCollection costAccounts = this.getModel().getDataEntity()
				.getDynamicObjectCollection("mulcostaccount");
		DynamicObjectCollection orgObjs = this.getModel().getDataEntity()
				.getDynamicObjectCollection("mulorg");
		// Filled per branch from mulorg rows; each row's fbasedataid holds the organisation object
		// whose id is used.
		List<Long> orgList = new ArrayList<>();
		switch (name) {
		case "mulcostaccount":
			// Cost accounts are limited to those enabled for the current app (sca by default)
			// under organisations the user has permission on for this report.
			List<Long> permOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),
					this.getView().getFormShowParameter().getAppId());
			qFilters.add(StartCostHelper.getUseEnabledCostAccountIdsFilter(permOrgIds,
					AppIdHelper.getCurAppNumAndDefaultSca(this.getView())));
			break;
		case "mulprdorg":
			if (CadEmptyUtils.isEmpty(costAccounts)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。",
						"CostReductionLevelFormPlugin_0", "macc-sca-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			} else {
				// Production organisations are the union of the organisations getAllToOrg returns
				// for each selected organisation under codes "10" to "04". For example, org 1
				// giving [5,6] and org 2 giving [6,7] yields {5,6,7}.
				orgList = orgObjs.stream()
						.map(r -> r.getDynamicObject("fbasedataid").getLong("id"))
						.collect(Collectors.toList());
				Iterator<Long> iterator = orgList.iterator();
				Set<Long> prdOrgSet = new HashSet<>(4);
				while (iterator.hasNext()) {
					Long orgId = iterator.next();
					List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId,
							true);
					prdOrgSet.addAll(productOrgs);
				}
				qFilters.add(new QFilter("id", "in", prdOrgSet));
			}
			break;
		case "mulstorageorgunit":
			if (CadEmptyUtils.isEmpty(costAccounts)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。",
						"CostReductionLevelFormPlugin_0", "macc-sca-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			} else {
				DynamicObjectCollection prdorg = this.getModel().getDataEntity()
						.getDynamicObjectCollection("mulprdorg");
				orgList = orgObjs.stream()
						.map(r -> r.getDynamicObject("fbasedataid").getLong("id"))
						.collect(Collectors.toList());
				// If production organisations are chosen, storage organisations are derived from
				// them; otherwise they are derived directly from the selected organisations.
				Set<Long> pdorgSet = prdorg.stream()
						.map(r -> r.getDynamicObject("fbasedataid").getLong("id"))
						.collect(Collectors.toSet());
				Set<Long> stOrgs = new HashSet<>();
				if (!CadEmptyUtils.isEmpty(pdorgSet)) {
					for (Long pdorg : pdorgSet) {
						List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("04", "05", pdorg,
								true);
						stOrgs.addAll(stOrglist);
					}
				} else {
					for (Long orgId : orgList) {
						List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("10", "05", orgId,
								true);
						stOrgs.addAll(stOrglist);
					}
				}
				qFilters.add(new QFilter("id", "in", stOrgs));
			}
			break;
		case "mulperiod":
			if (CadEmptyUtils.isEmpty(costAccounts)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。",
						"CostReductionLevelFormPlugin_0", "macc-sca-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			} else {
				// minSet and maxSet collect start and current period ids across all chosen
				// accounts. Only the smallest start and the largest current are used to bound the
				// id range.
				TreeSet<Long> minSet = new TreeSet<>();
				TreeSet<Long> maxSet = new TreeSet<>();
				Set<Long> periodTypeSet = new HashSet<>();
				List<Long> costAccountIds = costAccounts.stream()
						.map(p -> p.getDynamicObject("fbasedataid").getLong("id"))
						.collect(Collectors.toList());
				// Fills the three collections in place from the system-control rows of the chosen
				// cost accounts.
				this.getUsePeriodFilter(costAccountIds, periodTypeSet, minSet, maxSet);
				// Period ids from different period types cannot share one range, so mixed types
				// cancel the F7. Example: accounts whose starts are 101 and 105 and whose currents
				// are 110 and 108 give the range 101 to 110 within their single type.
				if (periodTypeSet.size() > 1) {
					this.getView().showTipNotification(ResManager.loadKDString(
							"核算期间类型不一致，请选择相同核算期间类型的成本账簿。",
							"CostReductionLevelFormPlugin_1", "macc-sca-report"));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				QFilter filters = new QFilter("periodtype", "in", periodTypeSet);
				filters.and(new QFilter("id", ">=", minSet.first()));
				filters.and(new QFilter("id", "<=", maxSet.last()));
				// 排除调整期
				filters.and(new QFilter("isadjustperiod", "=", false));
				qFilters.add(filters);
			}
			break;
		case "mulproduct":
			if (CadEmptyUtils.isEmpty(costAccounts)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。",
						"CostReductionLevelFormPlugin_0", "macc-sca-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			} else {
				orgList = orgObjs.stream()
						.map(r -> r.getDynamicObject("fbasedataid").getLong("id"))
						.collect(Collectors.toList());
				// Material rows are limited by MatBaseDataFilterHelper to what the selected
				// organisations may use.
				QFilter matOrgFilter = MatBaseDataFilterHelper.getBaseFilter(orgList);
				qFilters.add(matOrgFilter);
				listShowParameter.setF7ClickByFilter(false);
			}
			break;
		case "materialgrpstd":
			if (CadEmptyUtils.isEmpty(costAccounts)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。",
						"CostReductionLevelFormPlugin_0", "macc-sca-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			} else {
				orgList = orgObjs.stream()
						.map(r -> r.getDynamicObject("fbasedataid").getLong("id"))
						.collect(Collectors.toList());
				// The bd service returns the ids of material classification standards usable by
				// the selected organisations, and only those ids are listed.
				Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd",
						"IMasterDataStandardService", "getGroupStandardByOrgs",
						new Object[] { "bd_material", orgList, true });
				qFilters.add(new QFilter("id", "in", ids));
			}
			break;
		case "mulmaterialtype":
			DynamicObject materialgrpstd = (DynamicObject) this.getModel()
					.getValue("materialgrpstd");
			// The standard is checked before the cost accounts, so with both missing the user sees
			// the standard tip first.
			if (materialgrpstd == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。",
						"CostReductionLevelFormPlugin_2", "macc-sca-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			} else {
				if (CadEmptyUtils.isEmpty(costAccounts)) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。",
							"CostReductionLevelFormPlugin_0", "macc-sca-report"));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				orgList = orgObjs.stream()
						.map(r -> r.getDynamicObject("fbasedataid").getLong("id"))
						.collect(Collectors.toList());
				// Groups come from the bd service for the chosen standard and organisations.
				// useOrgs and groupStandard are also passed as custom params to the list form.
				QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd",
						"bd", "IMasterDataStandardService", "getGroupByOrgs",
						new Object[] { "bd_material", orgList, materialgrpstd.getPkValue(), false });
				qFilters.add(serviceResponse);
				Map<String, Object> params = new HashMap<>(2);
				params.put("useOrgs", orgList);
				listShowParameter.setCustomParams(params);
				listShowParameter.setCustomParam("groupStandard", materialgrpstd.getPkValue());
				listShowParameter.setF7ClickByFilter(false);
			}
			break;
		case "mulmaterial":
			DynamicObject materialGroupStandard = (DynamicObject) this.getModel()
					.getValue("materialgrpstd");
			if (materialGroupStandard == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。",
						"CostReductionLevelFormPlugin_2", "macc-sca-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			} else {
				if (CadEmptyUtils.isEmpty(costAccounts)) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择成本账簿。",
							"CostReductionLevelFormPlugin_0", "macc-sca-report"));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				orgList = orgObjs.stream()
						.map(r -> r.getDynamicObject("fbasedataid").getLong("id"))
						.collect(Collectors.toList());
				Map<String, Object> params = new HashMap<>(2);
				params.put("useOrgs", orgList);
				listShowParameter.setCustomParams(params);
				// An extra classification filter is added when material groups are chosen, or when
				// the standard's id differs from the fixed id in the condition below; otherwise
				// only the organisation params apply.
				DynamicObjectCollection mulmaterialtype = (DynamicObjectCollection) this.getModel()
						.getValue("mulmaterialtype");
				// 物料分组的过滤条件
				if (!CollectionUtils.isEmpty(mulmaterialtype)
						|| (materialGroupStandard != null && materialGroupStandard.getLong("id") != 730148448254487552L)) {
					// 按照多个物料组过滤
					qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulmaterialtype,
							false, materialGroupStandard));
				}
				listShowParameter.setF7ClickByFilter(false);
			}
			break;
		}
	}

	/**
	 * Collects, for each system-control row of the given accounts, its period type, start period
	 * and current period into the caller's sets. The results are returned through these mutable
	 * arguments, and the sets are left untouched when no rows exist.
	 */
	public void getUsePeriodFilter(List<Long> costAccountIds, Set<Long> periodTypeSet,
			TreeSet<Long> minSet, TreeSet<Long> maxSet) {
		DynamicObjectCollection periodObjs = PeriodHelper.getSysCtrlEntity(costAccountIds);
		if (!periodObjs.isEmpty()) {
			for (DynamicObject periodObj : periodObjs) {
				periodTypeSet.add(periodObj.getLong("periodtype"));
				minSet.add(periodObj.getLong("startperiod"));
				maxSet.add(periodObj.getLong("currentperiod"));
			}
		}
	}

	/**
	 * 报表默认显示数据
	 */
	@Override
	public void beforeBindData(EventObject e) {
		// Opening without hpParam takes the default organisation, account, period and currency.
		// With hpParam, afterBindData fills the fields instead.
		super.beforeBindData(e);
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String openParamStr = (String) fsp.getCustomParam("hpParam");
		if (CadEmptyUtils.isEmpty(openParamStr)) {
			//默认初始数据
			this.initData();
		}
		// These three fields are hidden on every bind. Nothing in this class makes them visible
		// again; only mulprdorg is re-shown, by validateCostReductCalDimension.
		this.getView().setVisible(Boolean.FALSE,
				new String[] { "mulstorageorgunit", "viewtransincost", "viewpurcost" });
	}

	/**
	 * Applies the hpParam JSON (orgId, costaccountId, periodId, currency, materials) only while
	 * hasquery is not set. Each value is written and its control refreshed so the filter panel
	 * shows it.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String openParamStr = (String) fsp.getCustomParam("hpParam");
		// hasquery is set in verifyQuery, so once any query has been attempted, rebinding no
		// longer overwrites the user's filters with the hpParam values.
		if (!CadEmptyUtils.isEmpty(openParamStr) && !"true".equals(this.getPageCache().get("hasquery"))) {
			JSONObject param = JSONObject.fromObject(openParamStr);
			this.getModel().setValue("mulorg", new Object[] {param.getLong("orgId") });
			this.getModel().setValue("mulcostaccount", new Object[] { param.getLong("costaccountId") });
			this.getModel().setValue("mulperiod", new Object[] { param.getLong("periodId") });
			this.getModel().setValue("qcurrency", param.getLong("currency"));
			this.getModel().setValue("mulproduct",param.getJSONArray("materials").toArray());
			this.getView().updateView("mulorg");
			this.getView().updateView("mulcostaccount");
			this.getView().updateView("mulperiod");
			this.getView().updateView("qcurrency");
			this.getView().updateView("mulproduct");
			//存在默认过滤方案用默认的，否则用参数进来的赋默认条件
			if(ReportRptHelper.getDefaultfilterScheme(getView())==null) {
				this.showQty(this.getModel().getDataEntity());
				ReportFilter filter = this.getControl("reportfilterap");
				filter.search();
				return;
			}
		}
		this.showQty(this.getModel().getDataEntity());
	}

	/**
	 * Gate before each query: checks the required fields, then that every chosen cost account is
	 * enabled for the current app. On success it stores the built parameter in the query's custom
	 * params under the CostReductionRptParam class name.
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// Set before validation, so even a rejected query stops later binds from reapplying
		// hpParam.
		this.getPageCache().put("hasquery","true");
		List<String> pros = Lists.newArrayList("mulcostaccount", "mulorg", "qcurrency", "mulperiod",
				"mulproduct", "materialgrpstd");
		boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
		if (!isPass) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写必填内容。",
					"CostReductionLevelFormPlugin_3", "macc-sca-report"));
			return false;
		}
		CostReductionRptParam costReductionItemParam = this
				.buildCostReductionItemParam(this.getModel().getDataEntity());
		// 校验成本账簿是否启用
		String appNum = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
		// Any single account outside the enabled set rejects the whole query. The tip names actual
		// cost for app aca and standard cost for every other app.
		Set<Long> enabledCostAccountIds = StartCostHelper
				.getEnabledCostAccount(appNum);
		for (Long costaccountId : costReductionItemParam.getCostAccountIds()) {
			if (!enabledCostAccountIds.contains(costaccountId)) {
				if ("aca".equals(appNum)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("选择的成本账簿未启用实际成本核算，请重新选择。",
									"CostReductionLevelFormPlugin_10", "macc-sca-report"));
				} else {
					this.getView().showTipNotification(
							ResManager.loadKDString("选择的成本账簿未启用标准成本核算，请重新选择。",
									"CostReductionLevelFormPlugin_11", "macc-sca-report"));
				}
				return false;
			}
		}
		// The report's data side is expected to read the parameter back by this same key.
		this.getQueryParam().getCustomParam().put(CostReductionRptParam.class.getName(),
				costReductionItemParam);
		return true;
	}

	/**
	 * 设置数量显示列
	 * 
	 * @param dataEntity
	 */
	private void showQty(DynamicObject dataEntity) {
		// Rebuilds showqtycols from its current keys: each toggle adds its whole column group when
		// on and removes it when off, and the result is written back as a comma-joined string.
		boolean viewTotal = dataEntity.getBoolean("viewtotal");
		boolean viewtransincost = dataEntity.getBoolean("viewtransincost");
		boolean viewpurcost = dataEntity.getBoolean("viewpurcost");
		String showQtyCols = this.getModel().getDataEntity().getString("showqtycols");
		Set<String> showQtyCol = this.getSelectKeyHashSet(showQtyCols);
		if (viewTotal) {
			// 显示合计
			showQtyCol.addAll(CostReductionRptSourceCf.SUM_GROUP);
		} else {
			showQtyCol.removeAll(CostReductionRptSourceCf.SUM_GROUP);
		}
		if (viewtransincost) {
			// 显示转入
			showQtyCol.addAll(CostReductionRptSourceCf.TRANSIN_GROUP);
		} else {
			showQtyCol.removeAll(CostReductionRptSourceCf.TRANSIN_GROUP);
		}
		if (viewpurcost) {
			// 显示成本还原（采购）拆分表
			showQtyCol.addAll(CostReductionRptSourceCf.PUR_GROUP);
		} else {
			showQtyCol.removeAll(CostReductionRptSourceCf.PUR_GROUP);
		}
		// Each key is followed by a comma, so the stored value ends with ",". The order follows
		// HashSet iteration and is not stable.
		StringBuilder sb = new StringBuilder();
		for (String field : showQtyCol) {
			sb.append(field).append(",");
		}
		this.getModel().setValue("showqtycols", sb.toString());
		this.getView().updateView("showqtycols");
	}

	/**
	 * Splits a comma-joined key list into a set. Null or empty input gives an empty set. A leading
	 * or doubled comma yields "" entries, which are removed; for example ",qty,,amt" gives {qty,
	 * amt}.
	 */
	private Set<String> getSelectKeyHashSet(String selectKey) {
		Set<String> selectSet = null;
		if (!StringUtils.isEmpty(selectKey)) {
			selectSet = new HashSet<>(Arrays.asList(selectKey.split(",")));
			selectSet.remove("");
		} else {
			selectSet = new HashSet<>(10);
		}
		return selectSet;
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		// Writes an operation log after each query, with the localized operation and report names
		// and the sca_costreditemrpt entity.
		super.afterQuery(queryParam);
		// 写日志
		String opType = ResManager.loadKDString("查询", "CostReductionLevelFormPlugin_4",
				"macc-sca-report");
		String checkType = ResManager.loadKDString("成本还原分级表",
				"CostReductionLevelFormPlugin_5", "macc-sca-report");
		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType,
				"sca_costreditemrpt", this.getModel());
	}

	/**
	 * 初始化数据，默认当前组织、成本账簿最新期间、账簿币别
	 */
	private void initData() {
		// Leaves existing organisations alone; defaults are only applied when mulorg is empty.
		DynamicObjectCollection org = this.getModel().getDataEntity()
				.getDynamicObjectCollection("mulorg");
		if (!CadEmptyUtils.isEmpty(org)) {
			return;
		}
		// The current organisation becomes the default only if checkOrgFunction accepts it with
		// "10" and it is among the organisations the user may use for this report.
		long currentOrgId = RequestContext.getOrCreate().getOrgId();
		boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
		List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),
				this.getView().getFormShowParameter().getAppId());
		if (isaccount && permAccountOrgIds.contains(currentOrgId)) {
			Object[] orgCol = { currentOrgId };
			this.getModel().setValue("mulorg", orgCol);
		}
		// Re-read after setValue so setCostAccount sees the new value. It still clears account,
		// period and currency when no default was set.
		org = this.getModel().getDataEntity().getDynamicObjectCollection("mulorg");
		this.setCostAccount(org);
	}

	/**
	 * 设置默认的成本账簿所属组织与成本账簿
	 * 
	 * @param org
	 */
	private void setCostAccount(DynamicObjectCollection org) {
		// Defaults the cost account from the first organisation, then derives currency and period
		// from it. If the organisation has no account, the organisation, account and period are
		// all cleared.
		if (CadEmptyUtils.isEmpty(org)) {
			// 为空则清空成本账簿、核算期间和币别
			this.getModel().setValue("mulcostaccount", null);
			this.getModel().setValue("mulperiod", null);
			this.getModel().setValue("qcurrency", null);
			return;
		}
		Object[] costAccountCol = new Object[1];
		String appNum = this.getView().getFormShowParameter().getAppId();
		Long orgId = org.get(0).getDynamicObject("fbasedataid").getLong("id");
		Long costAccount = StartCostHelper.getCostAccountByOrg(orgId, appNum);
		if (!CadEmptyUtils.isEmpty(costAccount)) {
			costAccountCol[0] = costAccount;
			this.getModel().setValue("mulcostaccount", costAccountCol);
			Set<Long> costAccIdSet = new HashSet<>(16);
			costAccIdSet.add(costAccount);
			// Passing a null old value means a dimension mismatch here resets the account to null
			// rather than to a previous choice. The call also sets the page-cache flags that
			// control production and storage organisation visibility.
			this.validateCostReductCalDimension(costAccIdSet, null);
		} else {
			this.getModel().setValue("mulcostaccount", null);
			this.getModel().setValue("mulperiod", null);
			this.getModel().setValue("mulorg", null);
		}
		// 根据账簿去校验币别
		this.setCurrency();
		if (costAccount != null) {
			// 当成本账簿有值时，去取核算期间
			this.setPeriod();
		}
	}

	/**
	 * Only export operations are checked, and only when cost accounts are chosen. The user must
	 * hold the fixed permission item for every selected organisation, or the export is cancelled.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		DynamicObjectCollection mulCostAccount = (DynamicObjectCollection) this.getModel()
				.getValue("mulcostaccount");
		if (CadEmptyUtils.isEmpty(mulCostAccount)) {
			return;
		}
		if ("exportexcel".equals(operateKey) || "syncexportexcel".equals(operateKey)) {
			// 进行权限校验
			Set<Long> orgIds = new HashSet<>(10);
			DynamicObjectCollection mulorg = (DynamicObjectCollection) this.getModel()
					.getValue("mulorg");
			if (mulorg != null) {
				mulorg.forEach(p -> orgIds.add(p.getDynamicObject("fbasedataid").getLong("id")));
			}
			String appNum = this.getView().getFormShowParameter().getAppId();
			if (!PermItemCheckHelper.isAllPerm(
					this.getView().getModel().getDataEntityType().getName(), "47150e89000000ac",
					appNum, orgIds)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("无“成本还原分级表”的“查询”权限，请联系管理员。",
								"CostReductionLevelFormPlugin_6", "macc-sca-report"));
				// 阻断后续事件
				args.setCancel(true);
				return;
			}
		}
	}

	/**
	 * 成本账簿具有多币别处理，需要取对应账簿下采用的核算政策的币别
	 */
	private void setCurrency() {
		// Only the first chosen cost account is used. Its calculation policies must yield exactly
		// one currency, which then becomes qcurrency.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObjectCollection costaccount = dataEntity
				.getDynamicObjectCollection("mulcostaccount");
		if (CadEmptyUtils.isEmpty(costaccount)) {
			this.getModel().setValue("qcurrency", null);
			return;
		}
		Set<Long> costAccIdSet = new HashSet<>(1);
		costAccIdSet.add(costaccount.get(0).getDynamicObject("fbasedataid")
				.getLong("id"));
		Set<Long> calpolicySet = StartCostHelper.getCalPolicyByCostAccount(costAccIdSet);
		if (CadEmptyUtils.isEmpty(calpolicySet)) {
			this.getModel().setValue("qcurrency", null);
			return;
		}
		DynamicObjectCollection currencyCol = StartCostHelper.getCurrencyByCalPolicy(calpolicySet);
		if (CadEmptyUtils.isEmpty(currencyCol)) {
			this.getModel().setValue("qcurrency", null);
			return;
		}
		Set<Long> currencySet = currencyCol.stream().map(r -> r.getLong("currency"))
				.collect(Collectors.toSet());
		// No policies or no currency rows clear qcurrency. More than one distinct currency shows a
		// tip and leaves qcurrency as it was; for example, currencies {1, 2} keep the previous
		// value.
		if (CadEmptyUtils.isEmpty(currencySet)) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"成本账簿币种不一致，请选择相同币种的成本账簿", "CostReductionLevelFormPlugin_7", "macc-sca-report"));
			return;
		}
		if (currencySet.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"成本账簿币种不一致，请选择相同币种的成本账簿", "CostReductionLevelFormPlugin_7", "macc-sca-report"));
			return;
		}
		this.getModel().setValue("qcurrency", currencySet.toArray()[0]);
	}

	/**
	 * 设置核算期间，默认传入的对应核算组织+成本账簿下的核算期间要素域中会有最新期间
	 */
	private void setPeriod() {
		// Uses the first organisation and first cost account to read the account's current period
		// from cal_sysctrlentity and select it. If no row matches, mulperiod keeps its value.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObjectCollection org = dataEntity.getDynamicObjectCollection("mulorg");
		if (CadEmptyUtils.isEmpty(org)) {
			return;
		}
		DynamicObjectCollection costAccount = dataEntity
				.getDynamicObjectCollection("mulcostaccount");
		if (CadEmptyUtils.isEmpty(costAccount)) {
			this.getModel().setValue("mulperiod", null);
			this.getView().updateView("mulperiod");
			return;
		}
		Long orgId = org.get(0).getDynamicObject("fbasedataid").getLong("id");
		Long costAccountId = costAccount.get(0)
				.getDynamicObject("fbasedataid").getLong("id");
		QFilter qfOrg = new QFilter("org", "=", orgId);
		QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
		DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity",
				"entry.currentperiod currentperiod", new QFilter[] { qfOrg, qfCostAccount });
		if (res != null) {
			Long currentperiod = res.getLong("currentperiod");
			Object[] periodIds = new Object[1];
			periodIds[0] = currentperiod;
			this.getModel().setValue("mulperiod", periodIds);
			this.getView().updateView("mulperiod");
		}
	}

	/**
	 * Reacts to filter edits. Only the first change-set entry is read, so the new and old values
	 * refer to one change.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyname = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		switch (propertyname) {
		case "mulcostaccount":
			if (newValue == null) {
				// 成本账簿为空，核算期间也置空
				this.getModel().setValue("mulperiod", null);
			}
			// All three validators run every time, so several tips can appear. Each one that fails
			// sets mulcostaccount back to the old value itself.
			if (newValue instanceof DynamicObjectCollection) {
				DynamicObjectCollection costAccountCol = (DynamicObjectCollection) newValue;
				Set<Long> costAccIdSet = costAccountCol.stream()
						.map(r -> r.getDynamicObject("fbasedataid").getLong("id"))
						.collect(Collectors.toSet());
				// calorg of each chosen account, used to reset the organisations when all checks
				// pass.
				Set<Long> orgIdSet = costAccountCol.stream()
						.map(r -> r.getDynamicObject("fbasedataid").getLong("calorg.id"))
						.collect(Collectors.toSet());
				// 选择成本账簿时，若存在币别不同，需要提示
				boolean isCurrencyMismatch = this.validateCurrencyWhenChooseCostAcc(costAccIdSet,
						oldValue);
				// 若核算期间类型不一致，需要提示
				boolean isPeriodTypeMismatch = this.validatePeriodTypeWhenChooseCostAcc(costAccIdSet,
						oldValue);
				// 选择成本账簿时，检验系统参数成本还原核算维度是否一致，若不一致不允许选择该账簿
				boolean isSysParamMismatch = this.validateCostReductCalDimension(costAccIdSet,
						oldValue);
				// Only when all checks pass are dependents reset: if old and new accounts share no
				// id, period, production and storage organisations are cleared. For example, old
				// {A,B} to new {B,C} keeps them, while {A,B} to {C} clears them.
				if (!isCurrencyMismatch && !isPeriodTypeMismatch && !isSysParamMismatch) {
					if (oldValue instanceof DynamicObjectCollection) {
						// 新旧成本账簿没有交集时
						Set<Long> oldSet = ((DynamicObjectCollection) oldValue).stream()
								.map(r -> r.getDynamicObject("fbasedataid").getLong("id"))
								.collect(Collectors.toSet());
						oldSet.retainAll(costAccIdSet);
						if (oldSet.size() == 0) {
							// 才清空核算期间、生产组织、仓库组织
							this.getModel().setValue("mulperiod", null);
							this.getModel().setValue("mulprdorg", null);
							this.getModel().setValue("mulstorageorgunit", null);
						}
					}
					// mulorg is replaced by the distinct calorg ids of the chosen accounts, so
					// organisations always follow the accounts.
					this.getModel().setValue("mulorg", orgIdSet.toArray());
					this.getView().updateView("mulorg");
				}
			}
			// Runs even after a failed check, so currency and period are recomputed from whatever
			// account value remains.
			this.setCurrency();
			this.setPeriod();
			break;
		case "materialgrpstd":
			// 物料分类标准 更改 其它联动清空
			this.getModel().setValue("mulmaterialtype", null);
			this.getModel().setValue("mulmaterial", null);
			break;
		case "mulmaterialtype":
			// 物料组 更改 其它联动清空
			this.getModel().setValue("mulmaterial", null);
			break;
		case "mulprdorg":
			// need_storg_cache is set by validateCostReductCalDimension. When it is "Y" and one
			// production organisation maps to exactly one storage organisation, that storage
			// organisation is filled in automatically and the method returns.
			if ("Y".equals(this.getPageCache().get("need_storg_cache"))) {
				DynamicObjectCollection prdorg = this.getModel().getDataEntity()
						.getDynamicObjectCollection("mulprdorg");
				List<Long> pdorgList = prdorg.stream()
						.map(r -> r.getDynamicObject("fbasedataid").getLong("id"))
						.collect(Collectors.toList());
				if (prdorg.size() == 1) {
					List<Long> stOrglist = OrgUnitServiceHelper.getAllToOrg("04", "05",
							pdorgList.get(0), true);
					if (stOrglist.size() == 1) {
						DynamicObjectCollection stCol = this.getModel().getDataEntity()
								.getDynamicObjectCollection("mulstorageorgunit");
						// The storage rows are cleared before loading. If the cache load returns
						// nothing, control falls through to the clear below.
						stCol.clear();
						Map<Object, DynamicObject> stOrgDynMap = BusinessDataServiceHelper
								.loadFromCache(stOrglist.toArray(), "bos_org");
						if (stOrgDynMap.size() > 0) {
							DynamicObject newRow = stCol.addNew();
							newRow.set("fbasedataid", stOrgDynMap.get(stOrglist.get(0)));
							this.getView().updateView("mulstorageorgunit");
							return;
						}
					}
				}
			}
			// 其余情况清空仓库组织
			this.getModel().setValue("mulstorageorgunit", null);
			this.getView().updateView("mulstorageorgunit");
			break;
		case "mulstorageorgunit":
			DynamicObjectCollection stCol = this.getModel().getDataEntity()
					.getDynamicObjectCollection("mulstorageorgunit");
			DynamicObjectCollection prdorg = this.getModel().getDataEntity()
					.getDynamicObjectCollection("mulprdorg");
			// Reverse link: one storage organisation with no production organisation chosen fills
			// production from getAllToOrg("05", "04") when exactly one result comes back. Any
			// other case leaves production untouched.
			if (stCol.size() == 1 && prdorg.size() == 0) {
				// 取出所有仓库组织
				List<Long> stList = stCol.stream()
						.map(r -> r.getDynamicObject("fbasedataid").getLong("id"))
						.collect(Collectors.toList());
				// 只取第一个仓库组织对应的生产组织
				List<Long> pdOrglist = OrgUnitServiceHelper.getAllToOrg("05", "04", stList.get(0),
						true);
				if (pdOrglist.size() == 1) {
					prdorg.clear();
					Map<Object, DynamicObject> pdOrgDynMap = BusinessDataServiceHelper.loadFromCache(
							pdOrglist.toArray(), "bos_org");
					if (pdOrgDynMap.size() > 0) {
						DynamicObject newRow = prdorg.addNew();
						newRow.set("fbasedataid", pdOrgDynMap.get(pdOrglist.get(0)));
						this.getView().updateView("mulprdorg");
					}
				}
			}
			break;
		// Each of the three toggles only rebuilds the showqtycols key list. The column groups
		// themselves are hidden in afterCreateColumn.
		case "viewtotal":
			this.showQty(this.getModel().getDataEntity());
			break;
		case "viewtransincost":
			this.showQty(this.getModel().getDataEntity());
			break;
		case "viewpurcost":
			this.showQty(this.getModel().getDataEntity());
			break;
		}
	}

	/**
	 * 选择成本账簿时，进行校验系统参数中的成本还原核算维度是否相同，若不同则不允许选择该账簿
	 * 
	 * @param costAccIdSet
	 * @param oldValue
	 * @return
	 */
	private boolean validateCostReductCalDimension(Set<Long> costAccIdSet, Object oldValue) {
		// Returns true only when the accounts' system parameters give more than one distinct
		// reduction dimension; it then reverts the account selection. Otherwise it returns false,
		// after setting the production and storage visibility and page flags from the parameters.
		// With no parameter rows, nothing changes.
		DynamicObjectCollection resCol = SysParamHelper
				.getRestoreCalcRangeByCostAccount(costAccIdSet);
		if (!CadEmptyUtils.isEmpty(resCol)) {
			Set<String> restoredimensionSet = resCol.stream()
					.map(r -> r.getString("restoredimension")).collect(Collectors.toSet());
			Set<String> restorecalcrangeSet = resCol.stream()
					.map(r -> r.getString("restorecalcrange")).collect(Collectors.toSet());
			if (restoredimensionSet.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"成本账簿的实际成本还原计算维度不一致，请重新选择。",
						"CostReductionLevelFormPlugin_8", "macc-sca-report"));
				this.getModel().setValue("mulcostaccount", oldValue);
				// 只要和系统参数中的不一致则放开生产组织隐藏
				this.getView().setVisible(Boolean.TRUE, new String[] { "mulprdorg" });
				return true;
			}
			// 只传入一个账簿时，取系统参数中的还原计算维度，若为按生产订单B的，则放开生产组织隐藏
			String[] array = restoredimensionSet.toArray(new String[0]);
			if (array.length == 1) {
				String restoreDimension = array[0];
				if ("B".equals(restoreDimension)) {
					this.getView().setVisible(Boolean.TRUE, new String[] { "mulprdorg" });
					this.getPageCache().put("need_prdorg_cache", "Y");
				} else {
					// 否则生产组织一直不可见，即使缓存了
					this.getView().setVisible(Boolean.FALSE, new String[] { "mulprdorg" });
					this.getModel().setValue("mulprdorg", null);
					this.getPageCache().put("need_prdorg_cache", "N");
				}
			}
			// 全启用单据转储并且已选择按生产组织分组，才可能显示仓库组织字段，否则一直不显示
			boolean allviewtransincost = true;
			// 全启用单据转储
			for (String restorecalcrange : restorecalcrangeSet) {
				if (!restorecalcrange.contains(SysParamEnum.RESTORECALCRANGE_TRANSDIRBILL.getValue())) {
					allviewtransincost = false;
					break;
				}
			}
			if (allviewtransincost && "Y".equals(this.getPageCache().get("need_prdorg_cache"))) {
				// 选择生产组织时需联动仓库组织
				this.getPageCache().put("need_storg_cache", "Y");
				// return是否存在不一致
				return false;
			}
			// In every other case storage linking is turned off and the storage field is hidden
			// and cleared.
			this.getPageCache().put("need_storg_cache", "N");
			// 仓库组织字段一直不显示
			this.getView().setVisible(Boolean.FALSE, new String[] { "mulstorageorgunit" });
			this.getModel().setValue("mulstorageorgunit", null);
			return false;
		}
		return false;
	}

	/**
	 * 成本账簿币别不一致提示
	 * 
	 * @param costAccIdSet
	 * @param oldValue
	 * @return
	 */
	private boolean validateCurrencyWhenChooseCostAcc(Set<Long> costAccIdSet, Object oldValue) {
		// Delegates the currency comparison to StartCostHelper. On mismatch it restores the
		// previous accounts and returns true, which blocks the dependent resets in
		// propertyChanged.
		Boolean isCurrencyMismatch = StartCostHelper.validateCurrencyWhenChooseCostAcc(costAccIdSet);
		if (isCurrencyMismatch) {
			this.getView().showTipNotification(
					ResManager.loadKDString("成本账簿币别不一致，请选择相同币别的成本账簿。",
							"CostReductionLevelFormPlugin_9", "macc-sca-report"));
			this.getModel().setValue("mulcostaccount", oldValue);
			return true;
		}
		return false;
	}

	/**
	 * 成本账簿核算期间类型
	 * 
	 * @param costAccIdSet
	 * @param oldValue
	 * @return
	 */
	private boolean validatePeriodTypeWhenChooseCostAcc(Set<Long> costAccIdSet, Object oldValue) {
		// Copies the ids into a list for PeriodHelper. More than one distinct period type among
		// the system-control rows restores the old accounts and returns true.
		List<Long> costAccountIds = new ArrayList<>(costAccIdSet.size());
		costAccountIds.addAll(costAccIdSet);
		DynamicObjectCollection periodObjs = PeriodHelper.getSysCtrlEntity(costAccountIds);
		if (!CadEmptyUtils.isEmpty(periodObjs)) {
			Set<Long> periodtypeSet = periodObjs.stream().map(r -> r.getLong("periodtype"))
					.collect(Collectors.toSet());
			if (periodtypeSet != null && periodtypeSet.size() > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("核算期间类型不一致，请选择相同核算期间类型的成本账簿。",
								"CostReductionLevelFormPlugin_1", "macc-sca-report"));
				this.getModel().setValue("mulcostaccount", oldValue);
				return true;
			}
		}
		return false;
	}

	/**
	 * 根据参数设置列表动态列是否显示
	 * 
	 * @param event
	 */
	@Override
	public void afterCreateColumn(CreateColumnEvent event) {
		// Hides each child of the transfer-in group when viewtransincost is off and each child of
		// the purchase group when viewpurcost is off. Every child of these two groups must be a
		// ReportColumn for the cast to hold.
		super.afterCreateColumn(event);
		List<AbstractReportColumn> columns = event.getColumns();
		boolean viewtransincost = this.getModel().getDataEntity().getBoolean("viewtransincost");
		boolean viewpurcost = this.getModel().getDataEntity().getBoolean("viewpurcost");
		for (AbstractReportColumn col : columns) {
			if (col instanceof ReportColumnGroup) {
				ReportColumnGroup reportColumnGroup = (ReportColumnGroup) col;
				if ("entryfieldgroupaptransin".equals(reportColumnGroup.getFieldKey())) {
					for (AbstractReportColumn subcol : reportColumnGroup.getChildren()) {
						ReportColumn subcolRc = (ReportColumn) subcol;
						subcolRc.setHide(!viewtransincost);
					}
				} else if ("entryfieldgroupappur".equals(reportColumnGroup.getFieldKey())) {
					for (AbstractReportColumn subcol : reportColumnGroup.getChildren()) {
						ReportColumn subcolRc = (ReportColumn) subcol;
						subcolRc.setHide(!viewpurcost);
					}
				}
			}
		}
	}

	/**
	 * 构建成本还原分级表报表参数
	 * 
	 * @param dataEntity
	 * @return
	 */
	private CostReductionRptParam buildCostReductionItemParam(DynamicObject dataEntity) {
		// Copies each filter field's ids onto the parameter. Empty collections leave that setter
		// uncalled, so the parameter keeps its own default.
		CostReductionRptParam param = new CostReductionRptParam();
		DynamicObjectCollection mulCostAccount = dataEntity
				.getDynamicObjectCollection("mulcostaccount");
		if (!mulCostAccount.isEmpty()) {
			// 多成本账簿
			param.setCostAccountIds(mulCostAccount.stream()
					.map(p -> p.getDynamicObject("fbasedataid").getLong("id"))
					.collect(Collectors.toList()));
		}

		DynamicObjectCollection mulOrg = dataEntity.getDynamicObjectCollection("mulorg");
		if (!mulOrg.isEmpty()) {
			param.setOrgIds(mulOrg.stream()
					.map(p -> p.getDynamicObject("fbasedataid").getLong("id"))
					.collect(Collectors.toList()));
		}
		DynamicObjectCollection mulPrdOrg = dataEntity.getDynamicObjectCollection("mulprdorg");
		if (!mulPrdOrg.isEmpty()) {
			param.setPrdOrgIds(mulPrdOrg.stream()
					.map(p -> p.getDynamicObject("fbasedataid").getLong("id"))
					.collect(Collectors.toList()));
		}
		DynamicObjectCollection mulStorageOrgUnit = dataEntity
				.getDynamicObjectCollection("mulstorageorgunit");
		if (!mulStorageOrgUnit.isEmpty()) {
			param.setStorageOrgUnitIds(mulStorageOrgUnit.stream()
					.map(p -> p.getDynamicObject("fbasedataid").getLong("id"))
					.collect(Collectors.toList()));
		}
		// 币种
		DynamicObject currency = dataEntity.getDynamicObject("qcurrency");
		if (currency != null) {
			param.setCurrencyId(currency.getLong("id"));
			// 查询金额的小数位
			param.setAmtPrecision(currency.getInt("amtprecision"));
			// 查询单价的小数位
			param.setPricePrecision(currency.getInt("priceprecision"));
		}
		DynamicObjectCollection mulPeriod = dataEntity.getDynamicObjectCollection("mulperiod");
		if (!mulPeriod.isEmpty()) {
			param.setPeriodids(mulPeriod.stream()
					.map(p -> p.getDynamicObject("fbasedataid").getLong("id"))
					.collect(Collectors.toList()));
		}
		DynamicObjectCollection mulProduct = dataEntity.getDynamicObjectCollection("mulproduct");
		if (!mulProduct.isEmpty()) {
			param.setMulProductIds(mulProduct.stream()
					.map(p -> p.getDynamicObject("fbasedataid").getLong("id"))
					.collect(Collectors.toList()));
		}
		DynamicObject materialGrpStd = dataEntity.getDynamicObject("materialgrpstd");
		if (materialGrpStd != null) {
			// 物料分组
			param.setMaterialGrpStd(materialGrpStd);
			param.setMaterialGrpStdId(materialGrpStd.getLong("id"));
		}
		DynamicObjectCollection mulMaterialTypes = dataEntity
				.getDynamicObjectCollection("mulmaterialtype");
		if (!mulMaterialTypes.isEmpty()) {
			// 物料分类
			param.setMaterialGroup(mulMaterialTypes);
			// 物料分类ids
			param.setMulMaterialGroupId(mulMaterialTypes.stream()
					.map(p -> p.getDynamicObject("fbasedataid").getLong("id"))
					.collect(Collectors.toList()));
		}
		DynamicObjectCollection mulMaterial = dataEntity.getDynamicObjectCollection("mulmaterial");
		if (!mulMaterial.isEmpty()) {
			param.setMulMaterialIds(mulMaterial.stream()
					.map(p -> p.getDynamicObject("fbasedataid").getLong("id"))
					.collect(Collectors.toList()));
		}
		// 仅合计行
		param.setOlnySumRow(dataEntity.getBoolean("onlysumrow"));
		// 顶级展示合计
		param.setTopSumRow(dataEntity.getBoolean("topsumrow"));
		// 显示转入
		param.setViewTransinCost(dataEntity.getBoolean("viewtransincost"));
		// 显示成本还原（采购）拆分表
		param.setViewPurCost(dataEntity.getBoolean("viewpurcost"));
		// 显示合计项目
		param.setViewTotal(dataEntity.getBoolean("viewtotal"));
		// 分级表标识及显示层级
		param.setLevelRpt(true);
		// levelRpt is always true for this form. displaylevel is passed as read, with no range
		// check here.
		param.setDisplayLevel(dataEntity.getInt("displaylevel"));
		param.setAppnum(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
		// Splits the comma-joined key columns and skips empty parts; for example "a,,b" adds a and
		// b to the list held by the parameter.
		String subshowkeycolStr = dataEntity.getString("subshowkeycols");
		if (!StringUtils.isEmpty(subshowkeycolStr)) {
			String[] keyCols = subshowkeycolStr.split(",");
			for (String col : keyCols) {
				if (!StringUtils.isEmpty(col)) {
					param.getSubShowKeyCols().add(col);
				}
			}
		}
		return param;
	}

	/**
	 * 根据数据模型根据指定参数过滤动态表单过滤条件。
	 * 
	 * @param e 事件对象
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void afterCreateNewData(EventObject e) {
		// Rebuilds the common filter's column list, keeping only columns whose field name passes
		// isKeptFilterColumn, so fields already covered by the dedicated filters are not offered
		// twice.
		super.afterCreateNewData(e);
		// Drops filter columns of the common filter whose first path segment is in the list in
		// isKeptFilterColumn.
		FilterGrid filterGrid = this.getView().getControl("commonfs");
		List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
		List<Map<String, Object>> cols = new ArrayList<>(filterColumns.size());
		String fieldName = null;
		for (Map<String, Object> info : filterColumns) {
			fieldName = (String) info.get("fieldName");
			if (isKeptFilterColumn(fieldName)) {
				cols.add(info);
			}
		}
		filterGrid.setFilterColumns(cols);
	}

	/**
	 * 过滤字段
	 * 
	 * @param fieldName
	 * @return true：不过滤，false：过滤
	 */
	private boolean isKeptFilterColumn(String fieldName) {
		// Compares only the part before the first dot: "material.number" is dropped because
		// "material" is listed, while a field whose first part is not in the set is kept. The set
		// is rebuilt on every call.
		String[] split = fieldName.split("\\.");
		Set<String> removedPros = new HashSet<>(16);
		// 账簿
		removedPros.add("costaccount");
		// 组织
		removedPros.add("org");
		// 生产组织
		removedPros.add("prdorg");
		// 仓库组织
		removedPros.add("storageorgunit");
		// 期间
		removedPros.add("period");
		// 期间年度
		removedPros.add("periodyear");
		// 物料编码
		removedPros.add("materialnum");
		// 物料名称
		removedPros.add("material");
		// 物料分组编码
		removedPros.add("group");
		// 物料分组名称
		removedPros.add("groupname");
		// 子项物料编码
		removedPros.add("submaterialnum");
		// 子项物料名称
		removedPros.add("submaterial");
		// 树形
		// 层级
		removedPros.add("level");
		// 是否叶子
		removedPros.add("isleaf");
		// 层次路径
		removedPros.add("treepath");
		return !removedPros.contains(split[0]);
	}

}
