// Stand-in for the host platform's operation on the form's entity (kd.bos), such as its save.
package kd.bos.form.operate;

public class EntityOperate extends FormOperate {

    public EntityOperate(String operateKey) {
        super(operateKey);
    }
}
