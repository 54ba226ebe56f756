package kd.epm.epdm.business.check.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.check.model.ddl.CheckBizModelMultParam;
import kd.epm.epdm.business.check.model.orgstruct.QueryMemberDTO;
import kd.epm.epdm.business.check.servicehelper.CheckDBServiceHelper;
import kd.epm.epdm.common.check.enums.CheckElimPushStatusEnum;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;

/**
 * The elimination side of the app an org structure plan targets (APP.CheckElimService), as far as this
 * product sees it: the process members entries are pushed to (the members of the "Process" dimension of
 * the plan's model, rows of epbs_member), and the withdrawal of pushed entries, which hands them back
 * unpushed (the entries and their lines: push status, process and batch cleared).
 */
public class CheckElimMsService {

    public List<String> queryProcssMember(QueryMemberDTO members) {
        List<String> numbers = new ArrayList<>();
        QueryServiceHelper.query("epbs_member", "number", new QFilter("model", "=", members.getModel()).and("dimension", "=", "Process").toArray(), "number")
                .forEach(row -> numbers.add(row.getString("number")));
        return numbers;
    }

    public OperationResult backAdjustEntry(QueryMemberDTO members, Map<String, Object> params) {
        Collection<?> entryIds = (Collection<?>) params.get("elimEntryIds");
        CheckBizModelMultParam model = new CheckBizModelMultParam(D.l(params.get("sceneId")), CheckMainModelTypeEnum.ELIMINATE);
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("pushstatus", CheckElimPushStatusEnum.UNPUSH.getStatus());
        values.put("process", " ");
        values.put("fbatchno", " ");
        CheckDBServiceHelper.update(model, values, new QFilter("id", "in", entryIds));
        CheckDBServiceHelper.update(model, values, new QFilter("mainrecord", "in", entryIds));
        return new OperationResult(true, new ArrayList<>(entryIds));
    }
}
