package kd.epm.epdm.formplugin.spread.model;

import kd.epm.epdm.common.spread.domain.view.SpreadManager;

/**
 * A spreadsheet page that keeps the server's copy of its sheet.
 */
public interface ISpreadModelSupplier {

    SpreadManager getSpreadModel();

    void cacheSpreadModel(SpreadManager spread);
}
