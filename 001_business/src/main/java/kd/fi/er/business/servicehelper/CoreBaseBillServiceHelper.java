package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 单据公共服务
 */
public class CoreBaseBillServiceHelper {

    /**
     * 收款人F7只列出申请人及报销人的收款信息
     *
     * @param listShowParameter 收款人F7
     * @param applier           申请人
     * @param reimburserIds     报销人
     */
    public static void setPayeeF7Filter(ListShowParameter listShowParameter, DynamicObject applier, List<Long> reimburserIds) {
        List<Long> payers = new ArrayList<>(reimburserIds);
        if (applier != null) {
            payers.add((Long) applier.getPkValue());
        }
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("payer", "in", payers));
    }
}
