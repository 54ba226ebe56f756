/*
 * Push configuration for elimination plans, adding a required "process" choice to what
 * CheckCollectionConfigPlugin collects. When the form is created, the org structure plan named by
 * the "orgstructplan" custom param is loaded. Its process members are then queried through the
 * service for that plan's app type and fill the "process" combo. getEntryParam then adds the
 * selected process to the parent's params.
 */
package kd.epm.epdm.formplugin.check.elim;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.check.factory.CheckCommonFactory;
import kd.epm.epdm.business.check.model.orgstruct.OrgStructPlan;
import kd.epm.epdm.business.check.servicehelper.OrgStructPlanHelper;
import kd.epm.epdm.formplugin.check.record.CheckCollectionConfigPlugin;

/**
 * 抵消方案的推送配置
 */
public class ElimCollectionConfigPlugin extends CheckCollectionConfigPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 过程下拉项取自组织结构方案的过程成员
        Long orgStructPlanId = (Long) this.getView().getFormShowParameter().getCustomParam("orgstructplan");
        OrgStructPlan orgStruct = OrgStructPlanHelper.getOrgStruct(orgStructPlanId);
        List<String> processMembers = CheckCommonFactory.getMsService(orgStruct.getAppType()).invokeQueryProcssMember(OrgStructPlanHelper.buildQueryMemberDTO(orgStruct, null,null,null));
        // With no members returned, the combo items are not replaced and "process" keeps its
        // current value, so a blank process is rejected later in getEntryParam.
        if (processMembers != null && !processMembers.isEmpty()) {
            ((ComboEdit) this.getControl("process")).setComboItems(processMembers.stream().map(p -> new ComboItem(new LocaleString(p), p)).collect(Collectors.toList()));
            // The first process member is preselected.
            this.getModel().setValue("process", processMembers.get(0));
        }

    }

    @Override
    protected Map<String, Object> getEntryParam() {
        Map<String, Object> mustInputParamVal = super.getEntryParam();
        Object process = this.getModel().getValue("process");
        // A blank process stops the call with a business exception, so the parent's params are
        // never returned without "process".
        if (StringUtils.isEmpty(D.s(process))) {
            throw new KDBizException(ResManager.loadKDString("推送过程：参数赋值不能为空。","ElimCollectionConfigPlugin_1", "epm-epml-formplugin", new Object[0]));
        }
        mustInputParamVal.put("process",process);
        return mustInputParamVal;
    }
}
