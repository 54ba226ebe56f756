// Stand-in for the host platform's data entity base (kd.bos): what every data object has, its primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
