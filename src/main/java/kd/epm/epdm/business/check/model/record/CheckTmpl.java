package kd.epm.epdm.business.check.model.record;

import java.io.Serializable;
import java.util.List;

import kd.epm.epdm.common.check.enums.CheckTmplTypeEnum;

/**
 * A check template (a row of epml_checktmpl): its number, name, whether it is enabled, its kind, the fields
 * of its org and counterparty, and its check dimensions.
 */
public class CheckTmpl implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long pkId;

    private final String number;

    private final String name;

    private final boolean status;

    private final CheckTmplTypeEnum checktype;

    private final String myEntityField;

    private final String opEntityField;

    private final List<String> checkdims;

    public CheckTmpl(long pkId, String number, String name, boolean status, CheckTmplTypeEnum checktype, String myEntityField, String opEntityField,
                     List<String> checkdims) {
        this.pkId = pkId;
        this.number = number;
        this.name = name;
        this.status = status;
        this.checktype = checktype;
        this.myEntityField = myEntityField;
        this.opEntityField = opEntityField;
        this.checkdims = checkdims;
    }

    public long getPkId() {
        return pkId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** Whether the template is enabled. */
    public boolean isStatus() {
        return status;
    }

    public CheckTmplTypeEnum getChecktype() {
        return checktype;
    }

    /** Whether the template checks cash flows (inflows against outflows) rather than debits against credits. */
    public boolean isCashFlowCheck() {
        return checktype == CheckTmplTypeEnum.cash;
    }

    /** The field of the org whose side a row is on (fentity unless set). */
    public String getMyEntityField() {
        return myEntityField;
    }

    /** The field of the counterparty (flcp unless set). */
    public String getOpEntityField() {
        return opEntityField;
    }

    public List<String> getCheckdims() {
        return checkdims;
    }
}
