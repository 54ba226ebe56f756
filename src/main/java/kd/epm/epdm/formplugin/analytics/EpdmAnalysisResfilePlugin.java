/*
 * Lists the export files recorded in one query log. Before binding, the log is loaded by the pkid
 * param and its resfile text is split into entries. Each entry becomes one grid row holding the
 * file name, URL, creation time and expiry date. Each row also records whether the URL still
 * exists in the platform's temp file cache: expire "0" with a download label if present, "1" with
 * a blank action if not. A click on the act cell downloads the row's URL only when expire is "0".
 */
package kd.epm.epdm.formplugin.analytics;

import java.util.Date;
import java.util.EventObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.common.enums.form.EpdmAnalysisLogEnum;

public class EpdmAnalysisResfilePlugin extends AbstractFormPlugin implements CellClickListener {

    private static final String entityId = "entryentity";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Without a pkid custom param the grid stays empty.
        Long pkid = (Long) getView().getFormShowParameter().getCustomParam("pkid");
        if (null != pkid) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(pkid, EpdmAnalysisLogEnum.getFormId());
            String resFile = object.getString(EpdmAnalysisLogEnum.resfile.s());
            if (!StringUtils.isEmpty(resFile)) {
                // entries: filename|[timestamp|]url, comma separated
                String[] arr = resFile.split(",");
                int pos;
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityId);
                for (String s : arr) {
                    if (!StringUtils.isEmpty(s)) {
                        // The file name is the text before the first "|". The rest is the URL,
                        // possibly with a timestamp in front of it.
                        pos = s.indexOf("|");
                        String url = s.substring(pos + 1);
                        String filename = s.substring(0, pos);
                        // "-" is what the grid shows when an entry carries no timestamp.
                        String expireDate = "-";
                        String created = "-";
                        pos = url.indexOf("|");
                        // A prefix of at least 11 characters before the next "|" is read as a
                        // millisecond timestamp. In "n|T|u" with T a 13-digit value, created comes
                        // from T and the URL becomes u. A shorter prefix leaves the URL whole.
                        if (pos >= 11) {
                            long time = D.l(url.substring(0, pos));
                            created = D.format(new Date(time), "yyyy-MM-dd HH:mm:ss");
                            // The expiry is creation plus 7 days, which is 604800000 ms. The 7L
                            // makes the product a long.
                            time = D.l(url.substring(0, pos)) + 1000 * 60 * 60 * 24 * 7L;
                            expireDate = D.format(new Date(time), "yyyy-MM-dd");
                            url = url.substring(pos + 1);
                        }

                        DynamicObject dy = entryEntity.addNew();
                        dy.set("filename", filename);
                        dy.set("url", url);
                        dy.set("created", created);
                        dy.set("expiredate", expireDate);
                        // Whether the file is present is decided once, when the grid is built, by
                        // looking up the URL in the temp file cache.
                        boolean exists = CacheFactory.getCommonCacheFactory().getTempFileCache().exists(url);
                        if (exists) {
                            dy.set("expire", "0");
                            dy.set("act", ResManager.loadKDString("下载", "EpdmAnalysisResfilePlugin_1", "epm-epml-formplugin"
                                    , new Object[0]));
                        } else {
                            dy.set("expire", "1");
                            dy.set("act", " ");
                        }
                    }
                }
            }


        }


    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listens for cell clicks on the entry grid so cellClick can handle the act column.
        EntryGrid filters = (EntryGrid) this.getControl(entityId);
        filters.addCellClickListener(this);
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        if ("act".equalsIgnoreCase(fieldKey)) {
            int clickEventRow = cellClickEvent.getRow();
            // The row is read from the data entity at the clicked index. The expire flag set when
            // the grid was built decides the action, and the cache is not checked again at click
            // time.
            DynamicObject row = (DynamicObject) getModel().getDataEntity(true).getDynamicObjectCollection(entityId).get(clickEventRow);
            if ("0".equals(row.getString("expire"))) {
                POIUtils.downloadFile(this.getView(),row.getString("url"));
            }
        }
    }

    /**
     * Double clicks on the grid have no effect.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }
}
