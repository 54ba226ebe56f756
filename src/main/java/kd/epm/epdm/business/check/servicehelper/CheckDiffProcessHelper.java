package kd.epm.epdm.business.check.servicehelper;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.business.check.model.scene.SceneInfo;
import kd.epm.epdm.common.check.enums.CheckMainModelTypeEnum;
import kd.epm.epdm.common.check.model.CheckResult;

/**
 * Confirming the differences of check records.
 */
public class CheckDiffProcessHelper {

    /** Takes back the confirmation of the records (all their detail rows), through the check service. */
    public static void doUnAuditBatch(Collection<Long> sumIds, SceneInfo scene) {
        List<Object> detailIds = CheckDBServiceHelper.query(CheckRecordHelper.getCheckBizModelQueryParam(scene.getPkId(), CheckMainModelTypeEnum.CHECKDETAIL,
                Sets.newHashSet("id"), new QFilter("mainrecord", "in", sumIds))).stream().map(row -> row.get("id")).collect(Collectors.toList());
        Map<String, Object> params = new HashMap<>(16);
        params.put("headIds", sumIds);
        params.put("detailIds", detailIds);
        params.put("sceneId", scene.getPkId());
        params.put("diffId", 0L);
        params.put("isAudit", false);
        params.put("periodId", 0L);
        String result = CheckMsServiceHelper.invokeBatchAuditService(params);
        CheckResult checkResult = StringUtils.isEmpty(result) ? CheckResult.of() : ObjectSerialUtil.deSerializedBytes(result);
        if (!checkResult.isSuccess()) {
            throw new KDBizException(checkResult.getMessageText());
        }
    }
}
