/*
 * Methods a spreadsheet-based member-mapping plugin provides beyond ISpreadModelSupplier, so
 * shared code can reach its view, page cache and client proxy, build a spread manager and push row
 * and column updates.
 */
package kd.epm.epdm.formplugin.di.membermap;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.epdm.business.di.membermap.model.MemAndComVO;
import kd.epm.epdm.common.spread.domain.view.SpreadManager;
import kd.epm.epdm.formplugin.spread.model.AskExcuteInfo;
import kd.epm.epdm.formplugin.spread.model.ISpreadModelSupplier;

public interface IDIMemberMappingPlugin extends ISpreadModelSupplier {
    IClientViewProxy getClientViewProxy();
    IFormView getView();
    IPageCache getPageCache();
    String getSpreadKey();
    SpreadManager createSpreadManager();
    void updateRowAndCol(AskExcuteInfo askExcuteInfo);
    MemAndComVO getMemAndComVO();

}
