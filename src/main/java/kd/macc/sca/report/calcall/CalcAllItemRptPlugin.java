/*
 * Drives the filter panel of a cost report: it limits the lookup lists, links dependent fields,
 * checks required fields, and passes the chosen filter to the query. Lookup fields get filters
 * when they open. Org, manufacturing org, cost account, cost center and cost object go through the
 * shared beforeF7Select. Period, material group standard, material group and material use inline
 * listeners. All of them read the current model, so they see values picked after registration.
 * propertyChanged runs the cascade org → cost account → currency and period, and clears material
 * picks that no longer fit. When the report is opened from another form, custom params fill the
 * filter and run the search. verifyQuery packs the filter into a CalcAllItemRptParam for the
 * query. afterCreateColumn then drops or hides columns according to the detail and group flags.
 */
package kd.macc.sca.report.calcall;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;
import kd.macc.sca.common.helper.MatBaseDataFilterHelper;
import kd.macc.sca.report.calcall.handle.CalcAllItemRptHandleGroupRow;
import kd.macc.sca.report.calcall.model.CalcAllItemRptParam;

/**
 * Acts both as the report form plugin and as the BeforeF7SelectListener for five lookup fields.
 * All state it works on lives in the form's data model, not in plugin fields.
 */
public class CalcAllItemRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only in afterQuery, to record an exception thrown while writing the operation log.
     */
    protected static final Log logger = LogFactory.getLog(CalcAllItemRptPlugin.class);
    /**
     * Resolved once when the plugin instance is created and handed to WriteLogUtils on each query.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Registers the lookup hooks. Each listener runs only when its lookup opens, so org, cost
     * account and the other fields are read at that moment and not at registration.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        
        //核算组织
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        //制造工厂
        BasedataEdit manuorg = this.getControl("fmanuorg");
        manuorg.addBeforeF7SelectListener(this);
        //成本账簿
        BasedataEdit costaccount = this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(this);
        //成本中心
        BasedataEdit costcenter = this.getControl("fcostcenter");
        costcenter.addBeforeF7SelectListener(this);
        //成本对象
        BasedataEdit costobject = this.getControl("fcostobject");
        costobject.addBeforeF7SelectListener(this);

        //会计期间
        BasedataEdit period = this.getControl("fperiod");
        // Period lookup needs both org and cost account. Org is checked first, so when both are
        // empty only the org message shows. Returning after the cancel keeps the list filter from
        // being built with a null value.
        period.addBeforeF7SelectListener(evt ->{
            DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("org");
            if(CadEmptyUtils.isEmpty(accountOrg)) {
            	//请先选择核算组织。
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CalcAllItemRptPlugin_0", "macc-sca-report"));
                evt.setCancel(Boolean.TRUE);
                return;
            }
            DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
            if(CadEmptyUtils.isEmpty(costAccount)) {     
            	//请先选择成本账簿。
                this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "CalcAllItemRptPlugin_1", "macc-sca-report"));
                evt.setCancel(Boolean.TRUE);
                return;
            }
            // Appends to the lookup's existing QFilter list instead of replacing it. This limits
            // periods to the period type that StartCostHelper derives from the app id, the org and
            // the cost account.
            ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // Both primary keys go through their string form to become Long, so any numeric pk
            // type is accepted here.
            qFilters.add(StartCostHelper.getPeriodTypeFilter(this.getView().getFormShowParameter().getAppId(), Long.valueOf(String.valueOf(accountOrg.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue()))));
            
        });
        
      //物料分类标准
        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        // Offers only the classification standards that the bd master data service returns for the
        // chosen org. The service gets the org as a one-element list, and the returned id set
        // becomes an "in" filter.
        materialgrpstd.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
            if (orgObj == null) {
            	//请先选择核算组织。
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CalcAllItemRptPlugin_0", "macc-sca-report"));
                beforeF7SelectEvent.setCancel(Boolean.TRUE);
            } else {
                List<Long> createOrgIds = new ArrayList(1);
                createOrgIds.add(Long.valueOf(orgObj.getLong("id")));
                // The remote call is untyped; its result is cast to Set<Long> and used as it is in
                // the id filter.
                Set<Long> ids = (Set)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", createOrgIds, Boolean.valueOf(true)});
                QFilter idFilter = new QFilter("id", "in", ids);
                ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(idFilter);
            }
        });
        //物料分类
        MulBasedataEdit mulmaterialgroup = this.getControl("fmulmaterialgroup");
        // Group lookup needs a standard first and then an org. The standard is checked first, so
        // with both empty the standard message is the one shown.
        mulmaterialgroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject materialgrpstdObj = (DynamicObject)this.getModel().getValue("materialgrpstd");
            if (materialgrpstdObj == null) {
            	//	请先选择物料分类标准。
                this.getView().showTipNotification(ResManager.loadKDString("请先选择物料分类标准。", "CalcAllItemRptPlugin_2", "macc-sca-report"));
                beforeF7SelectEvent.setCancel(Boolean.TRUE);
            } else {
                DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
                if (orgObj == null) {
                	//请先选择核算组织。
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CalcAllItemRptPlugin_0", "macc-sca-report"));
                    beforeF7SelectEvent.setCancel(Boolean.TRUE);
                } else {
                    List<Long> createOrgIds = new ArrayList(1);
                    createOrgIds.add(Long.valueOf(orgObj.getLong("id")));
                    // The bd service builds the whole group filter itself from the entity name,
                    // the one-element org list, the standard pk and a flag. This code only adds
                    // that filter to the lookup.
                    QFilter groupFilter = (QFilter)DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs", new Object[]{"bd_material", createOrgIds, materialgrpstdObj.getPkValue(), Boolean.valueOf(true)});
                    ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                    qFilters.add(groupFilter);
                    // The list page receives the same org list as "useOrgs" and the standard pk as
                    // "groupStandard". Click-by-filter is switched off for this lookup.
                    Map<String, Object> params = new HashMap(2);
                    params.put("useOrgs", createOrgIds);
                    listShowParameter.setCustomParams(params);
                    listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
                    listShowParameter.setF7ClickByFilter(Boolean.FALSE);
                }
            }
        });
        //物料
        BasedataEdit products = this.getControl("fmulgroupmaterial");
        // Material lookup always gets the base filter for the chosen org. The classified-material
        // filter below is added on top of it only under the stated condition.
        products.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            
            DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("org");
            if (orgObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CalcAllItemRptPlugin_0", "macc-sca-report"));
                beforeF7SelectEvent.setCancel(Boolean.TRUE);
            } else {
                // The single org id goes into a set and then into a list, which is the form
                // MatBaseDataFilterHelper takes.
                Set<Long> orgSet = new HashSet(1);
                orgSet.add(orgObj.getLong("id"));
                ListFilterParameter listFilterParameter = ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList(orgSet)));
                DynamicObject materialGroupStandard = (DynamicObject)this.getModel().getValue("materialgrpstd");
                DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection)this.getModel().getValue("fmulmaterialgroup");
                // The classified-material filter is added when any material groups are picked, or
                // when the chosen standard is not the base standard BASE_MGS_ID. With
                // that standard, or none, and no groups picked, only the org base filter applies.
                if (!CollectionUtils.isEmpty(mulmaterialGroup) || (materialGroupStandard != null && materialGroupStandard.getLong("id") != CalcAllItemRptHandleGroupRow.BASE_MGS_ID)) {
                    // The picked groups, possibly empty, and the standard are passed to the helper
                    // as they are, with false as its flag.
                    qFilters.add(MaterialGroupHelper.getClassifiedMaterialIdFilter(mulmaterialGroup, Boolean.valueOf(false), materialGroupStandard));
                }

            }
        });
        
    }

    /**
     * Shared handler for the org, fmanuorg, costaccount, fcostcenter and fcostobject lookups,
     * picked by property name; any other name adds nothing. Each case appends QFilters to the
     * lookup's list filter. Cases that depend on org cancel the lookup with a tip when org is
     * empty, except cost object when cost centers are already picked.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // Read once for all cases. The org case itself does not use it.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        
     	List<QFilter> qFilters;
		switch (name) {
        case "org":// 核算组织
			// Org lookup lists only the accounting orgs the user has permission for, checked
			// against this form's entity id and app id.
			List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),
					 this.getView().getFormShowParameter().getAppId());
			QFilter idFilter = new QFilter("id", "in", permAccountOrgIds);
			listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
			break;
		case "fmanuorg": {// 制造工厂
			if (org == null) {
            		//请先选择核算组织。
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CalcAllItemRptPlugin_0", "macc-sca-report"));
                beforeF7SelectEvent.setCancel(Boolean.TRUE);
                return;
            }
            // 制造工厂过滤当前用户有权限和与核算组织有共享的制造工厂
			List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg((Long) org.getPkValue(), this.getBillEntityId());
			QFilter filter = new QFilter("id", "in", manuOrg);
			listShowParameter.getListFilterParameter().getQFilters().add(filter);
		}
			break;
        case "costaccount":
        	if (org == null) {
        		//请先选择核算组织。
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CalcAllItemRptPlugin_0", "macc-sca-report"));
                beforeF7SelectEvent.setCancel(Boolean.TRUE);
                return;
            }
		
        	// 成本账簿过滤期初已结束的账簿
        	listShowParameter.getListFilterParameter().getQFilters().add(
        			StartCostHelper.getEndInitCostAccountIdsFilter(Long.valueOf(org.getPkValue().toString()), "sca"));
        	break;
        // This case shows a different tip text, asking the user to confirm the org before
        // selecting.
        case "fcostcenter": {
			if (org == null) {// 成本中心
				//请先确认核算组织后再选择。
				this.getView().showTipNotification(ResManager.loadKDString("请先确认核算组织后再选择。", "CalcAllItemRptPlugin_3", "macc-sca-report"));
				beforeF7SelectEvent.setCancel(Boolean.TRUE);
				return;
			}
			// fmanuorg is multi-select, and each row holds the chosen base data under fbasedataid,
			// so the id is read by path. With no factories picked, the list is empty and passed to
			// the helper as it is.
			DynamicObjectCollection manuOrgs = (DynamicObjectCollection) this.getModel().getValue("fmanuorg");
			List<Long> manuOrgList = manuOrgs.stream().map(dy -> dy.getLong("fbasedataid.id"))
					.collect(Collectors.toList());
			QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactoryForList(org.getLong("id"),
					manuOrgList, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
			// Added as a filter separate from the helper's cost-center filter, so a listed cost
			// center must match both.
			QFilter qfOrgDuty = new QFilter("orgduty.number", "=", "4");
			listShowParameter.getListFilterParameter().getQFilters().add(costCenterIdFilter);
			listShowParameter.getListFilterParameter().getQFilters().add(qfOrgDuty);
			break;
		}
        // With no cost centers picked, an org is required and cost objects are filtered by org.
        // With cost centers picked, only those cost centers are used and org is not checked. In
        // both branches the picked manufacturing orgs narrow the list further, but only when there
        // are some.
        case "fcostobject":
                qFilters = listShowParameter.getListFilterParameter().getQFilters();

                // dataEntity holds the whole data entity, from which the selected cost centers are read.
                DynamicObject dataEntity = this.getModel().getDataEntity();
                DynamicObjectCollection costcenters = dataEntity.getDynamicObjectCollection("fcostcenter");
				DynamicObjectCollection manuOrgs = (DynamicObjectCollection) this.getModel().getValue("fmanuorg");
				List<Long> manuOrgList = manuOrgs.stream().map(dy -> dy.getLong("fbasedataid.id"))
						.collect(Collectors.toList());

                if (CollectionUtils.isEmpty(costcenters)) {
					if (org == null) {
						this.getView().showTipNotification(
								ResManager.loadKDString("请先确认核算组织后再选择。", "CalcAllItemRptPlugin_3", "macc-sca-report"));
						beforeF7SelectEvent.setCancel(Boolean.TRUE);
						return;
					} else {
						QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
						qFilters.add(orgFilter);
						// An empty manufacturing org list adds no filter, so every factory of the
						// org stays in the list.
						if (!manuOrgList.isEmpty()) {
							QFilter manuOrgFilter = new QFilter("manuorg", "in", manuOrgList);
							qFilters.add(manuOrgFilter);
						}
					}
                } else {
                    // The value is read from each row by property index 2, not by name, so the
                    // layout of the fcostcenter entry decides what goes into the costcenter "in"
                    // filter.
                    List<Object> ids = costcenters.stream().map((e) -> {
                        return e.get(2);
                    }).collect(Collectors.toList());
                    QFilter costcenterFilter = new QFilter("costcenter", "in", ids);
                    qFilters.add(costcenterFilter);
					if (!manuOrgList.isEmpty()) {
						QFilter manuOrgFilter = new QFilter("manuorg", "in", manuOrgList);
						qFilters.add(manuOrgFilter);
					}

                }
                break;
        }

    }

    /**
     * Cascades edits across filter fields. Only the first entry of the change set supplies
     * newValue, which is what the org and costaccount cases pass on.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyname) {
	        case "org":// 核算组织
	        	// Cost account is set first, and that also fills currency and period.
	        	// configManuOrg then shows or hides the factory field for the new org.
	        	this.setCostAccount(newValue);
	        	this.configManuOrg();
	        	break;
	        case "costaccount":// 成本账簿
	        	this.setCurrencyAndPeriod(newValue);
	        	break;
	        case "materialgrpstd"://物料分类标准
	        	//修改标准，需要重新选择。
	            this.getModel().setValue("fmulmaterialgroup", null);
	            this.getModel().setValue("fmulgroupmaterial", null);
	            break;
	        case "fmulmaterialgroup"://物料分类改动时需要重新选择物料。
	            this.getModel().setValue("fmulgroupmaterial", null);
	            break;
	        // showgroup and isshowdetail exclude each other: turning one on sets the other to
	        // false. Grouping shows the standard and group fields and leaves the material field's
	        // visibility as it was.
	        case "showgroup":
	            Boolean showgroup = (Boolean)this.getModel().getValue("showgroup");
	            // The value is read back from the model and unboxed; this case needs it to be a
	            // non-null Boolean.
	            if (showgroup) {
	                this.getModel().setValue("isshowdetail", Boolean.FALSE);
	                this.getView().setVisible(Boolean.TRUE, new String[]{"materialgrpstd"});
	                this.getView().setVisible(Boolean.TRUE, new String[]{"fmulmaterialgroup"});
	            } else {
	                this.getView().setVisible(Boolean.FALSE, new String[]{"materialgrpstd"});
	                this.getView().setVisible(Boolean.FALSE, new String[]{"fmulmaterialgroup"});
	                //展开物料分类，取消后，需要清空已选择的值。
	                this.getModel().setValue("fmulmaterialgroup", null);
	            }
	            break;
	        // Detail shows all three material fields. Turning it off hides them and clears the
	        // group and material picks, but keeps the standard value.
	        case "isshowdetail":
	            Boolean isshowdetail = (Boolean)this.getModel().getValue("isshowdetail");
	            if (isshowdetail) {
	                this.getModel().setValue("showgroup", Boolean.FALSE);
	                this.getView().setVisible(Boolean.TRUE, new String[]{"materialgrpstd"});
	                this.getView().setVisible(Boolean.TRUE, new String[]{"fmulmaterialgroup"});
	                this.getView().setVisible(Boolean.TRUE, new String[]{"fmulgroupmaterial"});
	            } else {
	                this.getView().setVisible(Boolean.FALSE, new String[]{"materialgrpstd"});
	                this.getView().setVisible(Boolean.FALSE, new String[]{"fmulmaterialgroup"});
	                this.getView().setVisible(Boolean.FALSE, new String[]{"fmulgroupmaterial"});
	                //显示明细，取消后，需要清空已选择的物料分类和物料值。
	                this.getModel().setValue("fmulmaterialgroup", null);
	                this.getModel().setValue("fmulgroupmaterial", null);
	            }

	            break;
        }

    }

    /**
     * Order matters: the default org comes first, then the material fields are hidden. After that
     * come the fromCalcResultRpt prefill and the fromCostConfirm prefill. Both prefill paths are
     * checked every time, so when a caller passes both flags, both fill the filter and both
     * search.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initOrg();
        this.hideMaterialCondition();
        ReportShowParameter reportShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> customParams = reportShowParameter.getCustomParams();
        //赋默认值，处理快照-报表穿透交互，直接查询报表情况。
        if (customParams != null && customParams.get("fromCalcResultRpt") != null) {
            // Inside the init block every value, including currency, which propertyChanged would
            // normally derive, is set directly from the custom params. Each updateView pushes that
            // value to the client.
            this.getModel().beginInit();
            Object org = customParams.get("org");
            if (org != null) {
            	this.getModel().setValue("org", org);
            	this.getView().updateView("org");
            }
            Object manuOrg = customParams.get("fmanuorg");
            if (manuOrg != null) {
            	// fmanuorg arrives as a plain object. A JSON round trip turns it into a List, and
            	// its array form is what setValue takes for a multi-select field.
            	this.getModel().setValue("fmanuorg", SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(manuOrg), List.class).toArray());
            	this.getView().updateView("fmanuorg");
            }
            Object costAccount = customParams.get("costaccount");
            if (costAccount != null) {
            	this.getModel().setValue("costaccount", costAccount);
            	this.getView().updateView("costaccount");
            }
            Object currency = customParams.get("currency");
            if (currency != null) {
            	this.getModel().setValue("currency", currency);
            	this.getView().updateView("currency");
            }
            Object fperiod = customParams.get("fperiod");
            if (fperiod != null) {
            	// Period, cost center and cost object must arrive as JSONArray instances. The cast
            	// throws ClassCastException for any other type, and toArray gives the multi-select
            	// value.
            	JSONArray period = (JSONArray)fperiod;
            	this.getModel().setValue("fperiod", period.toArray());
            	this.getView().updateView("fperiod");
            }
            Object fcostcenter = customParams.get("fcostcenter");
            if (fcostcenter != null) {
            	JSONArray costcenter = (JSONArray)fcostcenter;
            	this.getModel().setValue("fcostcenter", costcenter.toArray());
            	this.getView().updateView("fcostcenter");
            }
            Object fcostObject = customParams.get("fcostobject");
            if (fcostObject != null) {
            	JSONArray costObject = (JSONArray)fcostObject;
            	this.getModel().setValue("fcostobject", costObject.toArray());
            	this.getView().updateView("fcostobject");
            }
            Object fbizstatus = customParams.get("fbizstatus");
            if (fbizstatus != null) {
            	// The custom param key is "fbizstatus", but the model field it fills is
            	// "bizstatus".
            	this.getModel().setValue("bizstatus", fbizstatus);
            	this.getView().updateView("bizstatus");
            }
            Object materialgrpstd = customParams.get("materialgrpstd");
            // When no standard is passed, the base standard is loaded from cache by BASE_MGS_ID
            // and set. That lets verifyQuery's standard check pass for this linked search.
            if (materialgrpstd == null) {
                materialgrpstd = BusinessDataServiceHelper.loadSingleFromCache(CalcAllItemRptHandleGroupRow.BASE_MGS_ID, "bd_materialgroupstandard");
                this.getModel().setValue("materialgrpstd", materialgrpstd);
                this.getView().updateView("materialgrpstd");
            }
            this.getModel().endInit();
            ReportFilter reportFilter = this.getControl("reportfilterap");
            // Runs the query at once, so a report opened this way shows results without a click.
            reportFilter.search();
        }
        this.initFormCostConfirm();
    }
    
    /**
     * 物料条件默认隐藏，根据展开物料分类和展开物料的复选框，进行显示隐藏
     */
    private void hideMaterialCondition() {
        // Called from afterBindData before any prefill, so these fields start hidden even if the
        // showgroup or isshowdetail flags already hold true.
        this.getView().setVisible(Boolean.FALSE, new String[]{"materialgrpstd"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"fmulmaterialgroup"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"fmulgroupmaterial"});
    }

    /**
     * Prefills the filter like the fromCalcResultRpt path, but the caller passes single values.
     * Period, cost center and cost object are each wrapped in a one-element array. No
     * manufacturing org is read, and the business status key is "bizstatus".
     */
    private void initFormCostConfirm() {
        ReportShowParameter reportShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        // 获取自定义参数   
        Map<String, Object> customParams = reportShowParameter.getCustomParams();
        if (customParams != null && customParams.get("fromCostConfirm") != null) {
            IReportView view = this.getView();
            IDataModel model = this.getModel();
            model.beginInit();
            // 赋值查询条件
            Object org = customParams.get("org");
            if (org != null) {
            	model.setValue("org", org);
            	view.updateView("org");
            }
            Object costAccount = customParams.get("costaccount");
            if (costAccount != null) {
            	model.setValue("costaccount", costAccount);
            	view.updateView("costaccount");
            }
            Object currency = customParams.get("currency");
            if (currency != null) {
            	model.setValue("currency", currency);
            	view.updateView("currency");
            }
            Object period = customParams.get("fperiod");
            if (period != null) {
            	model.setValue("fperiod", new Object[]{period});
            	 view.updateView("fperiod");
            }
            Object costcenter = customParams.get("fcostcenter");
            if (costcenter != null) {
            	model.setValue("fcostcenter", new Object[]{costcenter});
            	view.updateView("fcostcenter");
            }
            Object costObject = customParams.get("fcostobject");
            if (costObject != null) {
            	model.setValue("fcostobject", new Object[]{costObject});
            	 view.updateView("fcostobject");
            }
            Object bizstatus = customParams.get("bizstatus");
            if (bizstatus != null) {
            	model.setValue("bizstatus", bizstatus);
            	view.updateView("bizstatus");
            }
            Object materialgrpstd = customParams.get("materialgrpstd");
            if (materialgrpstd == null) {
                materialgrpstd = BusinessDataServiceHelper.loadSingleFromCache(CalcAllItemRptHandleGroupRow.BASE_MGS_ID, "bd_materialgroupstandard");
                this.getModel().setValue("materialgrpstd", materialgrpstd);
                view.updateView("materialgrpstd");
            }

            model.endInit();
            ReportFilter reportFilter = this.getControl("reportfilterap");
            reportFilter.search();
        }

    }

    /**
     * Leaves an org already in the model alone, such as one restored by beforeBindData. Otherwise
     * it uses the current request's org if checkOrgFunction with "10" accepts it.
     */
    private void initOrg() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org != null) {
            return;
        }

        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isaccount) {
            this.getModel().setValue("org", currentOrgId);
            this.getView().updateView("org");
        }

        // Read again so the following calls see the default just set. If the current org failed
        // the check, org stays null: configManuOrg hides the factory field and setCostAccount
        // returns at once.
        org = (DynamicObject)this.getModel().getValue("org");
        this.configManuOrg();
        this.setCostAccount(org);
    }
    /**
     * 验证参数必填性
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // 自行处理必录项验证
        boolean isPass = Boolean.TRUE;
        // Every required item is checked before reporting, so one tip covers all gaps at once.
        // Org, cost account, currency and period come from the query's FilterInfo; the standard is
        // read from the model.
        FilterInfo filterInfo = queryParam.getFilter();
        FilterItemInfo itemInfo = null;

        // 核算组织
        itemInfo = filterInfo.getFilterItem("org");
        Object org = itemInfo.getValue();
        if (org == null) {
            isPass = Boolean.FALSE;
        }
        // 成本账簿
        itemInfo = filterInfo.getFilterItem("costaccount");
        Object costAccount = itemInfo.getValue();
        if (costAccount == null) {
            isPass = Boolean.FALSE;
        }

        // 本位币
        itemInfo = filterInfo.getFilterItem("currency");
        Object currency = itemInfo.getValue();
        if (currency == null) {
            isPass = Boolean.FALSE;
        }
        // 期间
        itemInfo = filterInfo.getFilterItem("fperiod");
        Object period = itemInfo.getValue();
        if (period == null) {
            isPass = Boolean.FALSE;
        }
        
        //判断是否超链接查询
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // A "HyperLink" source skips the required check on the material classification standard.
        String source = (String) fsp.getCustomParam("source");
        //物料分类标准
        if (!"HyperLink".equals(source)) {
            DynamicObject materialgrpstd = this.getModel().getDataEntity().getDynamicObject("materialgrpstd");
            if (materialgrpstd == null) {
                isPass = Boolean.FALSE;
            }

        }

        if (!isPass) {
        	//有必填内容未填写。
            this.getView().showTipNotification(ResManager.loadKDString("有必填内容未填写。", "CalcAllItemRptPlugin_4", "macc-sca-report"));
            return Boolean.FALSE;
        }
            
        //构建好查询参数，设置到Param中
        CalcAllItemRptParam param = buildCalcAllItemRptParam(this.getModel().getDataEntity());
        this.getQueryParam().getCustomParam().put(CalcAllItemRptParam.class.getName(), param);

        return Boolean.TRUE;
    }
    
    /**
     * Single base-data fields become one id through getDynId, and multi-select fields become id
     * lists through getDynValues. Currency also supplies the amount and price precisions, which
     * stay unset when currency is empty.
     */
    private CalcAllItemRptParam buildCalcAllItemRptParam(DynamicObject dataEntity) {
        CalcAllItemRptParam param = new CalcAllItemRptParam();
        param.setOrgId(this.getDynId(dataEntity, "org"));
        param.setCostAccountId(this.getDynId(dataEntity, "costaccount"));
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        if (currency != null) {
            param.setCurrencyId(currency.getLong("id"));
            param.setAmtprecision(currency.getInt("amtprecision"));
            param.setPricePrecision(currency.getInt("priceprecision"));
        }
        param.setPeriodIds(this.getDynValues(dataEntity, "fperiod"));
        param.setManuOrgIds(this.getDynValues(dataEntity, "fmanuorg"));
        param.setCostCenterIds(this.getDynValues(dataEntity, "fcostcenter"));
        param.setCostObjectIds(this.getDynValues(dataEntity, "fcostobject"));
        param.setBizStatus(dataEntity.getString("bizstatus"));
        param.setMaterialgrpstd(this.getDynId(dataEntity, "materialgrpstd"));
        param.setMatGroupIds(this.getDynValues(dataEntity, "fmulmaterialgroup"));
        param.setMulgroupmaterial(this.getDynValues(dataEntity, "fmulgroupmaterial"));
        param.setIsshowdetail(dataEntity.getBoolean("isshowdetail"));
        param.setShowgroup(dataEntity.getBoolean("showgroup"));
        return param;
    }
    
    private List<Long> getPeriodIds(Long startPeriod, Long endPeriod, Long periodType) {
        QFilter filter = new QFilter("id", ">=", startPeriod);
        filter.and(new QFilter("id", "<=", endPeriod));
        filter.and(new QFilter("periodtype", "=", periodType));
        DynamicObjectCollection cols = QueryServiceHelper.query("bd_period", "id", filter.toArray(), null);
        return DynamicObjectHelper.getIdList(cols, "id");
    }
    
    /**
     * Returns null, not an empty list, when the model has no collection under the key. An existing
     * but empty selection gives an empty list.
     */
    private List<Long> getDynValues(DynamicObject dataEntity, String key) {
        DynamicObjectCollection objDyns = dataEntity.getDynamicObjectCollection(key);
        if (objDyns == null) {
            return null;
        }
        return objDyns.stream().map(t -> t.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
    }
    
    /**
     * Null for an empty field, so the param carries null rather than 0 for missing ids.
     */
    private Long getDynId(DynamicObject dataEntity, String key) {
        DynamicObject objDyn = dataEntity.getDynamicObject(key);
        if (objDyn == null) {
            return null;
        }
        return objDyn.getLong("id");
    }

    /**
     *查询记录日志
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // Writes an operation log entry after every query, with the view's entity id and the
        // current model. Any exception during logging is caught and sent to the logger, so a
        // logging failure does not interrupt the report.
        super.afterQuery(queryParam);
        try {
            String id = this.getView().getEntityId();
            //查询
            String opName= ResManager.loadResFormat(ResManager.loadKDString("查询","CalcAllItemRptPlugin_5","macc-sca-report"),"CalcDetailItemFormPlugin_10","macc-sca-report");
            //查询成功
            String opDescription= ResManager.loadResFormat(ResManager.loadKDString("查询成功","CalcAllItemRptPlugin_6","macc-sca-report"),"CalcDetailItemFormPlugin_11","macc-sca-form");
            WriteLogUtils.writeLog(logService, RequestContext.get(), opName, opDescription, id, this.getModel());
        }catch(Exception ex) {
            logger.error("查询失败", ex);
        }

    }
    /**
     * When the form is opened with an "hpParam" JSON string, it is parsed into CalcAllItemRptParam
     * and each id is copied back into the model. This runs before afterBindData, so initOrg then
     * finds the restored org and keeps it.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String openParamStr = (String) fsp.getCustomParam("hpParam");
        if (!CadEmptyUtils.isEmpty(openParamStr)) {
            CalcAllItemRptParam param = SerializationUtils.fromJsonString(openParamStr, CalcAllItemRptParam.class);
            this.getModel().setValue("org", param.getOrgId());
            this.getModel().setValue("costaccount", param.getCostAccountId());
            this.getModel().setValue("currency", param.getCurrencyId());
            this.getModel().setValue("fperiod", param.getPeriodIds());
            this.getModel().setValue("fmanuorg", param.getManuOrgIds());
            this.getModel().setValue("fcostcenter", param.getCostCenterIds());
            this.getModel().setValue("fcostobject", param.getCostObjectIds());
            this.getModel().setValue("bizstatus", param.getBizStatus());
            this.getModel().setValue("materialgrpstd", param.getMaterialgrpstd());
            this.getModel().setValue("fmulmaterialgroup", param.getMatGroupIds());
            this.getModel().setValue("fmulgroupmaterial", param.getMulgroupmaterial());
        }
    }

    /**
     * Top-level columns are removed through the iterator; columns inside a group are only hidden
     * or renamed. Example: with detail and group both off, the material, resource, cost level,
     * diff quantity/amount and material group columns are removed and stdqty is hidden inside
     * groups. With detail on, only "diff" is removed and totalqty is relabelled as actual usage.
     */
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator it = cols.iterator();
        List<String> groupHideFields = Collections.singletonList("stdqty");
        List<String> hideDetailFields = Arrays.asList("material", "materialnum", "materialname", "modelnum", "unit", "matversion", "auxpty", "resource", "resourcenum", "resourcename", "costlevel", "diffqty", "diffamount");
        boolean isShowDetail = this.getModel().getDataEntity().getBoolean("isshowdetail");
        boolean isShowGroup = this.getModel().getDataEntity().getBoolean("showgroup");
        while(it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn)obj;
                String fieldKey = reportColumn.getFieldKey();
                // The three conditions never match the same column. The first needs detail on. The
                // second needs detail off and a key from hideDetailFields. The third covers
                // material group keys, which that list does not hold. So it.remove runs at most
                // once per column.
                if (isShowDetail && "diff".equals(fieldKey)) {
                    it.remove();
                }

                if (!isShowDetail && hideDetailFields.contains(fieldKey)) {
                    it.remove();
                }

                if (!isShowGroup && !isShowDetail && ("materialgroup".equals(fieldKey) || "materialgroupname".equals(fieldKey) || "materialgroupnumber".equals(fieldKey))) {
                    it.remove();
                }
            } else if (obj instanceof ReportColumnGroup) {
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup)obj;
                List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();
                // Indexed access is fine here because group children are changed in place, never
                // removed.
                for(int index = 0; index < reportColumns.size(); ++index) {
                    Object column = reportColumns.get(index);
                    if (column instanceof ReportColumn) {
                        ReportColumn col = (ReportColumn)column;
                        String key = col.getFieldKey();
                        if (!isShowDetail && groupHideFields.contains(key)) {
                            col.setHide(Boolean.TRUE);
                        }

                        if (isShowDetail && "totalqty".equals(col.getFieldKey())) {
                        	//实际用量
                            col.setCaption(new LocaleString(ResManager.loadKDString("实际用量", "CalcAllItemRptPlugin_7", "macc-sca-report")));
                        }
                    }
                }
            }
        }
        // Refreshes the report list control so the changed column set shows.
        this.getView().updateView("reportlistap");
    }

    /**
     * The factory field is shown only when the org enables multiple factories, and then its value
     * is cleared. When org is empty or single-factory, the field is only hidden and keeps its
     * value.
     */
    private void configManuOrg(){
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            this.getView().setVisible(Boolean.FALSE, "fmanuorg");
            return;
        }
        // 启用多工厂，则显示
        boolean enableMul = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        if (!enableMul) {
            this.getView().setVisible(Boolean.FALSE, "fmanuorg");
        } else {
            this.getView().setVisible(Boolean.TRUE, "fmanuorg");
            this.getModel().setValue("fmanuorg", null);
        }
    }
    /**
     * 设置成本账簿
     */
    private void setCostAccount(Object org) {
        // The value must be a DynamicObject org. The org's cost account for this app is looked up;
        // a null or 0 id clears both cost account and period. Example: an org whose lookup returns
        // 0 leaves costaccount and fperiod empty and currency unchanged, because
        // setCurrencyAndPeriod is then skipped.
        if (org == null) {
            return;
        }
        Long mainBookId = OrgHelper.getCostAccountByOrg(((DynamicObject)org).getLong("id"), this.getView().getFormShowParameter().getAppId());
        if (mainBookId != null && mainBookId != 0) {
        	this.getModel().setValue("costaccount", mainBookId);   
        } else {
        	this.getModel().setValue("costaccount", null);  
        	this.getModel().setValue("fperiod", null); 
        	this.getView().updateView("fperiod");
        }
        this.getView().updateView("costaccount");
        // Read back from the model so the loaded account object, not the bare id, is passed on for
        // currency and period.
        DynamicObject costAccount = (DynamicObject)this.getModel().getValue("costaccount");
        if (costAccount != null) {
            this.setCurrencyAndPeriod(costAccount);
        }

    }
    /**
     * 设置本位币和会计期间
     */
    private void setCurrencyAndPeriod(Object costAccount) {
        if (costAccount == null) {
            return;
        }
        // The account's calpolicy must be present. Its currency is read from cal_bd_calpolicy by
        // id; when there is no row, currency stays as it was, but the period is still set.
        DynamicObject calpolicy = ((DynamicObject)costAccount).getDynamicObject("calpolicy");
        DynamicObject policyRow = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "=", calpolicy.getPkValue())});
        
        if (policyRow != null) {
            this.getModel().setValue("currency", policyRow.get("currency"));
            this.getView().updateView("currency");
        }
        this.setPeriod();
    }
    /**
     * 设置会计期间
     */
    private void setPeriod() {
        // Reads org and cost account from the model rather than from arguments, so callers must
        // set both first. The current period stored in cal_sysctrlentity for that pair becomes the
        // only selected period; when there is no row, the period is left as it was.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (org == null) {
            return;
        }

        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            return;
        }

        Long orgId = org.getLong("id");
        Long costAccountId = costAccount.getLong("id");
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount});
        if (res != null) {
            Long currentperiod = res.getLong("currentperiod");            
            this.getModel().setValue("fperiod", new Object[]{currentperiod});
            this.getView().updateView("fperiod");
        }

    }
    
    
    /**
     * 获取当前操作单据的标识
     */
    protected String getBillEntityId() {
        // Name of the model's data entity type. It serves as the form id for the permission
        // lookups in the org, manufacturing org and cost center filters.
        return this.getView().getModel().getDataEntityType().getName();
    }

}
