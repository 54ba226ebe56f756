package kd.epm.epdm.business.voucher;

import kd.bos.mvc.list.ListDataProvider;
import kd.epm.epdm.common.service.QueryBillListService;

/**
 * Loads the voucher list's rows (a row per voucher line) as any list's, a voucher's lines together:
 * by voucher number, then in the order of the lines.
 */
public class VoucherQueryBillListService extends QueryBillListService {

    public VoucherQueryBillListService(String entityName, ListDataProvider provider) {
        super(entityName, provider);
    }

    @Override
    protected String defaultOrderBy() {
        return "numberrow,seq,id";
    }
}
