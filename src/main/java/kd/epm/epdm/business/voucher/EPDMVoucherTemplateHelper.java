package kd.epm.epdm.business.voucher;

import java.util.Date;

import kd.bos.coderule.CodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Voucher templates (epdm_vouchertemplate).
 */
public class EPDMVoucherTemplateHelper {

    /** The form that numbers new templates by its code rule. */
    private static final String BASE_FORM = "epdm_vouchertemplatebase";

    /** What a copy of a template is given. */
    public interface CopyValues {
        void accept(Date bizDate, Date bookedDate, String copyNumber, String newName);
    }

    /**
     * A copy of the template of the id: dated today, numbered anew by the templates' code rule, named
     * after the template ("NAME_副本").
     */
    public static void afterCopy(MainEntityType entityType, Object pkId, CopyValues values) {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(pkId, entityType.getName());
        String name = source == null || source.getLocaleString("name") == null ? "" : source.getLocaleString("name").getLocaleValue();
        Date today = TimeServiceHelper.now();
        values.accept(today, today, new CodeRuleService().getNumber(BASE_FORM, source, null),
                name + ResManager.loadKDString("_副本", "EPDMVoucherTemplateHelper_1", "epm-epdm-business"));
    }
}
