package kd.epm.epdm.common.check.util;

import java.math.BigDecimal;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Checks shared by the check setup forms: the user's right to add or change an entity's rows, and the
 * number rule of scenarios.
 */
public class CheckCommonUtil {

    private static final String PERM_ADD = "4=9VGJB5WUSL";

    private static final String PERM_MODIFY = "4=9VIG7M4KC1";

    /** Refuses a user who may not add (a new row) or change (an existing one) rows of the entity. */
    public static void checkPermission(OperationStatus status, String appId, String entity) {
        boolean add = OperationStatus.ADDNEW == status;
        if (!PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, entity, add ? PERM_ADD : PERM_MODIFY)) {
            String operation = add ? ResManager.loadKDString("新增", "CheckCommonUtil_1", "epm-epdm-common")
                    : ResManager.loadKDString("修改", "CheckCommonUtil_2", "epm-epdm-common");
            throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "CheckCommonUtil_3", "epm-epdm-common"),
                    MetadataServiceHelper.getDataEntityType(entity).getDisplayName().getLocaleValue(), operation));
        }
    }

    /**
     * Whether a number keeps the rule: letters, digits, ".", "-" and "_" only, not starting with ".",
     * "-" or "_", and no two dots in a row.
     */
    /** The sum of two amounts, a missing one counting as zero. */
    public static BigDecimal add(BigDecimal a, BigDecimal b) {
        return (a == null ? BigDecimal.ZERO : a).add(b == null ? BigDecimal.ZERO : b);
    }

    /** Whether an amount is missing or zero. */
    public static boolean isZeroBigDecimal(BigDecimal amount) {
        return amount == null || amount.signum() == 0;
    }

    public static boolean checkNumber(String number) {
        return number != null && number.matches("[A-Za-z0-9][A-Za-z0-9._\\-]*") && !number.contains("..");
    }
}
