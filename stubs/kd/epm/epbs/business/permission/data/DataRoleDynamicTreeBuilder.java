// Stand-in for the base module's tree of the models of data roles (kd.epm.epbs): the id of the node of the
// data management app (EPML), under which its businesses are authorised.
package kd.epm.epbs.business.permission.data;

public class DataRoleDynamicTreeBuilder {

    public static final Long EPML_TREE_ROOT_ID = 1L;
}
