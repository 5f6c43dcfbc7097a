/*
 * Restricts the reimburser picker on a mobile daily reimbursement form to users belonging to an
 * organization read from the parent form. When the picker opens, beforeF7Select gets the allowed
 * user ids from getReimburserRang and applies them to the list. That method reads the "org" or
 * "company" field of the parent view, depending on the applier's multi-reimburser scope setting.
 * On new data and on binding, the parent's company is copied into this form before the superclass
 * logic runs.
 */
package kd.fi.er.formplugin.daily.mobile;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.daily.web.DailyReimburseBillSetReimCtlDeptPlugin;

public class DailyReimburseBillSetReimCtlDeptSecondMobPlugin extends DailyReimburseBillSetReimCtlDeptPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Only the reimburser basedata field is hooked in this override, so no other listener is
        // registered here.
        BasedataEdit control = this.getControl("reimburser");
        if (control != null) {
            control.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if ("reimburser".equals(beforeF7SelectEvent.getProperty().getName())) {
            // The range is applied twice: as the "rang" custom parameter for the opened list, and
            // as an id "in" filter appended to the list's existing filters. The cast below assumes
            // the picker opens as a list form.
            List<String> reimburIds = this.getReimburserRang();
                            beforeF7SelectEvent.getFormShowParameter().setCustomParam("rang", reimburIds);
            // The range holds string forms of the cached map keys, so Long.valueOf turns "123"
            // back into 123L to match the numeric id column.
            List<Long> ids = reimburIds.stream().map(v -> Long.valueOf(v)).collect(Collectors.toList());
            QFilter filter = new QFilter("id", "in", ids);
            ListShowParameter listShowParam = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParam.getListFilterParameter().getQFilters().add(filter);
        }
    }

    private List<String> getReimburserRang() {
        List<String> list = Lists.newArrayList();
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return list;
        }
        // The applier's pk selects the scope: when the setting is true, the parent's company is
        // used and its subordinates are included; otherwise only the parent's org is used.
        Long userId = ErCommonUtils.getPk(this.getModel().getValue("applier"));
        boolean isCompanyMultiReimburser = SystemParamterUtil.getScopeOfMultiReimburserByUser(userId);
        String filterProperty = "org";
        if (isCompanyMultiReimburser) {
            filterProperty = "company";
        }
        DynamicObject reimburseOrg = (DynamicObject) parentView.getModel().getValue(filterProperty);
        if (reimburseOrg == null) {
            return list;
        }
        // Default org scope keeps users with an entry department whose master id equals the
        // selected org's master id.
        QFilter qFilter = QFilter.of("entryentity.dpt.masterid=?", new Object[]{reimburseOrg.get("masterid")});
        if (isCompanyMultiReimburser) {
            // company scope: users of the company and all of its subordinate orgs
            List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(Long.valueOf(reimburseOrg.get("masterid").toString())), true);
            // In company scope this in-list over the subordinate org ids replaces the equality
            // filter built above.
            qFilter = new QFilter("entryentity.dpt.masterid", "in", allOrgList);
        }
        // Users are loaded from cache keyed by pk and only the keys are kept; a null or empty
        // result leaves the list empty.
        Map<Object, DynamicObject> reimburserRang = BusinessDataServiceHelper.loadFromCache("bos_user", new QFilter[]{qFilter});
        if (reimburserRang != null && reimburserRang.size() > 0) {
            reimburserRang.forEach((key, value) -> list.add(String.valueOf(key)));
        }
        return list;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The company is set before super runs so the inherited logic sees it; the value is null
        // when there is no parent view.
        this.getModel().setValue("company", this.getCompanyId());
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        this.getModel().setValue("company", this.getCompanyId());
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The flag is copied only when the caller passed it; otherwise the model's current value
        // stays.
        Object isMultiReimburser = formShowParameter.getCustomParam("ismultireimburser");
        if (isMultiReimburser != null) {
            this.getModel().setValue("ismultireimburser", isMultiReimburser);
        }
        super.afterBindData(e);
    }

    private Long getCompanyId() {
        IFormView parentView = this.getView().getParentView();
        // Returns null when there is no parent view or the parent form declares no company
        // property; the property is checked before getValue reads it.
        if (parentView != null && parentView.getModel().getProperty("company") != null) {
            Object companyDO = parentView.getModel().getValue("company");
            return ErCommonUtils.getPk(companyDO);
        }
        return null;
    }
}
