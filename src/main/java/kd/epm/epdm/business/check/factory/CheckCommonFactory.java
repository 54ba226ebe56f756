package kd.epm.epdm.business.check.factory;

import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epdm.business.check.model.orgstruct.QueryMemberDTO;

/**
 * The micro service of the app an org structure plan targets, which takes back the elimination entries
 * pushed to it and names the process members entries are pushed to.
 */
public class CheckCommonFactory {

    private static final String SERVICE = "CheckElimService";

    public static ICheckMsService getMsService(AppTypeEnum appType) {
        return new ICheckMsService() {
            @Override
            public OperationResult invokeBackAdjustEntry(QueryMemberDTO members, Map<String, Object> params) {
                return DispatchServiceHelper.invokeBizService("epm", appType.getAppNum(), SERVICE, "backAdjustEntry", members, params);
            }

            @Override
            public List<String> invokeQueryProcssMember(QueryMemberDTO members) {
                return DispatchServiceHelper.invokeBizService("epm", appType.getAppNum(), SERVICE, "queryProcssMember", members);
            }
        };
    }

    /** The check service of an app. */
    public interface ICheckMsService {

        OperationResult invokeBackAdjustEntry(QueryMemberDTO members, Map<String, Object> params);

        /** The numbers of the members of the plan's process dimension. */
        List<String> invokeQueryProcssMember(QueryMemberDTO members);
    }
}
