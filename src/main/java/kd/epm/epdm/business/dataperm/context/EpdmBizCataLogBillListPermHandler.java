package kd.epm.epdm.business.dataperm.context;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.handler.BizDataPermHandler;
import kd.epm.epdm.business.dataperm.EpdmBizDataPermHandler;

/**
 * Data permissions on a bill list beside a category tree: the bills the user is granted (rows of
 * epdm_bizdataperm on the bill entity) and those the user made (the field named as the creator key); all
 * the bills when the user has no such rows.
 */
public class EpdmBizCataLogBillListPermHandler implements BizDataPermHandler {

    private final String catalogEntity;

    private final String billEntity;

    private String creatorIdKey;

    public EpdmBizCataLogBillListPermHandler(String catalogEntity, String billEntity) {
        this.catalogEntity = catalogEntity;
        this.billEntity = billEntity;
    }

    public void setCreatorIdKey(String creatorIdKey) {
        this.creatorIdKey = creatorIdKey;
    }

    @Override
    public Collection<Long> getBizRecords(BizTreeListPermContext context) {
        Map<String, Object> params = new HashMap<>();
        params.put("bizNum", billEntity);
        params.put("creator_id", creatorIdKey);
        BizTreeListPermContext bills = new BizTreeListPermContext(billEntity, null);
        bills.setCustomParam(params);
        return new EpdmBizDataPermHandler().getBizRecords(bills);
    }
}
