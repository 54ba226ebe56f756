// Stand-in for the host platform's status conversion operation (kd.bos): enable or disable of a row.
package kd.bos.entity.operate;

import kd.bos.form.operate.EntityOperate;

public class StatusConvert extends EntityOperate {

    public StatusConvert(String operateKey) {
        super(operateKey);
    }
}
