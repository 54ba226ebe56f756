// Stand-in for the base module's tree cache (kd.epm.epbs): a tree kept as JSON in the page cache.
package kd.epm.epbs.common.member.f7;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;

public class F7TreeUtils {

    /** Keeps the tree under the key; null forgets it. */
    public static void cacheTreeNodeData(IPageCache pageCache, String key, TreeNode root) {
        pageCache.put(key, root == null ? null : JSON.toJSONString(root));
    }

    public static TreeNode getCacheTreeNodeData(IPageCache pageCache, String key) {
        String json = pageCache.get(key);
        return json == null ? null : JSON.parseObject(json, TreeNode.class);
    }
}
