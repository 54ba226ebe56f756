/*
 * Finds the voucher rows behind one balance and reports everything through callbacks the caller
 * supplies. A caller builds the service with a balance id and the voucher and balance fields
 * wanted, registers callbacks and options through the chained add methods, and then calls
 * doAction. doAction reports the field captions first, then the balance's values. It then builds a
 * filter from the balance's four match fields plus any traced values. Finally it hands each
 * voucher row to the row callback, ordered by numberrow and then seq.
 */
package kd.epm.epdm.business.voucher;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epdm.business.datamodel.helper.DataModelPresetHelper;

/**
 * The vouchers behind one balance (epdm_balance): the voucher rows (epdm_voucherdesc) of its org,
 * account, period and currency, narrowed by the traced values. Tells the caller, through the consumers it
 * adds, the voucher fields shown with their captions, each voucher row, the balance's fields with their
 * captions and values; a balance without one of those four cannot be searched.
 */
public class EPDMVoucherSearchService {

    private static final String BALANCE_ENTITY = "epdm_balance";

    /** The balance's fields the vouchers must match, by the voucher row's field. */
    private static final Map<String, String> MATCH = new LinkedHashMap<>();

    static {
        // Keys are voucher row properties and values are the balance properties they must equal;
        // insertion order fixes the order of the checks and of the filter terms.
        MATCH.put("orgrow", "entity");
        MATCH.put("account", "account");
        MATCH.put("periodrow", "period");
        MATCH.put("currencystr", "currency");
    }

    private final Object balanceId;

    private final Set<String> voucherFields;

    private final Set<String> balanceFields;

    /**
     * Each callback defaults to a no-op, so doAction can call it whether or not the caller
     * registered one; registering again replaces the earlier one.
     */
    private Consumer<Map<String, Tuple<Boolean, LocaleString>>> voucherFieldNames = names -> { };

    private BiConsumer<Set<String>, DynamicObject> voucherRow = (fields, row) -> { };

    private BiConsumer<String, Object> balanceValue = (field, value) -> { };

    private Consumer<Map<String, Tuple<Boolean, LocaleString>>> balanceFieldNames = names -> { };

    private Runnable balanceError = () -> { };

    private Map<String, Object> traceFieldValue;

    /**
     * When true, the grouped row supplied by addBalanceDataByGroup is used as the balance and the
     * id is not loaded.
     */
    private boolean groupBy;

    private DynamicObject balanceDataByGroup;

    public EPDMVoucherSearchService(Object balanceId, Set<String> voucherFields, Set<String> balanceFields) {
        this.balanceId = balanceId;
        this.voucherFields = voucherFields;
        this.balanceFields = balanceFields;
    }

    public EPDMVoucherSearchService addVoucherFieldAndFieldNameConsumer(Consumer<Map<String, Tuple<Boolean, LocaleString>>> consumer) {
        this.voucherFieldNames = consumer;
        return this;
    }

    public EPDMVoucherSearchService addVoucherRowAndRowFieldConsumer(BiConsumer<Set<String>, DynamicObject> consumer) {
        this.voucherRow = consumer;
        return this;
    }

    public EPDMVoucherSearchService addBalanceFieldAndValueConsumer(BiConsumer<String, Object> consumer) {
        this.balanceValue = consumer;
        return this;
    }

    public EPDMVoucherSearchService addBalanceFieldAndFieldNameConsumer(Consumer<Map<String, Tuple<Boolean, LocaleString>>> consumer) {
        this.balanceFieldNames = consumer;
        return this;
    }

    public EPDMVoucherSearchService addBalanceErrorRunner(Runnable runner) {
        this.balanceError = runner;
        return this;
    }

    /** The values traced to the balance, by field of the voucher model ("fdim1"); null when not traced. */
    public EPDMVoucherSearchService addTraceFieldValue(Map<String, Object> traceFieldValue) {
        this.traceFieldValue = traceFieldValue;
        return this;
    }

    public EPDMVoucherSearchService addGroupBy(boolean groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    /** The row of a grouped balance list (its values summed), which stands for the balance then. */
    public EPDMVoucherSearchService addBalanceDataByGroup(DynamicObject balanceDataByGroup) {
        this.balanceDataByGroup = balanceDataByGroup;
        return this;
    }

    /** The fields of the entity among those asked for, each with the caption its model's preset gives, else its own. */
    private static Map<String, Tuple<Boolean, LocaleString>> names(String entity, Set<String> fields, DataModelPresetEnum model) {
        // Preset rows of the model are indexed by field alias: the caption text, and whether the
        // field is a preset one.
        Map<String, String> contents = new LinkedHashMap<>();
        Map<String, Boolean> preset = new LinkedHashMap<>();
        for (DynamicObject row : DataModelPresetHelper.queryPresets(model.getId())) {
            contents.put(row.getString("field"), row.getString("content"));
            preset.put(row.getString("field"), row.getBoolean("ispreset"));
        }
        Map<String, Tuple<Boolean, LocaleString>> names = new LinkedHashMap<>();
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        for (IDataEntityProperty property : type.getProperties()) {
            String alias = property.getAlias();
            // A non-preset field of the model is included even when it was not requested.
            boolean userField = alias != null && contents.containsKey(alias) && !preset.get(alias);
            if (fields.contains(property.getName()) || userField) {
                String content = alias == null ? null : contents.get(alias);
                // The flag is false only for such non-preset fields; the caption is the preset
                // content when there is one, else the property's display name.
                names.put(property.getName(), new Tuple<>(alias == null || !userField, content == null ? property.getDisplayName() : new LocaleString(content)));
            }
        }
        return names;
    }

    public void doAction() {
        // Captions go out before any data is loaded, so the callbacks receive them even when the
        // balance is then rejected.
        Map<String, Tuple<Boolean, LocaleString>> voucherNames = names(EPMDVoucherHelper.DESC_ENTITY, voucherFields, DataModelPresetEnum.T_EPM_VOUCHER);
        voucherFieldNames.accept(voucherNames);
        Map<String, Tuple<Boolean, LocaleString>> balanceNames = names(BALANCE_ENTITY, balanceFields, DataModelPresetEnum.T_EPM_BALANCE);
        balanceFieldNames.accept(balanceNames);
        // With groupBy, the supplied group row is used as it is (it may be null); otherwise a null
        // id gives no balance.
        DynamicObject balance = groupBy ? balanceDataByGroup : balanceId == null ? null : BusinessDataServiceHelper.loadSingle(balanceId, BALANCE_ENTITY);
        if (balance != null) {
            // Values are reported for exactly the fields that were given captions, including the
            // non-preset fields added by names.
            balanceNames.keySet().forEach(field -> balanceValue.accept(field, balance.get(field)));
        }
        QFilter filter = null;
        // A missing balance, or any match field that is null or empty, runs the error callback and
        // stops before any voucher query. For example, a balance with entity E1, account 1001,
        // period P1 and currency C1 gives orgrow = E1 and account = 1001 and periodrow = P1 and
        // currencystr = C1.
        for (Map.Entry<String, String> match : MATCH.entrySet()) {
            Object value = balance == null ? null : balance.get(match.getValue());
            if (value == null || value.toString().isEmpty()) {
                balanceError.run();
                return;
            }
            QFilter one = new QFilter(match.getKey(), "=", value.toString());
            filter = filter == null ? one : filter.and(one);
        }
        if (traceFieldValue != null) {
            Map<String, String> properties = new LinkedHashMap<>();
            // Traced keys are field aliases of the voucher model, so aliases are mapped to
            // property names first; keys with no such property, or with a null value, are ignored.
            MetadataServiceHelper.getDataEntityType(EPMDVoucherHelper.DESC_ENTITY).getProperties().stream().filter(p -> p.getAlias() != null)
                    .forEach(p -> properties.put(p.getAlias(), p.getName()));
            for (Map.Entry<String, Object> traced : traceFieldValue.entrySet()) {
                String property = properties.get(traced.getKey());
                if (property != null && traced.getValue() != null) {
                    // A collection value becomes an in list as given; any other value is wrapped
                    // in a one-element list.
                    filter.and(new QFilter(property, "in", traced.getValue() instanceof Collection ? traced.getValue() : java.util.Collections.singletonList(traced.getValue())));
                }
            }
        }
        // The selected columns are the captioned voucher fields, and this same set is passed with
        // every row.
        Set<String> shown = new LinkedHashSet<>(voucherNames.keySet());
        String select = String.join(",", shown);
        for (DynamicObject row : QueryServiceHelper.query(EPMDVoucherHelper.DESC_ENTITY, select, filter.toArray(), "numberrow,seq")) {
            voucherRow.accept(shown, row);
        }
    }
}
