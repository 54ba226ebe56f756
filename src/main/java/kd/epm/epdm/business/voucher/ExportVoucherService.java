package kd.epm.epdm.business.voucher;

import kd.epm.epdm.common.service.ExportBillListService;

/**
 * Exports the voucher list's rows (epdm_voucherdesc, a row per voucher line): the list's filters and
 * the user's data permissions on the voucher model, as any list's export.
 */
public class ExportVoucherService extends ExportBillListService {
}
