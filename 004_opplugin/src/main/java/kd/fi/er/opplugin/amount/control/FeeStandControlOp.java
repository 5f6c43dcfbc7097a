/*
 * Validates expense reimbursement bills against fee standards during an operation, and marks bills
 * that exceed them. The plugin first adds the fixed fields, plus every dimension number from
 * er_standard_dimension, to the loaded field list. It then registers the inner validator, and
 * after validation copies the row-level isover results into the header stdover flag. For each bill
 * whose company and reimburse type have fee standards switched on, the validator requires every
 * dimension on controlled rows and rejects rows that share one dimension key. It then compares
 * approved amount with control amount and counts earlier bills with the same dimensions against
 * the standard's control number; DimensionMonster builds each row's key and the query filter for
 * that count.
 */
package kd.fi.er.opplugin.amount.control;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class FeeStandControlOp extends AbstractOperationServicePlugIn {
    /**
     * Shared by every DimensionMonster filter, so bills whose billstatus is A, D or H are never
     * counted as earlier uses.
     */
    private static QFilter statusFilter = new QFilter("billstatus", "not in", new String[] {"A", "D", "H"});
    /**
     * The validator and beginOperationTransaction read these fields, so they must be loaded here.
     * Dimension fields are added by number because a dimension may be a row field or a header
     * field, and getValueSafe resolves it on either level.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("company");
        
        e.getFieldKeys().add("stdover");
        e.getFieldKeys().add("isover");
        e.getFieldKeys().add("reimbursetype");
        e.getFieldKeys().add("expenseitem");
        e.getFieldKeys().add("feestandid");
        //核定金额,控制金额
        e.getFieldKeys().add("expeapproveamount");
        e.getFieldKeys().add("controlamt");
        //币别
        e.getFieldKeys().add("entrycurrency");
        //报销级别
        e.getFieldKeys().add("reimburselevel");
        e.getFieldKeys().add("expenseentryentity.seq");
        
        e.getFieldKeys().add("applier");
        e.getFieldKeys().add("bizdate");
        
        //获取维度
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_standard_dimension", "number", new QFilter[]{});
        List<String> dimensionFields = objectDynamicObjectMap.values().stream().map(it -> it.getString("number")).collect(Collectors.toList());
        e.getFieldKeys().addAll(dimensionFields);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FeeStandControlValidate());
    }

    /**
     * Runs after the validator, so rows it marked isover in memory are seen here; a bill with no
     * expense rows gets false.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject bill : e.getDataEntities()) {
            // Runs after validation, which may have set isover on rows over the standard. The header
            // flag is true when at least one expense row is over standard.
            Optional<DynamicObject> findAny = bill.getDynamicObjectCollection("expenseentryentity").stream().filter(v -> v.getBoolean("isover")).findAny();
            bill.set("stdover", findAny.isPresent());
        }
    }

    /**
     * Checks each bill in a fixed order: the switch check, required dimensions, duplicate keys,
     * then the amount and count checks row by row. A failure in the required-dimension or
     * duplicate check skips the later checks for that bill only.
     */
    class FeeStandControlValidate extends AbstractValidator{
        public void validate() {
            // Holds the primary keys of every bill in this batch. The use-count check removes them
            // from the database result so that batch bills are counted once, from their in-memory
            // state.
            Set<Object> pks = Stream.of(this.getDataEntities()).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toSet());
            for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                DynamicObject bill = extendedDataEntity.getDataEntity();
                // check open ctl
                boolean openFeeStand = FeeStandardHelper.isOpenFeeStand(bill.getString("reimbursetype"), (Long) bill.getDynamicObject("company").getPkValue());
                if (openFeeStand) {
                    //汇总维度值Map
                    DynamicObject company = bill.getDynamicObject("company");
                    Date bizdate = bill.getDate("bizdate");
                    String reimbursetype = bill.getString("reimbursetype");
                    DynamicObject standardType = FeeStandardHelper.queryStandardType(reimbursetype);

                    List<String> dimensions = FeeStandardHelper.collectDimension(standardType);
                    // 费用明细校验
                    List<DynamicObject> expenseentryentity = bill.getDynamicObjectCollection("expenseentryentity").stream().filter(v -> "3".equals(v.getDynamicObject("expenseitem") == null ? "null" : v.getDynamicObject("expenseitem").getString("isreimburseamountctl"))).collect(Collectors.toList());
                    // checkMustInput reports every missing dimension on every row before it
                    // returns. The bill is then skipped, because its keys and filters would be
                    // built from empty values.
                    if (checkMustInput(extendedDataEntity, dimensions, expenseentryentity)) {
                        continue;
                    }

                    // Maps each row's full dimension key to the seqs that share it;
                    // dimensionMonsterMap is keyed by seq so the second loop can find the row's
                    // DimensionMonster again.
                    ArrayListMultimap<String, Integer> dimensionKeyMap = ArrayListMultimap.create();
                    Map<Integer, DimensionMonster> dimensionMonsterMap = Maps.newHashMapWithExpectedSize(expenseentryentity.size());
                    for(int rowIndex = 0; rowIndex < expenseentryentity.size(); rowIndex++){
                        DynamicObject entry = expenseentryentity.get(rowIndex);
                        DimensionMonster dimensionMonster = new DimensionMonster(entry, dimensions, company, standardType, reimbursetype, entry.getDynamicObject("feestandid"), bill.getDynamicObject("applier"), bizdate);
                        int seq = entry.getInt("seq");
                        dimensionKeyMap.put(dimensionMonster.getTotolDimensionKey(), seq);
                        dimensionMonsterMap.put(seq, dimensionMonster);
                    }

                    // 重复行校验
                    if(checkIsDup(extendedDataEntity, dimensionKeyMap)){
                        continue;
                    }

                    // 循环处理校验
                    for(int rowIndex = 0; rowIndex < expenseentryentity.size(); rowIndex++){
                        DynamicObject entry = expenseentryentity.get(rowIndex);
                        int seq = entry.getInt("seq");

                        // 累计控制 + 标识超标
                        if (entry.getBoolean("isover") || entry.getBigDecimal("expeapproveamount").compareTo(entry.getBigDecimal("controlamt")) > 0) {
                            entry.set("isover", true);
                            String tips = String.format(ResManager.loadKDString("第[%1s]行已超费用标准", "FeeStandardControlOp_overstdtip", "fi-er-opplugin"), seq);
                            addOverStdTips(extendedDataEntity, bill, tips);
                        }
                        // 次数控制
                        DimensionMonster dimensionMonster = dimensionMonsterMap.get(seq);

                        DynamicObject feeStand = dimensionMonster.getFeeStand();
                        if(feeStand != null){
                            int ctlNum = feeStand.getInt("ctlnumber");
                            // 有控制次数
                            if(ctlNum > 0){
                                QFilter[] billFilter = dimensionMonster.getBillFilter();
                                // Queries only ids of bills of this operation's entity that match
                                // the row's item, currency, level, reimburse type, company,
                                // applier and control period; batch bills are removed before the
                                // full load.
                                DynamicObjectCollection query = QueryServiceHelper.query(this.getEntityKey(), "id", billFilter);
                                Object[] pkArr = query.stream().filter(v -> !pks.contains(v.get("id"))).map(v -> v.get("id")).collect(Collectors.toList()).toArray();

                                // 数据库的单据
                                List<DynamicObject> sameDeminsionBillsFromDB = matchSameDeminsionBill(entry, bill, dimensions, BusinessDataServiceHelper.load(pkArr, bill.getDynamicObjectType()));
                                // 当前提交的单据
                                List<DynamicObject> sameDeminsionBillsFromCurSubmit = matchSameDeminsionBill(entry, bill, dimensions, this.getDataEntities());

                                // 超次数提示
                                if ((sameDeminsionBillsFromDB.size() + sameDeminsionBillsFromCurSubmit.size()) >= ctlNum) {
                                    String tips = String.format(ResManager.loadKDString("第[%1s]行已超费用控制次数，已使用单据：[%2s]", "FeeStandardControlOp_overstdtip", "fi-er-opplugin"), seq, getBillNos(sameDeminsionBillsFromDB, sameDeminsionBillsFromCurSubmit));
                                    addOverStdTips(extendedDataEntity, bill, tips);
                                }
                            }
                        }
                    }
                }

            }
        }

        /**
         * Returns true if any controlled row lacks any dimension; a value is missing when it is
         * null or its toString is empty. With no dimensions or no controlled rows it returns
         * false.
         */
        private boolean checkMustInput(ExtendedDataEntity extendedDataEntity, List<String> dimensions, List<DynamicObject> expenseentryentity) {
            boolean mustInput = false;
            for(int rowIndex = 0; rowIndex < expenseentryentity.size(); rowIndex++){
                DynamicObject entry = expenseentryentity.get(rowIndex);
                for (String field : dimensions) {
                    Object value = getValueSafe(entry, field);
                    if (value == null || StringUtils.isEmpty(value.toString())) {
                        mustInput = true;
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("第[%1s]行，请填写“%2s”", "FeeStandardControlOp_mustinputtips", "fi-er-opplugin"),
                                entry.get("seq"), getDislayName(entry, field)));
                    }
                }
            }
            return mustInput;
        }

        /**
         * Looks up the field on the row type first and falls back to the parent bill's type, the
         * same order as getValueSafe, so the message names the field the value was read from.
         */
        private String getDislayName(DynamicObject entry, String field) {
            DynamicProperty property = entry.getDynamicObjectType().getProperty(field);
            if (property != null) {
                return property.getDisplayName().getLocaleValue();
            }
            return ((DynamicObject)entry.getParent()).getDynamicObjectType().getProperty(field).getDisplayName().getLocaleValue();
        }

        /**
         * Joins bill numbers with commas, saved bills first and then batch bills, for the count
         * message.
         */
        private String getBillNos(List<DynamicObject> sameDeminsionBillsFromDB, List<DynamicObject> sameDeminsionBillsFromCurSubmit) {
            List<String> list = Lists.newArrayListWithExpectedSize(sameDeminsionBillsFromDB.size() + sameDeminsionBillsFromCurSubmit.size());
            sameDeminsionBillsFromDB.stream().forEach(v -> list.add(v.getString("billno")));
            sameDeminsionBillsFromCurSubmit.stream().forEach(v -> list.add(v.getString("billno")));
            return StringUtils.join(list, ",");
        }

        /**
         * 在单据列表中查找当前行的同维度单据
         */
        private List<DynamicObject> matchSameDeminsionBill(DynamicObject entry, DynamicObject curBill, List<String> dimensions, Object[] bills) {
            // Accepts both loaded DynamicObject bills and ExtendedDataEntity wrappers from the
            // batch, so one method serves both counts.
            List<DynamicObject> sameDeminsionBills = Lists.newArrayListWithExpectedSize(4);
            for (Object obj : bills) {
                DynamicObject bill = null;
                if(obj instanceof ExtendedDataEntity){
                    bill = ((ExtendedDataEntity) obj).getDataEntity();
                }else{
                    bill = (DynamicObject) obj;
                }
                // 1、过滤掉当前单据
                if (bill.getPkValue().equals(curBill.getPkValue())) {
                    continue;
                }
                // 2、过滤其他维度
                if (matchDemension(entry, curBill, bill, dimensions)) {
                    sameDeminsionBills.add(bill);
                }
            }

            return sameDeminsionBills;
        }

        /**
         * A bill matches when its company and reimburse type equal the current bill's and at least
         * one of its expense rows matches the current row.
         */
        private boolean matchDemension(DynamicObject entry, DynamicObject curBill, DynamicObject bill, List<String> dimensions) {
            return FeeStandardHelper.equals(curBill.get("company"), bill.get("company"))
                    && FeeStandardHelper.equals(curBill.get("reimbursetype"), bill.get("reimbursetype"))
                    && existSameEntry(entry, bill.getDynamicObjectCollection("expenseentryentity"), dimensions);
        }

        /**
         * Returns at the first row that is equal in expense item, currency, reimburse level and
         * all dimension values; seq and amounts are not compared.
         */
        private boolean existSameEntry(DynamicObject curEntry, DynamicObjectCollection entrys, List<String> dimensions) {
            for (int i = 0; i < entrys.size(); i ++) {
                DynamicObject entry = entrys.get(i);
                boolean dimensionEq = FeeStandardHelper.equals(entry.get("expenseitem"), curEntry.get("expenseitem"))
                        && FeeStandardHelper.equals(entry.get("entrycurrency"), curEntry.get("entrycurrency"))
                        && FeeStandardHelper.equals(entry.get("reimburselevel"), curEntry.get("reimburselevel"))
                        && dimensionEq(curEntry, entry, dimensions);
                if(dimensionEq){
                    return true;
                }
            }
            return false;
        }

        /**
         * Reads both sides through getValueSafe, so header-level dimensions are compared between
         * the two bills' headers; an empty dimension list counts as equal.
         */
        private boolean dimensionEq(DynamicObject curEntry, DynamicObject entry, List<String> dimensions) {
            boolean dimensionEq = true;
            for (String field : dimensions) {
                if (!FeeStandardHelper.equals(getValueSafe(entry, field), getValueSafe(curEntry, field))) {
                    dimensionEq = false;
                    break;
                }
            }
            return dimensionEq;
        }

        /**
         * The same tip becomes a warning or an error, depending on the company's
         * feestandardcontroltype parameter, which is read again on every call.
         */
        private void addOverStdTips(ExtendedDataEntity extendedDataEntity, DynamicObject bill, String tips) {
            if(justWarning((Long) bill.getDynamicObject("company").getPkValue())){
                addWarningMessage(extendedDataEntity, tips);
            }else{
                addErrorMessage(extendedDataEntity, tips);
            }
        }

        /**
         * Only the parameter value "3" selects a warning; any other value, null included, gives an
         * error.
         */
        private boolean justWarning(Long companyId) {
            return "3".equals(ErCommonUtils.getEMParameter(companyId, "feestandardcontroltype"));
        }

        /**
         * Adds one error for each key shared by more than one row, listing those seqs, so every
         * duplicate group is reported; returns true if any was found.
         */
        private boolean checkIsDup(ExtendedDataEntity extendedDataEntity, ArrayListMultimap<String, Integer> dimensionKeyMap) {
            Set<String> keySet = dimensionKeyMap.keySet();
            Boolean isdup = false;
            for (String totolDimensionKey : keySet) {
                List<Integer> rowIndexs = dimensionKeyMap.get(totolDimensionKey);
                if(rowIndexs.size() > 1){
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("[%1s]行维度重复，请合并成一行或修改至少一个维度", "FeeStandardControlOp_dupentry", "fi-er-opplugin"),
                            StringUtils.join(rowIndexs, ",")));
                    isdup = true;
                }
            }
            return isdup;
        }
    }

    /**
     * Reads the field from the row when the row type defines it, and otherwise from the row's
     * parent, which is cast to DynamicObject; this lets a dimension live on either level.
     */
    private Object getValueSafe(DynamicObject entry, String field) {
        Object value = null;
        if (entry.getDynamicObjectType().getProperty(field) != null) {
            value = entry.get(field);
        } else {
            value = ((DynamicObject) entry.getParent()).get(field);
        }
        return value;
    }

    /**
     * Captures one expense row's dimension values: the key that detects duplicate rows within a
     * bill, and the values for the database filter of the use count.
     */
    class DimensionMonster {
        private String dimensionKey;
        private String indexDimensionKey;
        private String totolDimensionKey;
        private Map<String, Object> dimensionMap;
        private DynamicObject expenseitem;
        private DynamicObject currency;
        private DynamicObject reimburselevel;
        private DynamicObject company;
        private DynamicObject applier;
        private Date bizdate;
        private String reimbursetype;
        private DynamicObject feeStand;

        /**
         * initIndexDimension must run before the keys are concatenated, and feeStand must be set
         * before getBillFilter or getTimeFilter is called.
         */
        public DimensionMonster(DynamicObject entry, List<String> dimensions, DynamicObject company, DynamicObject standardType, String reimbursetype, DynamicObject feeStand, DynamicObject applier, Date bizdate) {
            this.reimbursetype = reimbursetype;
            this.initIndexDimension(entry, company, standardType);
            this.buildDimensionMap(entry, dimensions);
            // The full key is the fixed part followed by the configured dimensions. Example:
            // company pk 100, item 7, currency 1, level 3, standard type 5 and one dimension city
            // with pk 42 give c:100|e:7|cu:1|rl:3|st:5|city:42|.
            this.totolDimensionKey = this.indexDimensionKey.concat(this.dimensionKey);
            this.feeStand = feeStand;
            this.applier = applier;
            this.bizdate = bizdate;
        }

        /**
         * 初始化维度
         * @param entry 费用明细项
         * @param standardType 标准类型
         */
        private void initIndexDimension(DynamicObject entry, DynamicObject company, DynamicObject standardType){
            // Keeps the item, currency and level objects because getBillFilter reads their pk
            // values later.
            this.company = company;
            this.expenseitem = entry.getDynamicObject("expenseitem");
            this.currency = entry.getDynamicObject("entrycurrency");
            this.reimburselevel = entry.getDynamicObject("reimburselevel");
            // A width of 1 in %1s pads nothing, so each value appears exactly as format returns
            // it.
            this.indexDimensionKey = String.format("c:%1s|e:%2s|cu:%3s|rl:%4s|st:%5s|",
                    this.format(this.company),
                    this.format(this.expenseitem),
                    this.format(this.currency),
                    this.format(this.reimburselevel),
                    this.format(standardType));
        }

        /**
         * 初始化维度
         * @param entry 费用明细项
         * @param dimensions 待处理的维度
         */
        private void buildDimensionMap(DynamicObject entry, List<String> dimensions){
            // Dimensions are appended in list order; rows of one bill share the same list, so
            // equal values give equal keys.
            dimensionMap = Maps.newHashMapWithExpectedSize(dimensions.size());
            StringBuilder sb = new StringBuilder();
            for (String field : dimensions) {
                Object value = getValueSafe(entry, field);
                dimensionMap.put(field, value);
                sb.append(field).append(":").append(this.format(value)).append("|");
            }
            this.dimensionKey = sb.toString();
        }

        /**
         * Reference values are keyed by primary key, so two loaded copies of one record give the
         * same text; null becomes the text null.
         */
        private String format(Object value){
            if(value instanceof DynamicObject){
                return ((DynamicObject) value).getPkValue().toString();
            }
            return value == null ? "null" : value.toString();
        }

        public String getTotolDimensionKey() {
            return totolDimensionKey;
        }

        public Map<String, Object> getDimensionMap() {
            return dimensionMap;
        }

        public DynamicObject getFeeStand() {
            return feeStand;
        }

        /**
         * Builds eight filters. The pk values of item, currency, level, company and applier are
         * read here, so all of these must be set.
         */
        public QFilter [] getBillFilter(){
            QFilter q1 = new QFilter("expenseentryentity.expenseitem","=",this.expenseitem.getPkValue());
            QFilter q2 = new QFilter("expenseentryentity.entrycurrency","=",this.currency.getPkValue());
            QFilter q3 = new QFilter("expenseentryentity.reimburselevel","=",this.reimburselevel.getPkValue());
            QFilter q4 = new QFilter("reimbursetype","=",this.reimbursetype);
            QFilter q5 = new QFilter("company","=", this.company.getPkValue());
            QFilter q6 = getTimeFilter();
            QFilter q7 = new QFilter("applier","=", this.applier.getPkValue());
            // 排除指定单据状态的单据
            return new QFilter[]{q1,q2,q3,q4,q5,q6,q7,FeeStandControlOp.statusFilter};
        }

        /**
         * Period bounds come from the standard's ctlperiod and the bill's bizdate, and both ends
         * are inclusive.
         */
        private QFilter getTimeFilter() {
            String ctlPeriod = feeStand.getString("ctlperiod");
            Date[] periodDate = FeeStandardHelper.getPeriodDate(ctlPeriod, this.bizdate);
            return QFilter.of("bizdate >= ? and bizdate <= ?", periodDate[0], periodDate[1]);
        }
    }
}
