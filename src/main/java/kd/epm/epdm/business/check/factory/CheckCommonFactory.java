package kd.epm.epdm.business.check.factory;

import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epdm.business.check.model.orgstruct.QueryMemberDTO;

/**
 * The micro service of the app an org structure plan targets, which takes back the elimination entries
 * pushed to it.
 */
public class CheckCommonFactory {

    public static ICheckMsService getMsService(AppTypeEnum appType) {
        return (members, params) -> DispatchServiceHelper.invokeBizService("epm", appType.getAppNum(), "CheckElimService", "backAdjustEntry", members, params);
    }

    /** The check service of an app. */
    public interface ICheckMsService {

        OperationResult invokeBackAdjustEntry(QueryMemberDTO members, Map<String, Object> params);
    }
}
