/*
 * Drives the query panel of a cost-difference allocation transfer-in report. It restricts each F7
 * picker to values valid for the chosen accounting organization and its dependent selections, and
 * it cascades changes down the chain organization → cost account → currency and period. On a first
 * open with no query and no organization, it fills defaults from the current organization. Before
 * a query runs, it checks the required fields and writes an operation log. After columns are
 * built, it hides configuration and track-number columns according to the display mode.
 * Organization and cost account must be chosen before the dependent pickers will open.
 */
package kd.macc.sca.report.restore;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.algox.utils.CostAccountHelper;

public class DiffCheckInRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	/**
	 * Operation-log service used only by verifyQuery, and written through WriteLogUtils.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);
	private Log logger = LogFactory.getLog(DiffCheckInRptPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Organization, cost account, material group standard, material group and material share
		// beforeF7Select below, while the period picker gets its own handler.
		BasedataEdit org = (BasedataEdit) this.getControl("forg");
		org.addBeforeF7SelectListener(this);

		BasedataEdit costaccount = (BasedataEdit) this.getControl("fcostaccount");
		costaccount.addBeforeF7SelectListener(this);

		BasedataEdit period = (BasedataEdit) this.getControl("fperiod");
		// Both prerequisite checks run independently, so two tips can appear. The period-type
		// filter is added only when a cost account exists, and it is built from the form's app id
		// and the organization and account ids.
		period.addBeforeF7SelectListener(evt -> {

			DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("forg");
			if (CadEmptyUtils.isEmpty(accountOrg)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffCheckInRptPlugin_0", "macc-sca-report"));
				evt.setCancel(true);
			}
			DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("fcostaccount");
			if (CadEmptyUtils.isEmpty(costAccount)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "DiffCheckInRptPlugin_1", "macc-sca-report"));
				evt.setCancel(true);
			} else {
				ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
						.getListFilterParameter();
				List<QFilter> qFilters = filterParameter.getQFilters();
				// The primary keys go through String and back to Long, so the conversion does not
				// depend on the pk's boxed numeric type.
				qFilters.add(StartCostHelper.getPeriodTypeFilter(
						getView().getFormShowParameter().getAppId(),
						Long.valueOf(String.valueOf(accountOrg.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue()))));
			}
		});

		BasedataEdit materialgrpstd = (BasedataEdit) this.getControl("materialgrpstd");
		materialgrpstd.addBeforeF7SelectListener(this);

		BasedataEdit fmaterialgroup = (BasedataEdit) this.getControl("fmaterialgroup");
		fmaterialgroup.addBeforeF7SelectListener(this);

		BasedataEdit fmaterial = (BasedataEdit) this.getControl("fmaterial");
		fmaterial.addBeforeF7SelectListener(this);
	}

	/**
	 * The form's entity name, used as the permission key when collecting accounting organizations
	 * the user may access.
	 */
	protected String getBillEntityId() {
		return getView().getModel().getDataEntityType().getName();

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("forg");
		// Holds zero or one organization id and is passed to the master-data services as the set
		// of using organizations.
		List<Long> orgList = new ArrayList();
		if (org != null) {
			orgList.add((Long) org.getPkValue());
		}
		switch (name) {
		// Limits organizations to those the user has permission for in this entity and app. An
		// empty permission list therefore leaves nothing to choose.
		case "forg":
			List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(),
					getView().getFormShowParameter().getAppId());
			QFilter idFilter = new QFilter("id", "in", hasPermAccountOrgIds);
			listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
			break;
		case "fcostaccount":
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffCheckInRptPlugin_0", "macc-sca-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// Keeps only cost accounts of the selected organization that pass the
			// end-of-initialization check for app "sca".
			QFilter costAccountFilter = StartCostHelper
					.getEndInitCostAccountIdsFilter((Long) org.getPkValue(), "sca");
			listShowParameter.getListFilterParameter().getQFilters().add(costAccountFilter);
			break;
		case "materialgrpstd":
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffCheckInRptPlugin_0", "macc-sca-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// The material group standards usable by the selected organization are fetched through
			// the bd master-data service and applied as an id filter.
			Set<Long> ids = (Set) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
					"getGroupStandardByOrgs", new Object[] { "bd_material", orgList, Boolean.valueOf(true) });
			listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
			break;
		case "fmaterialgroup":
			// The standard is checked before the organization, so a missing standard is reported
			// first.
			DynamicObject materialgrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
			if (materialgrpstd == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。", "DiffCheckInRptPlugin_2", "macc-sca-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffCheckInRptPlugin_0", "macc-sca-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			QFilter materialGroupFilter = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
					"IMasterDataStandardService", "getGroupByOrgs",
					new Object[] { "bd_material", orgList, materialgrpstd.getPkValue(), Boolean.valueOf(false) });
			listShowParameter.getListFilterParameter().getQFilters().add(materialGroupFilter);
			// The using organizations and the chosen standard are handed to the opened list as
			// custom parameters, alongside the group filter.
			Map<String, Object> params = new HashMap(2);
			params.put("useOrgs", orgList);
			listShowParameter.setCustomParams(params);
			listShowParameter.setCustomParam("groupStandard", materialgrpstd.getPkValue());
			listShowParameter.setF7ClickByFilter(false);
			break;
		case "fmaterial":
			DynamicObject materialgrpstd1 = (DynamicObject) this.getModel().getValue("materialgrpstd");
			if (materialgrpstd1 == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。", "DiffCheckInRptPlugin_2", "macc-sca-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			if (org == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "DiffCheckInRptPlugin_0", "macc-sca-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// The params variable is the one declared in the fmaterialgroup case, since switch
			// cases share one scope, and it is assigned fresh here.
			params = new HashMap(2);
			params.put("useOrgs", orgList);
			listShowParameter.setCustomParams(params);
			DynamicObjectCollection materialGroups = (DynamicObjectCollection) this.getModel()
					.getValue("fmaterialgroup");
			// A classification filter is added when groups are selected, or when the standard is
			// anything other than the fixed id in the code. With that standard and no groups, the
			// material list is not narrowed by classification.
			if ((!CollectionUtils.isEmpty(materialGroups))
					|| (materialgrpstd1 != null && materialgrpstd1.getLong("id") != 730148448254487552L)) {
				listShowParameter.getListFilterParameter().getQFilters().add(MaterialGroupHelper
						.getClassifiedMaterialIdFilter(materialGroups, false, materialgrpstd1));
			}
			listShowParameter.setF7ClickByFilter(false);
		}
	}

	/**
	 * Defaults are filled only on a fresh open: if a query parameter already exists or an
	 * organization is already set, the user's values are left untouched.
	 */
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		ReportShowParameter reportShowParameter = (ReportShowParameter) this.getView().getFormShowParameter();

		ReportQueryParam reportQueryParam = reportShowParameter.getReportQueryParam();
		if (reportQueryParam != null) {
			return;
		}
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("forg");
		if (org != null) {
			return;
		}

		initQueryInfo();
	}

	public void propertyChanged(PropertyChangedArgs e) {
		String propertyname = e.getProperty().getName();
		// Only the first entry of the change set is read, so the new value is the one from the
		// first changed row.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (propertyname) {
		case "forg":
			// Dependent fields are cleared before the new defaults are derived, so a value from
			// the previous organization or account cannot survive.
			this.getModel().setValue("fcostaccount", null);
			this.getModel().setValue("fcurrency", null);
			this.getModel().setValue("fperiod", null);
			setCostAccount(newValue);
			break;
		case "fcostaccount":
			this.getModel().setValue("fcurrency", null);
			this.getModel().setValue("fperiod", null);
			setCurrencyAndPeriod(newValue);
		}
	}

	/**
	 * Organization, cost account, currency and period are all required. A failure to write the log
	 * is caught and only logged, so it never blocks the query.
	 */
	public boolean verifyQuery(ReportQueryParam queryParam) {
		List<String> props = Lists.newArrayList(new String[] { "forg", "fcostaccount", "fcurrency", "fperiod" });
		boolean isPass = CalcRptHelper.verifyMustInput(queryParam, props);
		if (!isPass) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("有必填内容未填写。", "DiffCheckInRptPlugin_3", "macc-sca-report"));
			return false;
		}
		try {
			WriteLogUtils.writeLog(
					this.logService, RequestContext.get(), ResManager.loadKDString("报表查询", "DiffCheckInRptPlugin_4", "macc-sca-report"),
					ResManager.loadKDString("差异分摊转入对数报表查询", "DiffCheckInRptPlugin_5", "macc-sca-report"), "sca_diffallocinrpt", this.getModel());
		} catch (Exception e) {
			this.logger.error("+++++差异分摊转入对数报表写操作日志错误" + e.getMessage());
		}

		return super.verifyQuery(queryParam);
	}

	private void setCostAccount(Object org) {
		if (org == null) {
			return;
		}
		DynamicObject orgDO = (DynamicObject) org;
		// The default account comes from the organization and the current app number. A returned 0
		// means there is no default, and the field is left empty.
		Long costAccount = CostAccountHelper
				.getDefaultAccountByAcctOrg(Long.valueOf(orgDO.getLong("id")), AppIdHelper.getCurAppNum(this.getView()));
		if (costAccount.longValue() != 0L) {
			this.getModel().setValue("fcostaccount", costAccount);
		} else {
			this.getModel().setValue("fcostaccount", null);
		}
	}

	private void setCurrencyAndPeriod(Object costAccount) {
		if (costAccount == null) {
			return;
		}
		DynamicObject costAccountDO = (DynamicObject) costAccount;
		// Currency follows the cost account and is then locked, because a manual choice could
		// disagree with the account.
		Long currency = CalcRptHelper.getCurrency(costAccountDO);
		this.getModel().setValue("fcurrency", currency);
		this.getView().setEnable(Boolean.valueOf(false), new String[] { "fcurrency" });
		// setPeriod reads the organization and cost account back from the model instead of taking
		// the argument, so both must already be set.
		setPeriod();
	}

	private void setPeriod() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("forg");
		DynamicObject costaccount = dataEntity.getDynamicObject("fcostaccount");
		if (org == null || costaccount == null) {
			return;
		}
		Long orgId = Long.valueOf(org.getLong("id"));
		Long costaccountId = Long.valueOf(costaccount.getLong("id"));

		// A null or 0 current period leaves fperiod empty, as the preceding propertyChanged or
		// cascade already cleared it.
		Long currperiod = CalcRptHelper.getCurrPeriod(orgId, costaccountId);
		if (currperiod == null || currperiod.longValue() == 0L) {
			return;
		}
		this.getModel().setValue("fperiod", currperiod);
	}

	private void initQueryInfo() {
		long currentOrgId = RequestContext.getOrCreate().getOrgId();
		// The current organization is used only if it passes the organization-function check for
		// code "10" and is also in the user's permitted accounting organizations.
		boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
		List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(),
				getView().getFormShowParameter().getAppId());
		if ((isaccount) && (permAccountOrgIds.contains(Long.valueOf(currentOrgId)))) {
			// Order matters: each following call reads back from the model the value the previous
			// step wrote, so the chain runs organization → cost account → currency and period.
			this.getModel().setValue("forg", Long.valueOf(currentOrgId));
			setCostAccount(this.getModel().getDataEntity().getDynamicObject("forg"));
			setCurrencyAndPeriod(this.getModel().getDataEntity().getDynamicObject("fcostaccount"));
			this.getView().updateView();
		}

	}

	public void afterCreateColumn(CreateColumnEvent event) {
		super.afterCreateColumn(event);
		List<AbstractReportColumn> columns = event.getColumns();
		// Display mode "2" shows the configuration columns but hides the track-number columns,
		// while "3" shows both. Any other value hides all four.
		String displaymodel = this.getModel().getDataEntity().getString("displaymodel");
		for (AbstractReportColumn col : columns) {
			if ((col instanceof ReportColumn)) {
				ReportColumn reportColumn = (ReportColumn) col;
				String key = reportColumn.getFieldKey();
				if ((("configuredcode".equals(key)) || ("productconfigcode".equals(key)))
						&& (!"2".equals(displaymodel)) && (!"3".equals(displaymodel))) {
					reportColumn.setHide(true);
				}
				if ((("tracknumber".equals(key)) || ("producttracknumber".equals(key)))
						&& (!"3".equals(displaymodel))) {
					reportColumn.setHide(true);
				}
			}
		}
	}

}
