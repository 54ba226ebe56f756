// Stand-in for the host platform's value of a multi-basedata field (kd.bos): one row per referenced data
// object, {fbasedataid_id: its id, fbasedataid: the data object}.
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
}
