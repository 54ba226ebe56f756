// Stand-in for the base module's dynamic page (kd.epm.epbs): a form whose entries and their fields a plug-in
// builds at run time as a page model (Page), kept in the page cache (setPage). The entity type the host asks
// for is the form's own with an entry for each of the page's entries, a field of each element's kind (text,
// int, long, decimal, datetime, boolean, or a drop-down of the element's items); a control the form does
// not declare is made from the page: an entry grid for an entry, a field editor for an element.
package kd.epm.epbs.formplugin.pageinteraction;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.epm.epbs.business.page.model.ComboEditElement;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.business.page.model.entry.DynamicEntry;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public interface DynamicPage {

    String PAGE_CACHE_KEY = "dynamicpage_page";

    IFormView getView();

    /** Keeps the page model of the view. */
    default void setPage(IFormView view, Page page) {
        view.getPageCache().put(PAGE_CACHE_KEY, ObjectSerialUtil.toByteSerialized(page));
    }

    /** The page model kept for the view, or null. */
    static Page pageOf(IFormView view) {
        String serialized = view.getPageCache().get(PAGE_CACHE_KEY);
        return serialized == null ? null : ObjectSerialUtil.deSerializedBytes(serialized);
    }

    /** An element of the kind, key and caption, with a default value. */
    default <T extends Element> T getDynamicElememt(String caption, String key, String defaultValue, Class<T> kind) {
        try {
            T element = kind.newInstance();
            element.setCaption(caption);
            element.setKey(key);
            element.setDefaultValue(defaultValue);
            return element;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    default void getDynamicEntityType(GetEntityTypeEventArgs e) {
        Page page = pageOf(getView());
        if (page == null) {
            return;
        }
        MainEntityType type;
        try {
            type = (MainEntityType) (e.getNewEntityType() != null ? e.getNewEntityType() : e.getOriginalEntityType()).clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
        for (DynamicEntry entry : page.getEntries()) {
            DynamicObjectType itemType = new DynamicObjectType(type.getName() + "." + entry.getKey());
            entry.getElements().forEach(element -> itemType.addProperty(property(element)));
            type.addProperty(new EntryProp(entry.getKey(), itemType));
        }
        e.setNewEntityType(type);
    }

    static DynamicProperty property(Element element) {
        switch (element.getType()) {
            case "int":
                return new DynamicSimpleProperty(element.getKey(), Integer.class, 0);
            case "long":
                return new DynamicSimpleProperty(element.getKey(), Long.class, 0L);
            case "decimal":
                return new DynamicSimpleProperty(element.getKey(), BigDecimal.class, BigDecimal.ZERO);
            case "datetime":
                return new DynamicSimpleProperty(element.getKey(), Date.class, null);
            case "boolean":
                return new DynamicSimpleProperty(element.getKey(), Boolean.class, false);
            case "combo":
                ComboProp combo = new ComboProp(element.getKey());
                ((ComboEditElement) element).getItems().forEach((value, caption) -> combo.getComboItems().add(new ValueMapItem(value, new LocaleString(caption))));
                return combo;
            default:
                return new DynamicSimpleProperty(element.getKey(), String.class, null);
        }
    }

    default void getDynamicControl(OnGetControlArgs e) {
        Page page = pageOf(getView());
        Element element = page == null ? null : page.getElement(e.getKey());
        Control control = page != null && page.getEntry(e.getKey()) != null ? new EntryGrid()
                : element instanceof TextEditElement ? new TextEdit() : element != null ? new FieldEdit() : null;
        if (control != null) {
            control.setKey(e.getKey());
            control.setView(getView());
            e.setControl(control);
        }
    }
}
