/*
 * Base bill plugin that finds, caches and shows the fee standard for each expense detail row. The
 * standard type, its dimension list, the fee-standard switch and the applier's default
 * reimbursement level are each looked up once from header values (reimbursetype, company, applier)
 * and kept in instance fields. fireRefreshFeeStandard writes placeholder values and queues a
 * client callback named refreshFee: plus a row index. When that callback comes back,
 * commonCallBack calls refreshFeeStand to query candidate standards and match them on dimension
 * values. For the all-rows case it also computes the control amount and the over-standard flag.
 */
package kd.fi.er.formplugin.amount.control;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 抽取 费用标准识别和缓存
 */
public class AbstractFeeStandardControlFormPlugin extends AbstractBillPlugIn {

	private static Log logger = LogFactory.getLog(AbstractFeeStandardControlFormPlugin.class);
	/**
	 * Filled on the first getStandardType call and not reassigned anywhere else in this class; a
	 * null query result is retried on each call.
	 */
	private DynamicObject standardType = null;// 费用类型
	private List<String> dimensions = null;// 费用维度
	/**
	 * Tri-state cache: null means not yet queried. setOpenFeeStandNull clears it so the next read
	 * queries again.
	 */
	private Boolean openFeeStand = null;// 是否已启用费用标准管理
	/**
	 * 即时默认报销等级
	 * @see AbstractFeeStandardControlFormPlugin#setDefaultReimburselevel(AfterAddRowEventArgs)
	 */
	private Object defaultReimlevel = null;
	protected static final String APPLY = "申请单";
	protected static final String REIM = "报销单";
	protected static final String OTHEREXPENSES = "otherexpenses";
	protected static final String MEETTING = "meetting";
	/**
	 * Callback name prefix. The row index is appended, and -1 stands for all rows.
	 */
	private static final String REFRESHFEE = "refreshFee:";

	protected DynamicObject getStandardType() {
		if (standardType == null)
			standardType = FeeStandardHelper.queryStandardType((String) getModel().getValue("reimbursetype"));
		return standardType;
	}

	protected List<String> getCurDimensions() {
		if (dimensions == null)
			dimensions = FeeStandardHelper.collectDimension(getStandardType());
		return dimensions;
	}

	protected boolean getOpenFeeStand() {
		if (openFeeStand == null) {
			// Precondition: company must be set, because its primary key is read without a null
			// check; reimbursetype is read at the same time and frozen into the cache.
			openFeeStand = FeeStandardHelper.isOpenFeeStand(((String) getModel().getValue("reimbursetype")),
					(Long) ((DynamicObject) getModel().getValue("company")).getPkValue());
		}
		return openFeeStand;
	}

	protected void setOpenFeeStandNull() {
		openFeeStand = null;
	}

	/**
	 * reimbursetype is set before initreimburselevel runs because getOpenFeeStand reads it and
	 * caches the result; a blank custom parameter leaves the existing value in place.
	 */
	protected void commonAfterCreateNewData() {
		String reimbursetype = (String) getView().getFormShowParameter().getCustomParam("reimbursetype");
		if (StringUtils.isNotBlank(reimbursetype)){
			getModel().setValue("reimbursetype", reimbursetype);
		}
		initreimburselevel();
	}

	/**
	 * 如果存在默认值，则不需要再初始化；否则查询申请人差旅标准的报销等级
	 */
	protected void initreimburselevel() {
		// A designer default on the entry field wins. Otherwise rows are filled only when fee
		// standards are enabled.
		if (!reimburselevelHasDefaultVal()){
			if (getOpenFeeStand()){
				// 填充报销等级
				int entryRowCount = getModel().getEntryRowCount("expenseentryentity");
				for (int i = 0;i < entryRowCount; i++) {
					// Every existing row gets the same value, because getDefaultReimlevel looks it
					// up once and caches it.
					getModel().setValue("reimburselevel", getDefaultReimlevel(), i);
				}
			}
		}
	}


	/**
	 * 则费用明细分录的字段：报销等级是否有默认值
	 */
	protected boolean reimburselevelHasDefaultVal(){
		EntryProp property = (EntryProp)getModel().getDataEntityType().getProperty("expenseentryentity");
		// Checks entity metadata rather than row data: a non-null defValue2 on the reimburselevel
		// basedata property means a default is configured.
		BasedataProp reimburselevelProp = (BasedataProp)property.getDynamicCollectionItemPropertyType().getProperty("reimburselevel");
		return reimburselevelProp.getDefValue2() != null;
	}


	/**
	 *
	 * 新增分录时，给报销等级默认赋值
	 * @see AbstractFeeStandardControlFormPlugin#getDefaultReimlevel()
	 * 启用费用标准时候，需要赋值
	 *
	 */
	protected void setDefaultReimburselevel(AfterAddRowEventArgs e) {
		// Only reacts to rows added to expenseentryentity, and only fills rows whose level is
		// still empty, so a level already carried by a new row is kept.
		if ("expenseentryentity".equals(e.getEntryProp().getName()) && getOpenFeeStand()){
			for (RowDataEntity row : e.getRowDataEntities()) {
				if (getModel().getValue("reimburselevel", row.getRowIndex()) == null) {
					getModel().setValue("reimburselevel",  getDefaultReimlevel(), row.getRowIndex());
				}
			}
		}
	}


	protected void commonAfterBindData() {
		// Copies the switch into the openfeestand field, then resets dataChanged, since that
		// setValue would otherwise mark a freshly opened bill as modified.
		getModel().setValue("openfeestand", getOpenFeeStand());
		// 任何情况都设置 dataChanged为false
		getModel().setDataChanged(false);
		// 下推生成的数据刷新费用标准
		if (getOpenFeeStand() && getModel().getDataEntity().getDataEntityState().isPushChanged()) {
			// Bills created by push are refreshed on every row so their standards match this
			// bill's own header values.
			fireRefreshFeeStandard();
		}
	}

	/**
	 * 刷新全部行的费用标准
	 * 
	 */
	protected void fireRefreshFeeStandard() {
		fireRefreshFeeStandard(-1);
	}

	/**
	 * 刷新指定行的费用标准
	 * 
	 * @param rowIndex
	 *            指定行
	 * 
	 */
	protected void fireRefreshFeeStandard(int rowIndex) {
		// When the helper returns true for this index, nothing is reset and no callback is queued.
		if(FeeStandardHelper.firedRefreshEvent(rowIndex)){
			return;
		}
		if (getOpenFeeStand() == false)
			return;
		// The real lookup runs later, in commonCallBack, when the client answers this callback;
		// until then the rows show "..." and zero.
		getView().addClientCallBack(REFRESHFEE + rowIndex);
		if (rowIndex == -1) {// 全部行使用同步的方式
			// 使用初始化，加快界面更新
			getModel().beginInit();
			for (int i = 0; i < getModel().getEntryRowCount("expenseentryentity"); i++) {
				getModel().setValue("feestandarddesc", "...", i);
				getModel().setValue("feestandardamt", BigDecimal.ZERO, i);
				getView().updateView("feestandarddesc", i);
				getView().updateView("feestandardamt", i);
			}
			getModel().endInit();
		} else {// 异步方式，快速响应
			// A single row is written outside init mode, so normal property-change handling runs
			// for these two fields.
			getModel().setValue("feestandarddesc", "...", rowIndex);
			getModel().setValue("feestandardamt", BigDecimal.ZERO, rowIndex);
		}
	}

	/**
	 * 判断指定行的费用标准的计算公式中是否有传递进来的值
	 */
	protected boolean varInCalcExpr(int rowIndex, String propName) {
		// Returns true only if propName appears among the variables of the row's matched calcexpr;
		// a row with no matched standard always returns false.
		DynamicObject feeStand = (DynamicObject) getModel().getValue("feestandid", rowIndex);
		if (feeStand != null) {
			String calcExpr = feeStand.getString("calcexpr");
			BOSExpression bosExpression = new BOSExpression(calcExpr);
			for (String var : bosExpression.getVars()) {
				if (var.equals(propName))
					return true;
			}
		}
		return false;
	}

	protected void calcControlAmt(int rowIndex) {
		// controlamt is the evaluated calcexpr of the row's standard, or zero when the row has no
		// standard.
		DynamicObject feeStand = (DynamicObject) getModel().getValue("feestandid", rowIndex);
		if (feeStand != null) {
			String expr = feeStand.getString("calcexpr");
			getModel().setValue("controlamt", calcControlAmtByExpr(rowIndex, expr), rowIndex);
		} else
			getModel().setValue("controlamt", BigDecimal.ZERO, rowIndex);
	}

	private Object calcControlAmtByExpr(int rowIndex, String expr) {
		RowDataModel rowModel = new RowDataModel("expenseentryentity", getModel());
		ExpressionParameter calcParameter = new ExpressionParameter(expr, rowModel, (FunctionManage) null);
		// The active row is set so that variables in the expression resolve against this row's
		// fields; no function manager is supplied.
		calcParameter.setActiveRow(getModel().getEntryRowEntity("expenseentryentity", rowIndex));
		return CalcExprParser.getExpressionValue(calcParameter);
	}

	protected boolean matchDimensions(String name, List<String> queryDimensions) {
		// Exact, case-sensitive membership test; an empty list yields false.
		for (String dimension : queryDimensions) {
			if (dimension.equals(name))
				return true;
		}
		return false;
	}

	protected void commonCallBack(ClientCallBackEvent e) {
		if (e.getName().startsWith(REFRESHFEE)) {
			int rowIndex = -1;
			// Example: "refreshFee:5" leaves "5", which parses to 5. For "refreshFee:-1" the rest
			// is "-1", which isNumeric rejects because of the minus sign, so rowIndex keeps its
			// default of -1.
			String rowIndexStr = e.getName().replace(REFRESHFEE, "");
			if (StringUtils.isNumeric(rowIndexStr))
				rowIndex = Integer.parseInt(rowIndexStr);
			if (rowIndex == -1) {// 全部行使用同步的方式
				// 使用初始化，加快界面更新
				getModel().beginInit();
				// The all-rows path recalculates the standard, the control amount and the over
				// flag; the single-row path below only refreshes the standard.
				for (int i = 0; i < getModel().getEntryRowCount("expenseentryentity"); i++) {
					refreshFeeStand(i);
					calcControlAmt(i);
					calcIsOverStd(i);
					getView().updateView("feestandarddesc", i);
					getView().updateView("feestandardamt", i);
					getView().updateView("controlamt", i);
					getView().updateView("isover", i);
				}
				getModel().endInit();
			} else {// 异步方式，快速响应
				refreshFeeStand(rowIndex);
			}
		}
	}

	protected void refreshFeeStand(int rowIndex) {
		// 费用类型识别
		DynamicObject expenseitem = (DynamicObject) getModel().getValue("expenseitem", rowIndex);
		// Only code "3" means fee-standard control. Any other code clears the standard and sets
		// isover false. A null expense item does not take this branch and goes on to the query.
		if (expenseitem != null && !"3".equals(expenseitem.get("isreimburseamountctl"))) {
			getModel().setValue("feestandid", null, rowIndex);
			getModel().setValue("feestandardamt", BigDecimal.ZERO, rowIndex);
			getModel().setValue("feestandarddesc",
					ResManager.loadKDString("非费用标准控制", "FeeStandardControlFormPlugin_nofeestandcontrol", "fi-er-formplugin"), rowIndex);
			getModel().setValue("isover", false, rowIndex);
			return;
		}
		DynamicObject company = (DynamicObject) getModel().getValue("company");
		DynamicObject reimburselevel = (DynamicObject) getModel().getValue("reimburselevel", rowIndex);
		DynamicObject currency = (DynamicObject) getModel().getValue("entrycurrency", rowIndex);

		DynamicObject standardType = getStandardType();
		// Candidates are filtered by company, row reimbursement level, row currency, expense item
		// and standard type; the row's dimension values pick one of them.
		Collection<DynamicObject> feeStandList = FeeStandardHelper.queryFeeStandard(company, reimburselevel, currency,
				expenseitem, standardType);

		if (!feeStandList.isEmpty()) {// 必须能找到费用标准,否则为未设置标准
			List<String> matchDimensions = getCurDimensions();
			Map<String, Object> dimensionMap = buildDimensionMap(matchDimensions, rowIndex);
			// Dimension values come from the row or the header (see buildDimensionMap). The
			// company key is read again here, so company must be set.
			DynamicObject feeStand = FeeStandardHelper.matchFeeStandardInMemory(feeStandList, dimensionMap,
					(Long)((DynamicObject)getModel().getValue("company")).getPkValue());
				if (feeStand != null) {
					String standDesc = getDesc(feeStand);
					getModel().setValue("feestandid", feeStand, rowIndex);
					getModel().setValue("feestandardamt", feeStand.get("standardamount"), rowIndex);
					getModel().setValue("feestandarddesc", standDesc, rowIndex);
					return;
				}
		}
		// Reached when there are no candidates or none match. Unlike the uncontrolled branch,
		// isover is not changed here.
		getModel().setValue("feestandid", null, rowIndex);
		getModel().setValue("feestandardamt", BigDecimal.ZERO, rowIndex);
		getModel().setValue("feestandarddesc",
				ResManager.loadKDString("未设置标准", "FeeStandardControlFormPlugin_nofeestandsetting", "fi-er-formplugin"), rowIndex);
	}

	protected void calcIsOverStd(int index) {
		FeeStandardHelper.calcIsOverStd(index, getModel());
	}

	private static String getDesc(DynamicObject feeStand) {
		DynamicObject currency = feeStand.getDynamicObject("currency");
		BigDecimal standAmt = feeStand.getBigDecimal("standardamount");
		String ctrlPeriod = feeStand.getString("ctlperiod");
		int ctrlNum = feeStand.getInt("ctlnumber");
		// Example: standardamount 300, ctlnumber 2, ctlperiod "month" gives the formatted 300
		// followed by "/次;2次/月". With ctlnumber 0 only the per-time part is returned. The amount
		// is formatted for the current user with the currency's sign and precision.
		if (ctrlNum > 0) {
			return String.format
					( ResManager.loadKDString("%1s/次;%2s次/%s", "FeeStandardControlFormPlugin_1", "fi-er-formplugin")
							, AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(),currency.getString("sign"), currency.getInt("amtprecision"), standAmt)
							, ctrlNum, getperiodStr(ctrlPeriod));
		}
		return String.format(ResManager.loadKDString("%1s/次", "FeeStandardControlFormPlugin_2", "fi-er-formplugin"), AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(),currency.getString("sign"), currency.getInt("amtprecision"), standAmt));
	}

	private static String getperiodStr(String ctrlPeriod) {
		// Maps a period code to its localized label; an unknown code is returned unchanged. The
		// switch on a String throws NullPointerException if ctlperiod is null.
		switch(ctrlPeriod){
			case "year":
				return ResManager.loadKDString("年", "FeeStandard_period_year", "fi-er-formplugin");
			case "season":
				return ResManager.loadKDString("季", "FeeStandard_period_season", "fi-er-formplugin");
			case "month":
				return ResManager.loadKDString("月", "FeeStandard_period_month", "fi-er-formplugin");
			case "week":
				return ResManager.loadKDString("周", "FeeStandard_period_week", "fi-er-formplugin");
			default:
				return ctrlPeriod;
		}
	}

	private Map<String, Object> buildDimensionMap(List<String> dimensions, int rowIndex) {
		Map<String, Object> dimensionMap = Maps.newHashMapWithExpectedSize(dimensions.size());
		for (String dimension : dimensions) {
			IDataEntityProperty property = getModel().getProperty(dimension);
			if (property != null) {
				// A property with a parent belongs to the entry and is read from the given row;
				// otherwise it is a header field.
				if (property.getParent() != null)// 分录上的属性
					dimensionMap.put(dimension, getModel().getValue(dimension, rowIndex));
				else
					// 表头上的属性
					dimensionMap.put(dimension, getModel().getValue(dimension));
			} else
				throw new KDBizException(dimension + "is not exist in billfield");
		}
		return dimensionMap;
	}

	protected Object getDefaultReimlevel() {
		if (defaultReimlevel == null){
			IErTripStdService tripStdService = new ErTripStdServiceImp();
			// applier and company must both be set. The level found is assumed non-null, and only
			// its primary key is cached.
			DynamicObject reimburseLevel = tripStdService
					.getReimburseLevelByUserId((Long) ((DynamicObject) getModel().getValue("applier")).getPkValue(),
							(Long) ((DynamicObject) getModel().getValue("company")).getPkValue());
			defaultReimlevel = reimburseLevel.getPkValue();
		}
		return defaultReimlevel;
	}

	protected void expenseItemFilterByStandType(BeforeF7SelectEvent e) {
		if (getStandardType() != null) {
			Set<String> nums = FeeStandardHelper.getStandardTypeFilterInExpenseItem(getStandardType());
			if (!nums.isEmpty()) {
				ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
				List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
				// The existing ctrlstrategy filter is reused. If there is none, a base-data filter
				// for the row's cost company is built instead.
				QFilter basedDataQFilter = getBasedDataQFilter(qFilters);
				if (basedDataQFilter == null)
				    basedDataQFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit",
						ErCommonUtils.getPk(getModel().getValue("entrycostcompany", e.getRow())));
				// Clearing drops every filter added earlier, so the list ends up as the base-data
				// filter, number in nums and, when a cost department exists, its department
				// filter.
				formShowParameter.getListFilterParameter().getQFilters().clear();
				if (basedDataQFilter != null)
					formShowParameter.getListFilterParameter().getQFilters().add(basedDataQFilter);
				formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("number", "in", nums));
				DynamicObject entrycostdept = (DynamicObject) getModel().getValue("entrycostdept", e.getRow());
				if (entrycostdept != null) {
					formShowParameter.getListFilterParameter().getQFilters()
							.add(ExpenseItemServiceHelper.getRelDeptFilter((Long) entrycostdept.getPkValue()));
				}
				formShowParameter.getTreeFilterParameter().getQFilters().clear();
				// The tree side gets the same filters so that the tree and the list show the same
				// expense items.
				formShowParameter.getTreeFilterParameter().getQFilters()
						.addAll(formShowParameter.getListFilterParameter().getQFilters());
			}
		}
	}
	private QFilter getBasedDataQFilter(List<QFilter> qFilters) {
		for (int i = 0; i < qFilters.size(); i++) {
			// Returns the first filter whose property is ctrlstrategy.
			if ("ctrlstrategy".equals(qFilters.get(i).getProperty())){
				return qFilters.get(i);
			}
		}
		// With no match, every filter is logged on one line before returning null.
		StringBuilder sb = new StringBuilder("match_ctrlstrategy_fail:qfilters:");
		qFilters.forEach(qf ->{
			sb.append(qf.toString()).append(";");
		});
		logger.info(sb.toString());
		return null;
	}
}
