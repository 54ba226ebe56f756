/*
 * Collects a number, name and template catalog for an integrated model, then creates it, copies it
 * or edits its basic info. The opening form's custom params choose the mode: "edit" true means
 * edit, "add" true means copy, and anything else is a plain create, while "datamodel" carries the
 * source or target id. afterCreateNewData prefills the fields for copy or edit. The OK click
 * writes through IntegratedModeHelper, hands the updated params map back to the parent and closes
 * the dialog.
 */
package kd.epm.epdm.formplugin.integratedmode;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epdm.business.integratedmode.IntegratedModeHelper;
import kd.epm.epdm.common.constant.EPDMCatalogConstant;
import kd.epm.epdm.common.integratedmode.UiData;

public class IntegratedModelListCreatePlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {
    final static String NUMBER = "number";
    final static String NAME = "name";
    final static String CATALOG = "templatecatalog";
    final static String BTN_OK = "btnok";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(BTN_OK);
        // The null check lets the plugin run on a layout without the catalog field; in that case
        // no picker filter is attached.
        BasedataEdit catalog = this.getControl(CATALOG);
        if (catalog != null) {
            catalog.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = ((Control) beforeF7SelectEvent.getSource()).getKey();
        if (CATALOG.equals(key)) {
            List<QFilter> filters = new ArrayList<>(0);
            // Limits the catalog picker to rows whose long_number starts with the EPM root catalog
            // long number.
            filters.add(new QFilter("long_number", "like", EPDMCatalogConstant.EPM_ROOT_CATALOG_LONG_NUMBER + "%"));
            beforeF7SelectEvent.setCustomQFilters(filters);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // A catalog preselected by the caller is applied first; in copy or edit mode, addInit or
        // editInit then overwrite it with the source model's catalog.
        if (params != null && params.containsKey("catalog")) {
            this.getModel().setValue(CATALOG, params.get("catalog"));
        }

        addInit();
        editInit();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String itemKey = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(itemKey)) {
            try {
                // When checkNumber returns false, nothing is saved and the dialog stays open.
                if (NumberRuleUtils.checkNumber(this.getView())) {
                    Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
                    Long dataModelId = IDUtils.toLong(params.getOrDefault("datamodel", "0"));
                    String number = (String) this.getView().getModel().getValue(NUMBER);
                    String name = this.getView().getModel().getValue(NAME).toString();
                    // The catalog is read through its templatecatalog_id id property rather than
                    // as the basedata object.
                    Long catalogId = (Long) this.getView().getModel().getValue("templatecatalog_id");
                    UiData data = new UiData();
                    data.setNumber(number);
                    data.setName(name);

                    // The params map the form was opened with is updated and returned to the
                    // parent, so caller keys such as "edit" and "add" travel back with the new
                    // values.
                    params.put("catalog", catalogId);
                    params.put("number", number);
                    params.put("name", name);

                    if (isEdit()) {
                        // Edit mode sends only the name and catalog; the number field is disabled
                        // in editInit and never passed here.
                        IntegratedModeHelper.editBasicInfo(dataModelId, name, catalogId);
                    } else {
                        if (isCopy()) {
                            // A copy reuses the source model's flow nodes and edges; if getUiData
                            // returns null, the copy is saved with only its number and name.
                            UiData sourceData = IntegratedModeHelper.getUiData(dataModelId);
                            if (sourceData != null) {
                                data.setFlowNodes(sourceData.getFlowNodes());
                                data.setFlowEdges(sourceData.getFlowEdges());
                            }
                        }
                        data.setModelId(params.getOrDefault("modelId", "0").toString());
                        data.setDomainId(params.getOrDefault("domainId", "0").toString());
                        // The catalog string is the catalogId put into params above, so a create
                        // with catalog id 1001 passes "1001".
                        Long id = IntegratedModeHelper.saveOrUpdateByLinkedModeId(data, params.getOrDefault("catalog", "").toString());
                        // For a create or copy, the returned id replaces "datamodel", so the
                        // parent receives the new model's id rather than the source's.
                        params.put("datamodel", id);
                    }

                    this.getView().returnDataToParent(params);
                    this.getView().close();
                }
            } catch (Exception e) {
                this.getView().showErrorNotification(e.getMessage());
            }
        }
    }

    private boolean isCopy() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Copy mode is keyed on the "add" param; equals(true) holds only for a Boolean true, not
        // for the string "true".
        return params.containsKey("add") && params.get("add").equals(true);
    }

    private boolean isEdit() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        return params.containsKey("edit") && params.get("edit").equals(true);
    }

    private void addInit() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        if (!isCopy()) {
            return;
        }
        if (!params.containsKey("datamodel")) {
            return;
        }
        Long id = IDUtils.toLong(params.get("datamodel").toString());
        ThreeTuple<String, String, Long> basicInfo = IntegratedModeHelper.getBasicInfo(id);
        String COPY = ResManager.loadKDString("复制", "IntegratedModelListCreatePlugin_1", "epm-epml-formplugin", new Object[0]);
        // Example: a source numbered M01 and named Sales becomes M01_copy and Sales_ followed by
        // the localized copy label.
        this.getModel().setValue(NUMBER, basicInfo.item1+ "_copy");
        this.getModel().setValue(NAME, basicInfo.item2+ "_"+COPY);
        this.getModel().setValue(CATALOG, basicInfo.item3);
    }

    private void editInit() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        if (!isEdit()) {
            return;
        }
        if (!params.containsKey("datamodel")) {
            return;
        }
        Long id = IDUtils.toLong(params.get("datamodel").toString());
        ThreeTuple<String, String, Long> basicInfo = IntegratedModeHelper.getBasicInfo(id);
        this.getModel().setValue(NUMBER, basicInfo.item1);
        this.getModel().setValue(NAME, basicInfo.item2);
        this.getModel().setValue(CATALOG, basicInfo.item3);
        // The number stays locked in edit mode, which matches the save path that never sends it.
        this.getView().setEnable(false, NUMBER);
    }
}
