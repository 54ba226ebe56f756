/*
 * Imports data model fields in bulk from Excel through a DataModelFieldImpHandler. Its context
 * points at the parent page, marks the import as ADD, and is seeded with fields the caller already
 * has.
 */
package kd.epm.epdm.formplugin.datamodel;

import java.util.Map;

import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.formplugin.model.importplugin.BaseImportBasePlugin;
import kd.epm.epdm.business.datamodel.imp.DataModelFieldImpContext;
import kd.epm.epdm.business.datamodel.imp.DataModelFieldImpHandler;

/**
 * 模型字段批量导入
 */
public class DataModelFieldImportPlugin extends BaseImportBasePlugin {


    @Override
    protected DataModelFieldImpHandler getExcelImportHandler() {
        String pageId = getView().getParentView().getPageId();
        DataModelFieldImpContext context = new DataModelFieldImpContext();
        context.setSettingPageId(pageId);
        context.setOperationType(MemberOperEnum.ADD);
        // "oldFieldMap" is optional; when it is passed, its entries are copied into the context's
        // own map, and otherwise that map stays as the context created it.
        Map<String,Integer> oldFieldMap = (Map) getView().getFormShowParameter().getCustomParam("oldFieldMap");
        if (oldFieldMap!=null )
            context.getOldFieldMap().putAll(oldFieldMap);
        return new DataModelFieldImpHandler(context) ;
    }

}
