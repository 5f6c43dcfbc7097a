/*
 * Merges several selected expense or travel detail rows of a reimbursement bill into one row, and
 * splits one detail row into several rows. A "merge" toolbar click checks that every selected row
 * came from the invoice cloud and passes the bill type's rule from er_mergerulecfg. It then sums
 * the amounts onto the first selected row, relinks invoice items to that row and deletes the other
 * rows. A "split" click opens the er_splitcount modal; closedCallBack stores the count in the page
 * cache and asks for confirmation, and confirmCallBack appends rows, copies fields and divides
 * money fields among them. Page-cache flags tie merge, split and the delete-row handlers together,
 * so deleting a row of a split group also deletes its siblings, and propertyChanged copies a new
 * invoice number across that group.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 	日常费用或差旅费用合并、拆分
 *
 */
public class MergeExpenseOrTripDetailPlugin extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog(MergeExpenseOrTripDetailPlugin.class);
	//拆分时按金额分摊的字段,精度以entrycurrency或currency的精度为准
	private Set<String> selectItemMoney =  Sets.newHashSet("expenseamount", "corresponded",
			"expeapproveamount", "expeapprovecurramount", "orientryamount",
			"taxamount", "iteminoutamount", "airportconstructionfee", "deductibletax"
			,"price","curprice","proxyamt","curproxyamt","curproxyamt","approvetax",
			"currexpenseamount", "wbamount",
			"wbcuramount", "pricewithtax", "accurprice", "acprice", "acexpeapprovecurramount",
			"acexpeapproveamount", "acorientryamount", "actaxamount", "changecurprice", "changeprice",
			"entrychangeamount", "entryorichangeamount", "changeorientryamount", "changetaxamount",
			"expwithholdingamount", "exporiwithholdingamount", "pushedcurramount",
			"pushedamount", "canloancurramount", "canloanamount", "reimbursedcurramount", "reimbursedamount",
			"expebalanceamount", "orgiexpebalanceamount", "curprice", "price", "approvetax",
			"expeapprovecurramount", "expeapproveamount", "taxamount", "currexpenseamount",
			"expenseamount", "budgetamount", "entrychangeableamount","entryapplyprojectamount", "notaxamount",
			"entryamount","orientryappamount","entryappamount");

	/**
	 * Fields that setDynamicValue leaves uncopied when the source row is a trip row whose isover
	 * value is "1".
	 */
	private Set<String> excludeKey = Sets.newHashSet("isover");

	/**
	 * Chooses between the trip layout (entry "entryentity", travel* field names) and the
	 * daily-expense layout, using the bill's entity type name.
	 */
	private Boolean isTrip() {
		String billType = this.getModel().getDataEntity().getDynamicObjectType().getName();
		return ErEntityTypeUtils.isTripReimburseBill(billType);
	}
	/**
	 * True for public reimbursement bills; these bills skip the reimburser merge check and the
	 * expnonpayamount copy during a split.
	 */
	private Boolean isPub() {
		String billType = this.getModel().getDataEntity().getDynamicObjectType().getName();
		return ErEntityTypeUtils.isPublicReimburseBill(billType);
	}

	/**获取费用明细选择行指定字段合计*/
	private BigDecimal sumByRowIndexsInExpenseEntry(List<Integer> rowIndexs, String sumKey, String entityKey) {
		// Reads each selected row's value by grid index and adds them up; an empty index list
		// gives zero. A null value in a row would stop BigDecimal::add, so every summed field is
		// expected to hold a number.
		DynamicObjectCollection expenseEntry = this.getModel().getEntryEntity(entityKey);
		return rowIndexs.stream().map(rowIndex-> expenseEntry.get(rowIndex).getBigDecimal(sumKey)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
	}

	private List<DynamicObject> getSelectedRows(String entryKey, List<Integer> rowIndexs,Boolean trip) {
		// On trip bills the detail rows are nested under the focused tripentry row.
		DynamicObjectCollection expenseEntry = this.getModel().getEntryEntity(entryKey);
		// Returns the rows of entryKey in the same order as rowIndexs, so index 0 matches the
		// first selected row. The trip flag does not change which entry is read.
		return rowIndexs.stream().map(rowIndex-> expenseEntry.get(rowIndex)).collect(Collectors.toList());
	}


	/**
	 * Trip bills listen to the trip2advtoolbar toolbar and other bills listen to advcontoolbarap3,
	 * so merge and split clicks arrive from whichever toolbar the bill type shows.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		if(isTrip()){
			this.addItemClickListeners(new String[]{"trip2advtoolbar"});
		}else{
			this.addItemClickListeners(new String[]{"advcontoolbarap3"});
		}
	}
	/**
	 * 批量修改“发票号”：
	 * 开启发票自动拆单时，同一拆分组的行同步新的发票号
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		// Only the first entry of the change set is used, so its row index picks the split group
		// and its new value is copied to the group.
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		Object propNewValue = valueSet[0].getNewValue();
		if ("invoiceno_entry".equals(propName) && propName != null) {
			String entity = getEntity();
			// Bills without both automapinvoice and splitline have no split groups, so the edit is
			// left as it is.
			if(!this.chechAutoInvoice()){
				return;
			}
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entity);
			// The row just edited gives the split group.
			DynamicObject dynamicObject = entryEntity.get(valueSet[0].getRowIndex());
			if(dynamicObject==null){
				return;
			}
			String splitline = dynamicObject.getString("splitline");
			if(splitline==null|| splitline.equals("")){
				return;
			}
			// A group holding only the edited row has no siblings to update.
			List<DynamicObject> totalsplitline = entryEntity.stream().filter(ite -> splitline.equals(ite.get("splitline"))).collect(Collectors.toList());
            if (totalsplitline.size() <= 1) {
				return;
			}
			// 根据splitline 分组,将新发票号赋值到同一组
			this.getModel().beginInit();
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject dynamic = entryEntity.get(i);
				if(splitline.equals(dynamic.get("splitline"))){
					this.getModel().setValue("invoiceno_entry",propNewValue,i);
				}
			}
			this.getModel().endInit();
			this.getView().updateView(entity);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Both handlers are called on every click; each one returns at once unless the item key is
		// "merge" or "split".
		mergeExpense(evt.getItemKey());
		splitExpense(evt.getItemKey());
	}

	/**
	* 费用合并配置
	*/
    DynamicObject getRule(String type){

		// Loads every merge-rule configuration through the cache and returns the first entry whose
		// billtype equals the given type. The result is null when no rule matches or when type is
		// null.
		Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("er_mergerulecfg", new QFilter[0]);
		Set<Map.Entry<Object, DynamicObject>> entries = objectMap.entrySet();
		for (Map.Entry<Object, DynamicObject> item:entries) {
			DynamicObject dynamicObject = item.getValue();
			if(type!=null && type.equals(dynamicObject.getString("billtype"))){
				return dynamicObject;
			}

		}
		return null;
	}

	/**
	 * 校验合并规则
	 */
	private Boolean mergeRule() {
		// Returns false after showing a tip on the first failed check. With at least two rows
		// selected and no rule configured, any rows pass. Each flag that is on in the rule
		// requires the selected rows to agree on that field.
		String billType = this.getModel().getDataEntity().getDynamicObjectType().getName();
		DynamicObject rule = getRule(billType);

		Boolean trip = isTrip();
		// The same rule flag points at different field keys on trip and daily bills. For example,
		// the costcenter flag compares travelcostcenter on trip bills and std_entrycostcenter
		// otherwise.
		String entity = trip ? "entryentity" : "expenseentryentity";
		String costcompany = trip ? "travelcostcompany" : "entrycostcompany";
		String costDept = trip ? "travelcostdept" : "entrycostdept";
		String travelcostcenter = trip ? "travelcostcenter" : "std_entrycostcenter";
		String expenseitem = trip ? "travelexpenseitem" : "expenseitem";
		EntryGrid expenseEntryGrid = this.getControl(entity);
		int[] selectedExpenseEntryRowsArr = expenseEntryGrid.getSelectRows();
		List<Integer> selectedExpenseEntryRows =
				Arrays.stream(selectedExpenseEntryRowsArr).boxed().collect(Collectors.toList());
		// The selection rule is checked before the rule lookup, so bills with no configured rule
		// still need two or more rows.
		if(selectedExpenseEntryRows ==null || selectedExpenseEntryRows.size() <= 1){
			log.info("请勾选2行或2行以上合并");
			this.getView().showTipNotification(ResManager.loadKDString("请勾选2行或2行以上合并。",
					"ImportInvoiceForDailyReimPCPlugin_0", "fi-er-formplugin", new Object[0]));
			return false;
		}
		if(Objects.isNull(rule)){
			return true;
		}

		DynamicObjectCollection totalEntity = this.getModel().getEntryEntity(entity);
		List<DynamicObject> collect = selectedExpenseEntryRows.stream().map(it -> totalEntity.get(it)).collect(Collectors.toList());

		boolean entrycostcompany = rule.getBoolean("entrycostcompany");
		// distinct() uses equals on the field values. Two rows holding the same company object
		// give a count of 1 and pass; a row with an empty company next to a filled one gives 2 and
		// fails.
		if (entrycostcompany && collect.stream().map(it -> it.get(costcompany)).distinct().count() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("费用承担公司相同才能合并。",
					"MergeExpenseOrTripDetailPlugin_0", "fi-er-formplugin", new Object[0]));
			return false;
		}

		boolean costDeptBool = rule.getBoolean("entrycostdept");
		if (costDeptBool && collect.stream().map(it -> it.get(costDept)).distinct().count() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("费用承担部门相同才能合并。",
					"MergeExpenseOrTripDetailPlugin_1", "fi-er-formplugin", new Object[0]));
			return false;
		}

		boolean costcenterBolean = rule.getBoolean("costcenter");
		if (costcenterBolean && collect.stream().map(it -> it.get(travelcostcenter)).distinct().count() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("成本中心相同才能合并。",
					"MergeExpenseOrTripDetailPlugin_3", "fi-er-formplugin", new Object[0]));
			return false;
		}

		boolean expenseitemBool = rule.getBoolean("expenseitem");
		if (expenseitemBool && collect.stream().map(it -> it.get(expenseitem)).distinct().count() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("费用项目相同才能合并。",
					"MergeExpenseOrTripDetailPlugin_2", "fi-er-formplugin", new Object[0]));
			return false;
		}

		boolean invoicetype = rule.getBoolean("invoicetype");

		DynamicObjectCollection invoiceItemEntryDOs = this.getModel().getEntryEntity("invoiceitementry");
		DynamicObjectCollection invoiceentry = this.getModel().getEntryEntity("invoiceentry");
		// Invoice item rows link an expense row (itementryid) to an invoice head row
		// (invoiceheadentryid). objectList therefore holds the head ids of every invoice tied to
		// the selected rows, and the invoice-type and invoice checks below both use it.
		List<Object> collectPrimaryId = collect.stream().map(it -> it.getPkValue()).collect(Collectors.toList());
		List<Object> objectList = invoiceItemEntryDOs.stream().filter(it -> collectPrimaryId.contains(it.get("itementryid"))).map(it -> it.get("invoiceheadentryid")).collect(Collectors.toList());
        if (invoicetype) {
			// Only invoices linked to the selected rows count. Rows whose invoices are all
			// "special" and "ordinary" give a set of two and fail; rows with no linked invoice
			// give an empty set and pass.
			Set<Object> invoicetypeList = invoiceentry.stream().filter(ite -> objectList.contains(ite.getPkValue())).map(ite -> ite.get("invoicetype")).collect(Collectors.toSet());
            if (invoicetypeList.size()>1) {
				this.getView().showTipNotification(ResManager.loadKDString("发票类型相同才能合并。",
						"MergeExpenseOrTripDetailPlugin_4", "fi-er-formplugin", new Object[0]));
				return false;
			}
		}

		boolean offset = rule.getBoolean("offset");
		if (offset && collect.stream().map(it -> it.get("offset")).distinct().count() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("是否抵扣相同才能合并。",
					"MergeExpenseOrTripDetailPlugin_5", "fi-er-formplugin", new Object[0]));
			return false;
		}

		boolean invoice = rule.getBoolean("invoice");
        if (invoice) {
			// An invoice is identified by code and number together, such as "A-001", so two
			// invoices with the same number but different codes still block the merge.
			Set<Object> invoiceCodeList = invoiceentry.stream().filter(ite -> objectList.contains(ite.getPkValue())).map(ite -> ite.get("invoicecode")+"-"+ite.get("invoiceno")).collect(Collectors.toSet());
			if (invoiceCodeList.size()>1) {
				this.getView().showTipNotification(ResManager.loadKDString("发票相同才能合并。",
						"MergeExpenseOrTripDetailPlugin_6", "fi-er-formplugin", new Object[0]));
				return false;
			}
		}

        if (trip) {
			boolean tripitem = rule.getBoolean("tripitem");
            // On trip bills the tripitem flag compares the "expenseitem" field, while the general
            // expenseitem flag compares travelexpenseitem.
            if (tripitem && collect.stream().map(it -> it.get("expenseitem")).distinct().count() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("差旅项目相同才能合并。",
						"MergeExpenseOrTripDetailPlugin_10", "fi-er-formplugin", new Object[0]));
				return false;
			}
			boolean trip2from = rule.getBoolean("trip2from");
            if (trip2from && collect.stream().map(it -> it.get("trip2from")).distinct().count() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("出发地相同才能合并。",
						"MergeExpenseOrTripDetailPlugin_11", "fi-er-formplugin", new Object[0]));
				return false;
			}
			boolean trip2to = rule.getBoolean("trip2to");
            if (trip2to && collect.stream().map(it -> it.get("trip2to")).distinct().count() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("目的地相同才能合并。",
						"MergeExpenseOrTripDetailPlugin_12", "fi-er-formplugin", new Object[0]));
				return false;
			}

			boolean triptime = rule.getBoolean("triptime");
            // Start and end dates are checked on their own, so rows must share both dates to pass.
            if (triptime && (collect.stream().map(it -> it.get("trip2startdate")).distinct().count() > 1
					|| collect.stream().map(it -> it.get("trip2enddate")).distinct().count() > 1)) {
				this.getView().showTipNotification(ResManager.loadKDString("行程期间相同才能合并。",
						"MergeExpenseOrTripDetailPlugin_13", "fi-er-formplugin", new Object[0]));
				return false;
			}

		}

		boolean entrycurrency = rule.getBoolean("entrycurrency");
        if (entrycurrency && collect.stream().map(it -> it.get("entrycurrency")).distinct().count() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("币别相同才能合并。",
					"MergeExpenseOrTripDetailPlugin_7", "fi-er-formplugin", new Object[0]));
			return false;
		}

		boolean reimburser = rule.getBoolean("reimburser");
        // The reimburser check runs only on daily bills that are not public reimbursement bills.
        if (!trip && reimburser && !isPub() && collect.stream().map(it -> it.get("reimburser")).distinct().count() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("报销人相同才能合并。",
					"MergeExpenseOrTripDetailPlugin_8", "fi-er-formplugin", new Object[0]));
			return false;
		}

		boolean trip2travelers = rule.getBoolean("trip2travelers");
		if (trip && trip2travelers) {
			// Each row's travelers become one key made of their base-data ids in collection order,
			// each followed by a comma. Two rows match only when they list the same travelers in
			// the same order.
			Set<String> collectTrip = collect.stream().map( row -> {
						MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection) row.get("trip2travelers");
						StringBuilder builder=new StringBuilder();
						for (int i = 0; i < collection.size(); i++) {
						    DynamicObject item = collection.get(i);
							DynamicObject itemObj = item.getDynamicObject("fbasedataid");
						    builder=builder.append(itemObj.getPkValue());
						    builder= builder.append(",");
						}
					return builder.toString();
					}
			 ).collect(Collectors.toSet());
			if (collectTrip.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("出差人相同才能合并。",
						"MergeExpenseOrTripDetailPlugin_9", "fi-er-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

	/**
	 * 拆分点击事件
	 */
	public void splitExpense(String itemKey) {
		// Exactly one row must be selected before the count dialog opens.
		if (!StringUtils.equals(itemKey, "split")) {
			return;
		}
		String entryKey = getEntity();
		EntryGrid expenseEntryGrid = this.getControl(entryKey);
		int[] selectedExpenseEntryRowsArr = expenseEntryGrid.getSelectRows();
		List<Integer> selectedExpenseEntryRows = Arrays.stream(selectedExpenseEntryRowsArr)
				.boxed()
				.collect(Collectors.toList());
		if (selectedExpenseEntryRows.size() != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("只能选定一行拆分。","MergeExpenseOrTripDetailPlugin_14", "fi-er-formplugin", new Object[0]));
			return;
		}
		/**关联商旅订单的分录行不支持拆分*/
		if(isTrip()){
			if (this.getModel().getEntryEntity(entryKey) == null) {
				return;
			}
			DynamicObject dynamicObject = this.getModel().getEntryEntity(entryKey).get(selectedExpenseEntryRows.get(0));
			// A row counts as tied to a travel-service order when its ordernum text is longer than
			// one character.
			if(dynamicObject != null &&  dynamicObject.get("ordernum") != null && dynamicObject.get("ordernum").toString().length() > 1){
				this.getView().showTipNotification(ResManager.loadKDString("关联商旅订单的分录行不支持拆分。",
						"MergeExpenseOrTripDetailPlugin_15", "fi-er-formplugin", new Object[0]));
				return;
			}
		}
		// The entity id is the close-callback action id, and closedCallBack compares against it to
		// pick up only this dialog's result.
		String entityId = this.getView().getEntityId();
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("er_splitcount");
		showParameter.setShowTitle(true);
		showParameter.setCloseCallBack(new CloseCallBack(this, entityId));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}
	private String getEntity(){
		// Trip bills keep their detail rows in "entryentity" and the other bills in
		// "expenseentryentity"; the split, delete and invoice-number handlers all resolve the
		// entry through this method.
		String entryKey = "expenseentryentity";
		if(isTrip()){
			entryKey = "entryentity";
		}
		return entryKey;
	}

	/**
	 * 差旅单据且已填写超差原因
	 * @param selectDynamicObject
	 * @return
	 */
	public boolean checkHasProperChange(DynamicObject selectDynamicObject) {
		// True only on a trip bill whose row has isover equal to "1". During a split this keeps
		// isover uncopied and starts the orientryamount reassignment.
		if(isTrip()){
			String isover = selectDynamicObject.getString("isover");
			//1 已填写超差原因
			if("1".equals(isover)){
			 return true;
			}
		}
		return false;
	}

	@Override
	public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Runs only for the "submit" confirmation opened by closedCallBack, and only when the user
		// chose Yes.
		if (!StringUtils.equals("submit", messageBoxClosedEvent.getCallBackId())) {
			return;
		}
		if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
			return;
		}
		// The count comes from the page cache written by closedCallBack just before the confirm
		// box was shown.
		Integer count = Integer.valueOf( this.getPageCache().get("splitcount"));
		String entryKey = getEntity();
		EntryGrid expenseEntryGrid = this.getControl(entryKey);
		int[] selectedExpenseEntryRowsArr = expenseEntryGrid.getSelectRows();
		// 拆分行
		if (selectedExpenseEntryRowsArr.length == 0) {
			log.error("异常--未选择行");
			return;
		}
		DynamicObjectCollection expenseEntryDOs = this.getModel()
				.getEntryEntity(entryKey);
		DynamicObject selectDynamicObject = expenseEntryDOs.get(selectedExpenseEntryRowsArr[0]);
		this.getModel().beginInit();
		// Adds count - 1 new rows next to the selected row and returns their indexes. A count of 3
		// gives two new rows, plus the original row.
		int[] expenseentryentities = this.getModel().appendEntryRow(entryKey,
				selectedExpenseEntryRowsArr[0], count - 1);
		this.getModel().endInit();
		this.getView().updateView(entryKey);
		List<Integer> collect = Arrays.stream(expenseentryentities).boxed().collect(Collectors.toList());
		//第一行也要加入进来
		collect.add(0, selectedExpenseEntryRowsArr[0]);
		//第一行序号为1
		int index = 1;
		// Shares are rounded to 4 decimals unless a currency gives its own amtprecision. The row's
		// entrycurrency is used when the entry has that field, and otherwise the header currency.
		int amtprecision = 4;
		DynamicObject currency = null;
		//金额精度
		if (expenseEntryDOs.getDynamicObjectType().getProperties().get("entrycurrency") != null) {
			currency = selectDynamicObject.getDynamicObject("entrycurrency");
		}
		if (currency == null) {
			currency = this.getModel().getDataEntity().getDynamicObject("currency");
		}
		if (currency != null) {
			amtprecision = currency.getInt("amtprecision");
		}

		this.getModel().beginInit();
		// The clone keeps the original values. Share index 1 is the original row itself, and
		// setDynamicValue overwrites its amounts first; without the snapshot, later rows would
		// divide amounts that had already been divided.
		DynamicObject clone = (DynamicObject) OrmUtils.clone(selectDynamicObject, selectDynamicObject.getDataEntityType(), false, true);
		// The original row gets index 1 and the new rows get 2..count, so only the last new row
		// takes the remainder. For 100.00 split 3 ways at precision 2 the rows get 33.33, 33.33
		// and 33.34.
		for (int row : collect) {
			setDynamicValue(clone,row,count,index,amtprecision);
			index++;
		}
		Set<String> dataEntitySet = this.getModel().getDataEntity().getDataEntityType().getProperties().stream()
				.map( it -> it.getName()).collect(Collectors.toSet());
		// The invoice steps run only on bills whose header has an automapinvoice property.
		if(dataEntitySet.contains("automapinvoice")){
			// 更新对应发票分摊
			this.updateInvoiceExpenseItem(selectDynamicObject, count, expenseentryentities);
			//发票拆单时,拆分出的行使用同一个splitline
			boolean automapinvoice = this.getModel().getDataEntity().getBoolean("automapinvoice");
			Object finvoiceno = selectDynamicObject.get("invoiceno_entry");
			if (automapinvoice && finvoiceno != null && !"".equals(finvoiceno)) {
				// A row that already belongs to a group keeps its splitline; otherwise the
				// original row's primary key starts a new group, which propertyChanged and the
				// delete handlers later match on.
				Object splitline = selectDynamicObject.get("splitline") != null &&
						!"".equals(selectDynamicObject.get("splitline")) ? selectDynamicObject.get("splitline") : selectDynamicObject.getPkValue();
				this.getModel().setValue("splitline",splitline,selectedExpenseEntryRowsArr[0]);
				for (int ite : expenseentryentities) {
					this.getModel().setValue("splitline",splitline,ite);
				}
			}
		}
		this.getModel().endInit();

		//刷新超标
		for (int row : collect) {
			refreshFeeStand(row);
		}


		if (checkHasProperChange(selectDynamicObject)) {
			// 差旅,报销金额参与分摊计算
			List<Object> objectList = new ArrayList<>(collect.size());
			for (int i = 0; i < collect.size(); i++) {
				objectList.add(this.getModel().getValue("orientryamount", collect.get(i)));
			}
			this.getModel().beginInit();
			// 报销金额设置为0
			for (Integer co : collect) {
				this.getModel().setValue("orientryamount", 0, co);
			}
			this.getModel().endInit();
			// 标记拆分引起的报销金额改变
			this.getPageCache().put("TRIP_SPLIT_CCHNAGE", "orientryamount");

			// 再重新赋值进行拆分
			for (int i = 0; i < collect.size(); i++) {
				Object orientryamount = objectList.get(i);
				this.getModel().setValue("orientryamount", orientryamount, collect.get(i));
			}

			this.getPageCache().remove("TRIP_SPLIT_CCHNAGE");// 删除标记
		}
		this.getView().updateView(entryKey);
	}
    private void refreshFeeStand(int rowIndex) {
		String openfeestand = "openfeestand";
		// Nothing happens unless the header has an openfeestand property and it is true.
		if (this.getModel().getDataEntityType().getProperty(openfeestand) != null
				&& Boolean.TRUE.equals(this.getModel().getValue(openfeestand))) {
			FeeStandardHelper.calcIsOverStd(rowIndex, this.getModel());
		}
    }

    @Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
        // Records the split groups of rows the user is deleting so that afterDeleteRow can delete
        // the rest of each group.
        if (!chechAutoInvoice()) {
            return;
        }
        String entity = getEntity();

		boolean automapinvoice = this.getModel().getDataEntity().getBoolean("automapinvoice");
        if (!automapinvoice) {
            return;
        }
		String countInvoice = this.getPageCache().get("delete-splitCountInvoice");
		// The "delete" flag is set while afterDeleteRow deletes group members, and these deletions
		// must not start another round.
		if("delete".equals(countInvoice)){
			return;
		}
        if (!entity.equals(e.getEntryProp().getName())) {
            return;
        }
		// Rows that a merge deletes are not treated as members of a split group.
		String mergeexpenserow = this.getPageCache().get("MERGEEXPENSEROW");
		if(mergeexpenserow != null && mergeexpenserow.equals("merge")){
			return;
		}
		int[] rowIndexs = e.getRowIndexs();
		Set<Object> ids = new HashSet<>();
		for (int index : rowIndexs) {
			// Only rows with a non-empty splitline add to the set, and duplicates fold into one
			// id. For example, deleting two rows of group 5 stores [5].
			DynamicObjectCollection expenseentryentity = this.getModel().getEntryEntity(entity);
			DynamicObject dynamicObject = expenseentryentity.get(index);
			Object splitline = dynamicObject.get("splitline");
			if (splitline == null || splitline.equals("")) {
				continue;
			}
			ids.add(splitline);
		}
		if (ids.size() > 0) {
			// The set is stored as a JSON array for afterDeleteRow to read.
			this.getPageCache().put("splitCountInvoice", JSONObject.toJSONString(ids));
		}
	}

	private boolean chechAutoInvoice() {
		// Both the automapinvoice header property and a splitline field must exist before any
		// split-group handling applies.
		DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDataEntityType().getProperties();
		IDataEntityProperty automapinvoiceProperty = properties.get("automapinvoice");
		if (automapinvoiceProperty == null) {
			return false;
		}
		// 没有splitline字段的单据不处理
		IDataEntityProperty iDataEntityProperty = this.getModel().getProperty("splitline");
		if (iDataEntityProperty == null) {
			return false;
		}
		return true;
	}


	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
        // 删除行后,同一拆分组的其他行一起删除,同时界面刷新
        if (!chechAutoInvoice()) {
            return;
        }
        String entity = getEntity();

        boolean automapinvoice = this.getModel().getDataEntity().getBoolean("automapinvoice");
        if (!automapinvoice) {
            return;
        }
		String countInvoice = this.getPageCache().get("delete-splitCountInvoice");
		if("delete".equals(countInvoice)){
			return;
		}
        // Without ids recorded by beforeDeleteRow there is no group to clean up.
        String splitCountInvoice = this.getPageCache().get("splitCountInvoice");
        if (splitCountInvoice == null) {
            return;
        }
		String mergeexpenserow = this.getPageCache().get("MERGEEXPENSEROW");
		if(mergeexpenserow != null && mergeexpenserow.equals("merge")){
			return;
		}
		JSONArray objects = JSONObject.parseArray(splitCountInvoice);
        if (objects.size() == 0) {
            return;
        }
        DynamicObjectCollection expenseentryentity = this.getModel().getEntryEntity(entity);
        // Remaining rows whose splitline is one of the recorded ids are turned into 0-based
        // indexes from their 1-based seq. For example, a row with seq 4 becomes index 3.
        Set<Integer> collect = expenseentryentity.stream().filter(ite -> ite.get("splitline") != null && ite.get("splitline") != "").filter(item -> objects.contains(item.get("splitline"))).map(item -> item.getInt("seq") - 1).collect(Collectors.toSet());
        if (collect.size() == 0) {
            return;
        }
        // Copies the index set into the int array that deleteEntryRows expects; set order gives
        // the array order.
        int[] deleteArr = new int[collect.size()];
        Integer[] integers = collect.toArray(new Integer[collect.size()]);
        for (int i = 0; i < collect.size(); i++) {
            deleteArr[i] = integers[i];
        }
		// The flag makes beforeDeleteRow and afterDeleteRow return early for the deletions below,
		// and it is removed once the view is refreshed.
		this.getPageCache().put("delete-splitCountInvoice", "delete");
		this.getModel().beginInit();
		this.getModel().deleteEntryRows(entity, deleteArr);
		this.getModel().endInit();
		//新增再删除一行,触发数据刷新
		int newEntryRow = this.getModel().createNewEntryRow(entity);
		this.getModel().deleteEntryRow(entity, newEntryRow);
		this.getView().updateView(entity);
		this.getView().updateView("invoiceentry");
		this.getPageCache().remove("delete-splitCountInvoice");
	}


	/**
	 * 拆分时,更新发票分摊 增行,值更新
	 *
	 * @param selectDynamicObject 当前拆分行
	 * @param count               拆分行数
	 * @param expenseentryentities 新拆分行
	 */
	public void updateInvoiceExpenseItem(DynamicObject selectDynamicObject, int count, int[] expenseentryentities) {
		// 读取 发票分摊行
		DynamicObjectCollection invoiceEntryDOs = this.getModel().getEntryEntity("invoiceandexpense");
		// Gathers the invoice allocation rows of the split row by matching expenseentryid to the
		// row's primary key; without a primary key none match.
		List<DynamicObject> invoiceEntryItem = new ArrayList<>();
		for (DynamicObject item : invoiceEntryDOs) {
			if (selectDynamicObject.getPkValue() != null && selectDynamicObject.getPkValue().equals(item.getLong("expenseentryid"))) {
				invoiceEntryItem.add(item);
			}
		}
        if (invoiceEntryDOs.size() == 0) {
            return;
        }
		int[] invoiceEntryentries = new int[0];
        // Each new expense row needs a copy of every allocation row of the original. With count 3
        // and 2 allocation rows, 4 rows are created.
        if (invoiceEntryItem.size() > 0) {
			invoiceEntryentries = this.getModel().batchCreateNewEntryRow("invoiceandexpense", (count - 1) * invoiceEntryItem.size());
		}
        if (invoiceEntryItem.size() > 0) {
			// 组装好分摊
			int indexItem = 0;
            for (int rowIndex : expenseentryentities) {
                // This runs after setDynamicValue has given each new row its own id, so
                // item.getPkValue() is the new row's id.
                DynamicObject item = this.getModel().getEntryEntity(getEntity()).get(rowIndex);
                for (DynamicObject innerItem : invoiceEntryItem) {
                	// indexItem walks through the created rows in order. New expense row 1 takes
                	// allocation rows 0 and 1, and new row 2 takes rows 2 and 3.
                	this.setDynamicValueObject(innerItem,invoiceEntryentries[indexItem]);
					// 对应上 新的报销行id
					this.getModel().setValue("expenseentryid", item.getPkValue(), invoiceEntryentries[indexItem]);
					indexItem++;
				}
			}
		}
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Skips dialogs whose action id is not this form's entity id.
		if(closedCallBackEvent.getActionId() == null || !closedCallBackEvent.getActionId().equals(this.getView().getEntityId())){
			return;
		}
		Object returnData = closedCallBackEvent.getReturnData();

		Integer count = 0;
		// count stays 0, and nothing happens, unless the dialog returns a map whose splitcount is
		// an Integer.
		if (returnData instanceof Map) {
			Map returnMap = (Map) returnData;
			Object splitcount = returnMap.get("splitcount");
			if (splitcount instanceof Integer) {
				count = (Integer) splitcount;
			}

		}

		if(count==0){
			return;
		}
		// The count waits in the page cache until the user answers the confirm box in
		// confirmCallBack.
		this.getPageCache().put("splitcount", String.valueOf(count));
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("submit", this);
		this.getView().showConfirm(ResManager.loadKDString("您确定要拆分明细行吗？", "MergeExpenseOrTripDetailPlugin_16", "fi-er-formplugin",
						new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
	}

	public void setDynamicValueObject(DynamicObject source,int row){
		// Copies every property of an allocation row into the given row through the model, leaving
		// out the primary key and seq so the target keeps its own identity and position.
		DataEntityPropertyCollection properties = source.getDataEntityType().getProperties();
		properties.forEach(ite -> {
			if (source.getDataEntityType().getPrimaryKey().getName().equals(ite.getName())) {
				return;
			}
			if("seq".equalsIgnoreCase(ite.getName())){
				return;
			}
			this.getModel().setValue(ite.getName(), source.get(ite.getName()), row);
		});
	}

	public void setDynamicValue(DynamicObject source,int row,int count,int index,int amtprecision){

		// Writes one share of the source row into the given grid row; index 1 is the original row
		// and count the total number of rows.
		DataEntityPropertyCollection properties = source.getDataEntityType().getProperties();
        // A new id is generated on every call, but only rows after the original take it. It is set
        // straight on the entity object, so these rows get distinct ids before
        // updateInvoiceExpenseItem reads them.
        long[] ids = ORM.create().genLongIds(this.getView().getEntityId(),1);
		if(index != 1){
			DynamicObject expenseEntryDO = this.getModel().getEntryEntity(getEntity()).get(row);
			expenseEntryDO.set("id",ids[0]);
		}
		boolean properchange = checkHasProperChange(source);
		for (IDataEntityProperty ite : properties) {
			//已填写超差原因时,excludeKey中的字段不做拷贝
			if(properchange && excludeKey.contains(ite.getName())){
				continue;
			}
			// 对公报销不拷贝expnonpayamount
			if((isPub()) && "expnonpayamount".equals(ite.getName())) {
				continue;
			}
			if (source.getDataEntityType().getPrimaryKey().getName().equals(ite.getName())) {
				continue;
			}
			if("seq".equalsIgnoreCase(ite.getName())){
				continue;
			}
			if(ite.getName() == null ){
				continue;
			}
			// Listed money fields holding a BigDecimal get their share from computeMoney; any
			// other field is copied unchanged.
			if (selectItemMoney.contains(ite.getName()) && source.get(ite.getName()) instanceof BigDecimal) {
				Map<String, Object> amounts = computeMoney((BigDecimal) source.get(ite.getName()), count, index, amtprecision);
                if (amounts != null) {
					this.getModel().setValue(ite.getName(), amounts.get("money"), row);
                    if (amounts.get("sharemoney") != null) {
						this.getModel().setValue(ite.getName(), amounts.get("sharemoney"), row - 1);

					}
				}
			} else if(ite.getName().contains("_lk")){
				DynamicObjectCollection collection = (DynamicObjectCollection) source.get(ite.getName());

				if(collection.size() > 0){
					DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
					collection.forEach( it ->{
						IDataEntityType dataEntityType = it.getDataEntityType();
						DynamicObject clone = (DynamicObject) OrmUtils.clone(it, dataEntityType, true, true);
						dynamicObjects.add(clone);
					});

					this.getModel().setValue(ite.getName(),dynamicObjects,row);

				}
			}
			else {
				this.getModel().setValue(ite.getName(), source.get(ite.getName()), row);
			}
		}
	}

	public Map<String,Object> computeMoney(BigDecimal money,int count,int index,int amtprecision){
		// A null amount gives null, and the caller then leaves that field unset for the row.
		if(money==null){
			return null;
		}
		Map<String,Object> item=new HashMap<String,Object>();
		// Each share is money / count rounded HALF_UP to amtprecision. The count dialog result of
		// zero never reaches here, since closedCallBack stops on zero.
		BigDecimal divide = money.divide(new BigDecimal(count), amtprecision, BigDecimal.ROUND_HALF_UP);

		// Rows before the last get the rounded share. The last row gets money minus (count - 1)
		// shares: 0.05 split in 2 at precision 2 gives a share of 0.03 and a last row of 0.02.
		if(count!=index){
			item.put("money", divide);
			return item;
		}
		// 最后一行取剩余金额,避免尾差
		BigDecimal subtract = money;
		for (int i = 0; i < count - 1; i++) {
			subtract = subtract.subtract(divide);
		}
		item.put("money",subtract);
		return item;
	}

	/**
	 * 费用合并
	 */
	public void mergeExpense(String itemKey) {
		if (!StringUtils.equals(itemKey, "merge")) {
			return;
		}
		Boolean trip = isTrip();
		// Trip bills sum orientryamount and the daily bills expenseamount; the tax-excluded total
		// goes to notaxamount on trip bills and to orientryamount otherwise.
		String entity = trip?"entryentity":"expenseentryentity";
		String amount = trip?"orientryamount":"expenseamount";
		String sdorientryamount = trip?"notaxamount":"orientryamount";

		DynamicObjectCollection expenseEntryDOs = this.getModel()
				.getEntryEntity(entity);
		DynamicObjectCollection invoiceHeadEntryDOs = this.getModel()
				.getEntryEntity("invoiceentry");
		DynamicObjectCollection invoiceItemEntryDOs = this.getModel()
				.getEntryEntity("invoiceitementry");

		EntryGrid expenseEntryGrid = this.getControl(entity);
		int[] selectedExpenseEntryRowsArr = expenseEntryGrid.getSelectRows();
		List<Integer> selectedExpenseEntryRows =
				Arrays.stream(selectedExpenseEntryRowsArr).boxed().collect(Collectors.toList());

		// Every selected row must have itemfrom equal to the invoice-cloud value. An empty
		// selection passes this check, and mergeRule then rejects it.
		boolean hasExpenseEntryWithoutInvoice = selectedExpenseEntryRows.stream()
				.anyMatch(
						rowIndex -> !StringUtils.equals(
								expenseEntryDOs.get(rowIndex).getString(
										"itemfrom"), ItemFrom.InvoiceCloud.getValue()));

		if (hasExpenseEntryWithoutInvoice) {
			if (trip){
				this.getView().showTipNotification(ResManager.loadKDString("不要选择未关联发票的差旅明细进行合并操作。",
						"ImportInvoiceForDailyReimPCPlugin_4", "fi-er-formplugin", new Object[0]));
			}else{
				this.getView().showTipNotification(ResManager.loadKDString("不要选择未关联发票的费用明细进行合并操作。",
						"ImportInvoiceForDailyReimPCPlugin_2", "fi-er-formplugin", new Object[0]));
			}
			return;
		}
		//校验合并规则
		Boolean rule = mergeRule();
		if(!rule){
			log.info("校验未通过");
			return;
		}
		// 获取需要合并的费用明细行ID List
		List<Long> willMergeExpenseEntryIds = selectedExpenseEntryRows.stream()
				.map(index -> (Long) expenseEntryDOs.get(index).getPkValue())
				.filter(pkId -> !pkId.equals(0L))
				.collect(Collectors.toList());
		// Invoice head ids of all invoices tied to the rows being merged; it drives the
		// invoice-number join, the islinkagedetail reset and the relinking below.
		Set<Long> invoiceHeadEntryIds = invoiceItemEntryDOs.stream()
				.filter(invoiceItemDO -> willMergeExpenseEntryIds.contains(invoiceItemDO.getLong("itementryid")))
				.map(invoiceItemDO -> invoiceItemDO.getLong("invoiceheadentryid"))
				.collect(Collectors.toSet());
		// 合并费用明细
		// 1、报销金额、机建燃油费合计
		BigDecimal reimburseAmount = sumByRowIndexsInExpenseEntry(
				selectedExpenseEntryRows, amount, entity);
		BigDecimal airportConstruionFee = sumByRowIndexsInExpenseEntry(
				selectedExpenseEntryRows, "airportconstructionfee", entity);



		/* 2、税率、税额、不含税金额合并*/
		BigDecimal taxRate = BigDecimal.ZERO; //税率
		List<DynamicObject> selectedExpenseEntryDOs = getSelectedRows(entity, selectedExpenseEntryRows,trip);

		// The tax rate is kept only when all selected rows share it. Rows at 6 and 9 give a count
		// of 2, and the merged row gets zero.
		long taxRateCount =
				selectedExpenseEntryDOs.stream().map(entry -> entry.getBigDecimal("taxrate")).distinct()
						.count();
		if (taxRateCount == 1) {
			taxRate = selectedExpenseEntryDOs.get(0).getBigDecimal("taxrate");
		}
		BigDecimal taxAmount = sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, "taxamount", entity);
		BigDecimal excludedTaxAmount = sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, sdorientryamount, entity);

		// 取合并行的第一行，删除其他合并操作行数据
		Integer firstRowIndex = selectedExpenseEntryRows.get(0);
		this.getModel().setValue(amount, reimburseAmount, firstRowIndex);
		this.getModel().setValue("airportconstructionfee", airportConstruionFee, firstRowIndex);
		this.getModel().setValue("taxrate", taxRate, firstRowIndex); // 税率不一致时设置为0
		this.getModel().setValue("taxamount", taxAmount, firstRowIndex);
		this.getModel().setValue(sdorientryamount, excludedTaxAmount, firstRowIndex);
		// proxyamt代理金额
		String proxyTax = "proxyamt";
		// proxyamt is summed only on bills that have the field.
		if(this.getModel().getProperty(proxyTax) != null){
			BigDecimal proxyTaxAmt = sumByRowIndexsInExpenseEntry(selectedExpenseEntryRows, proxyTax, entity);
			this.getModel().setValue(proxyTax, proxyTaxAmt, firstRowIndex);
		}
		//发票类型细项不一致就置为0
		Set<Object> invoiceTypeItemSet = selectedExpenseEntryRows.stream()
			.map( rowNum -> expenseEntryDOs.get(rowNum).getString("invoicetypeitem"))
			.collect(Collectors.toSet());
		// Mixed invoice type items leave the merged row with 0 in invoicetypeitem.
		if(invoiceTypeItemSet.size() > 1){
			this.getModel().setValue("invoicetypeitem", 0, firstRowIndex);
		}
		/**
		 * 3、发票信息合并相关处理
		 * (同一费用明细行对应的不同发票号、发票代码之间使用英文逗号隔开)
		 */
		// 获取需要合并的发票ID List
		List<DynamicObject> willMergeInvoiceHeadEntryDOs = invoiceHeadEntryDOs.stream()
				.filter(invoiceHeadEntryDO -> invoiceHeadEntryIds.contains(invoiceHeadEntryDO.getPkValue()))
				.collect(Collectors.toList());

		// Numbers and codes are joined in invoiceentry row order, so the nth number and the nth
		// code belong to the same invoice.
		String unionInvoiceNo = willMergeInvoiceHeadEntryDOs.stream()
				.map(invoiceHead -> invoiceHead.getString("invoiceno"))
				.collect(Collectors.joining(","));

		String unionInvoiceCode = willMergeInvoiceHeadEntryDOs.stream()
				.map(invoiceHead -> invoiceHead.getString("invoicecode"))
				.collect(Collectors.joining(","));
		// 以英文逗号拼接后的长度可能会超过单据字段的最大字符长度，因此进行截取处理
		this.getModel().setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(unionInvoiceNo),
				firstRowIndex);
		this.getModel().setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(unionInvoiceCode),
				firstRowIndex);
		/**
		 * 4、合并后取消发票的islinkagedetail
		 */
		for (int i = 0; i < invoiceHeadEntryDOs.size(); i++) {
			Long invoiceObjID = (Long) invoiceHeadEntryDOs.get(i).getPkValue();
			if (invoiceHeadEntryIds.contains(invoiceObjID)) {
				this.getModel().setValue("islinkagedetail", false, i);
			}

		}
		// 发票明细上的费用明细ID改为合并后的费用明细行ID
		Long newExpneseItemId = (Long) expenseEntryDOs.get(firstRowIndex).getPkValue();
		// Invoice items of every merged row, including the first, now point at the first row, so
		// the rows deleted below leave no invoice item pointing at them.
		for (int i = 0; i < invoiceItemEntryDOs.size(); i++) {
			Long expenseItemId =
					invoiceItemEntryDOs.get(i).getLong("itementryid");
			if (willMergeExpenseEntryIds.contains(expenseItemId)) {
				this.getModel().setValue("itementryid", newExpneseItemId, i);
			}
		}

		List<Integer> needDelExpenseIndexs =
				selectedExpenseEntryRows.subList(1, selectedExpenseEntryRows.size());
		/**
		 * 对应的明细行ID调整后，删除费用明细重复数据行
		 */

		this.getPageCache().put("MERGEEXPENSEROW", "merge");
		this.getModel().deleteEntryRows(entity,
				needDelExpenseIndexs.stream().mapToInt(i -> i).toArray());
		this.getPageCache().remove("MERGEEXPENSEROW");
		// 合并后计算超标
		refreshFeeStand(firstRowIndex);

	}

}
