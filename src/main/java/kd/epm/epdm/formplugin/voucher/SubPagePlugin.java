/*
 * Lets a sub page hand back its data as a name-to-value map.
 */
package kd.epm.epdm.formplugin.voucher;

import java.util.Map;

public interface SubPagePlugin {
     Map<String,Object> getData();
}
