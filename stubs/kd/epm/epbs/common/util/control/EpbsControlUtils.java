// Stand-in for the base module's control helper (kd.epm.epbs): listens to the F7 of basedata fields, and
// searches a tree with the text entered in a search box.
package kd.epm.epbs.common.util.control;

import kd.bos.form.IFormView;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.epbs.common.tree.TreeSearchHelper;

public class EpbsControlUtils {

    public static void addF7SelectListener(IFormView view, BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            ((BasedataEdit) view.getControl(key)).addBeforeF7SelectListener(listener);
        }
    }

    /** The listener hears the node clicks of the trees. */
    public static void addTreeNodeClickListener(IFormView view, TreeNodeClickListener listener, String... treeKeys) {
        for (String key : treeKeys) {
            ((TreeView) view.getControl(key)).addTreeNodeClickListener(listener);
        }
    }

    public static void addTreeSearchListener(IFormView view, String treeKey, String searchKey) {
        ((Search) view.getControl(searchKey)).addEnterListener(e -> new TreeSearchHelper((TreeView) view.getControl(treeKey), e.getText()).search());
    }
}
