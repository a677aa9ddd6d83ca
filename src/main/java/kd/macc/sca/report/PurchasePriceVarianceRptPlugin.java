/*
 * Drives the filter panel of a purchase price variance report. When the form binds, it fills
 * default dates, org and cost account. When the org changes, it resets the cost account and
 * inventory orgs. Before an F7 lookup opens, it narrows the list by the chosen org, and it cancels
 * dependent lookups with a tip while no org is chosen. Required filters are checked in a fixed
 * order before a query runs, and an operation log entry is written after it runs.
 */
package kd.macc.sca.report;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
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
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 采购价差分析报表插件
 */

public class PurchasePriceVarianceRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	private static final Log logger = LogFactory.getLog(PurchasePriceVarianceRptPlugin.class);
	/**
	 * Operation-log service fetched once per plugin instance and handed to WriteLogUtils in
	 * afterQuery.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);

	/**
	 * Registers this plugin as the before-F7 handler of four lookup fields, so beforeF7Select must
	 * handle each of their property names.
	 */
	@Override
	public void registerListener(EventObject e) {
		// 成本账簿
		BasedataEdit costaccount = this.getControl("costaccount");
		costaccount.addBeforeF7SelectListener(this);
		BasedataEdit org = this.getControl("org");
		org.addBeforeF7SelectListener(this);
		MulBasedataEdit invorgs = this.getControl("invorg");
		invorgs.addBeforeF7SelectListener(this);
		MulBasedataEdit purorder = this.getControl("purorder");
		purorder.addBeforeF7SelectListener(this);
	}

	/**
	 * Defaults are filled only after the framework binds data, so the values init reads reflect
	 * the bound state.
	 */
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.init();

	}

	/**
	 * Entity name of the report form, used as the permission key when listing the org ids the user
	 * may pick.
	 */
	protected String getBillEntityId() {

		return this.getView().getModel().getDataEntityType().getName();
	}

	/**
	 * Adds a filter to the lookup's list parameter for each field; org is read from the data
	 * entity at click time, so filters follow the latest selection.
	 */
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		switch (name) {
		case "org":
			// Only orgs the user has permission for under this form and app are listed.
			List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),
					getView().getFormShowParameter().getAppId());
			QFilter idFilter = new QFilter("id", "in", permAccountOrgIds);
			listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
			break;
		case "costaccount":
			// Cost account, inventory org and purchase order all depend on the org; with none
			// chosen, the lookup is cancelled and a tip is shown instead.
			if (org == null) {
				getView().showTipNotification(
						ResManager.loadKDString("请先选择核算组织。", "PurchasePriceVarianceRptPlugin_0", "macc-sca-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			listShowParameter.getListFilterParameter().getQFilters().add(
					StartCostHelper.getEndInitCostAccountIdsFilter(Long.valueOf(org.getPkValue().toString()), "sca"));
			break;
		case "invorg":
			if (org == null) {
				getView().showTipNotification(
						ResManager.loadKDString("请先选择核算组织。", "PurchasePriceVarianceRptPlugin_0", "macc-sca-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// The org ids that the helper returns for the chosen org become the allowed inventory
			// org ids.
			List<Long> storageOrgIdList = OrgUnitServiceHelper.getAllToOrg("10", "05", (Long) org.getPkValue());
			QFilter qf = new QFilter("id", "in", storageOrgIdList);// 库存组织
			listShowParameter.getListFilterParameter().getQFilters().add(qf);
			break;
		case "purorder":
			if (org == null) {
				getView().showTipNotification(
						ResManager.loadKDString("请先选择核算组织。", "PurchasePriceVarianceRptPlugin_0", "macc-sca-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// Purchase orders are queried first, keeping those that have an entry whose settle org
			// is the chosen org and whose billstatus is "C"; their ids then filter the lookup, and
			// if none match the id set is empty.
			QFilter filter = new QFilter("billentry.entrysettleorg", "=", org.getPkValue());
			filter.and(new QFilter("billstatus", "=", "C"));
			DynamicObjectCollection purOrders = QueryServiceHelper.query("pm_purorderbill", "id", filter.toArray());
			// A set is used, so an order matched through several entries appears only once.
			Set<Object> purOrderIds = purOrders.stream().map(a -> a.getLong("id")).collect(Collectors.toSet());
			listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", purOrderIds));
			break;
		}

	}

	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		// Any failure while writing the log is caught and logged, so a log error never surfaces as
		// a query failure.
		try {
			// 查询
			String opName = ResManager.loadResFormat(
					ResManager.loadKDString("查询", "PurchasePriceVarianceRptPlugin_5", "macc-sca-report"),
					"PurchasePriceVarianceRptPlugin_10", "macc-sca-report");
			String opDescription = ResManager.loadResFormat(
					ResManager.loadKDString("查询成功", "PurchasePriceVarianceRptPlugin_6", "macc-sca-report"),
					"PurchasePriceVarianceRptPlugin_11", "macc-sca-report");
			WriteLogUtils.writeLog(logService, RequestContext.get(), opName, opDescription, "sca_ppvrpt",
					getModel());

		} catch (final Exception e) {
			logger.error("查询失败", e);
		}
	}

	/**
	 * Throws on the first missing filter in the order org, cost account, start date, end date,
	 * inventory org, so the user sees one message at a time; only when all are present does it
	 * defer to the parent.
	 */
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// 判断查询条件是否完备，使用异常进行提示
		final FilterInfo filter = queryParam.getFilter();
		final DynamicObject org = filter.getDynamicObject("org");
		if (org == null) {
			throw new KDBizException(
					ResManager.loadKDString("请先选择核算组织。", "PurchasePriceVarianceRptPlugin_1", "macc-sca-report"));
		}
		final DynamicObject costaccount = filter.getDynamicObject("costaccount");
		if (costaccount == null) {
			throw new KDBizException(
					ResManager.loadKDString("请先选择成本账簿。", "PurchasePriceVarianceRptPlugin_2", "macc-sca-report"));
		}

		final Date startDate = filter.getDate("startdate");
		if (startDate == null) {
			throw new KDBizException(
					ResManager.loadKDString("请先选择时间范围。", "PurchasePriceVarianceRptPlugin_3", "macc-sca-report"));
		}
		final Date endDate = filter.getDate("enddate");
		if (endDate == null) {
			throw new KDBizException(
					ResManager.loadKDString("请先选择时间范围。", "PurchasePriceVarianceRptPlugin_3", "macc-sca-report"));
		}
		final DynamicObjectCollection invorg = filter.getDynamicObjectCollection("invorg");
		// A null or an empty inventory org collection both count as missing.
		if (invorg == null || invorg.isEmpty()) {
			throw new KDBizException(
					ResManager.loadKDString("请先选择库存组织。", "PurchasePriceVarianceRptPlugin_4", "macc-sca-report"));
		}
		return super.verifyQuery(queryParam);
	}

	/****
	 * 核算组织变化时重新设置成本账簿
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyname = e.getProperty().getName();
		e.getChangeSet()[0].getNewValue();
		// Only an org change triggers a reset; other fields are ignored.
		switch (propertyname) {
		case "org":
			this.setCostAccount();
			break;
		}
	}

	/**
	 * Defaults are filled only when no org is set yet, so a form that already carries an org keeps
	 * its values.
	 */
	private void init() {
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org != null) {
			return;
		}
		// Both ends of the range default to the current date and time.
		getModel().setValue("startdate", new Date());
		getModel().setValue("enddate", new Date());
		getView().updateView("daterange");
		long currentOrgId = RequestContext.getOrCreate().getOrgId();
		// The request's current org becomes the default only if checkOrgFunction accepts it with
		// "10"; otherwise org stays empty and setCostAccount just clears the dependent fields.
		boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
		if (isaccount) {
			getModel().setValue("org", currentOrgId);
			getView().updateView("org");
		}
		org = (DynamicObject) getModel().getValue("org");
		this.setCostAccount();
	}

	/**
	 * 设置默认成本核算账簿：取核算组织的主要成本核算账簿，并清空库存组织
	 */
	private void setCostAccount() {
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		// Cost account and inventory orgs are cleared before anything else, so a change of org
		// never keeps selections from the old org; with no org, the method returns right after
		// clearing.
		getModel().setValue("costaccount", null);
		getModel().setValue("invorg", null);
		// 根据核算组织带出主成本账簿
		if (org == null) {
			return;
		}
		Long mainBookId = StartCostHelper.getCostAccountByAccoutOrg(org.getLong("id"),
				getView().getFormShowParameter().getAppId());
		// A null or zero id from the helper both mean no main book, which leaves the cost account
		// empty.
		if (mainBookId == null || mainBookId == 0) {
			getModel().setValue("costaccount", null);
		} else {
			getModel().setValue("costaccount", mainBookId);
		}
		getView().updateView("costaccount");
		getView().updateView("invorg");
	}

}
