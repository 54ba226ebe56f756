/*
 * Chooses the sheet handler from the mapping VO's type: M gives the simple handler, C1 the group
 * handler and C2 the cross-mapping handler.
 */
package kd.epm.epdm.formplugin.di.membermap.handler;

import kd.epm.epdm.business.di.membermap.model.MemAndComVO;
import kd.epm.epdm.formplugin.di.membermap.IDIMemberMappingPlugin;

public class MapViewManager {

    /**
     * 获取处理器
     */
    public static DiAbstractMemMapSheetHandel getDiViewHandel(IDIMemberMappingPlugin plugin) {
        MemAndComVO vo = plugin.getMemAndComVO();
        // When there is no VO, it falls back to type M, so the simple handler is returned.
        MemAndComVO.VOEnum type = null != vo ? vo.getType() : MemAndComVO.VOEnum.M;
        switch (type) {
            case M:
                return new DiSimpleMemMapSheetHandel(plugin);
            case C1:
                return new DiGroupMemMapSheetHandel(plugin);
            case C2:
                return new DiSpecialMemMapSheetHandel(plugin);
            default:
                return null;
        }
    }
}
