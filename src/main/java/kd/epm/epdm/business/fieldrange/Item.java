package kd.epm.epdm.business.fieldrange;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.epm.epbs.common.util.IDUtils;

/**
 * A dimension (or a basedata property) of a range, by number and name, whether it must be given values, and
 * the values it is limited to (none: not limited).
 */
public class Item {

    private String number;

    private String name;

    private boolean mustInput;

    private List<Range> valList;

    public Item() {
    }

    public Item(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public List<Range> getValList() {
        return valList;
    }

    public void setValList(List<Range> valList) {
        this.valList = valList;
    }

    /** What the item is: a basedata property (a dimension says so of itself). */
    @JsonIgnore
    public String getType() {
        return "basedata";
    }

    /** The picker of the item's values; a basedata property names none. */
    public FormShowParameter buildF7(IFormView view) {
        return null;
    }

    /** Takes the values a picker returned (its rows picked: each a member, itself only); nothing picked clears them. */
    public void setValue(Object returnData) {
        List<Range> values = new ArrayList<>();
        if (returnData instanceof ListSelectedRowCollection) {
            for (ListSelectedRow row : (ListSelectedRowCollection) returnData) {
                MemberRange member = new MemberRange();
                member.setMemberId(IDUtils.toLong(row.getPrimaryKeyValue()));
                member.setMemberNumber(row.getNumber());
                member.setMemberName(row.getName());
                member.setMember(true);
                values.add(member);
            }
        }
        valList = values.isEmpty() ? null : values;
    }

    /** The values as text: each member's name (with its number before it when asked), joined by ",". */
    public String getValShowStr(boolean withNumber) {
        if (valList == null) {
            return "";
        }
        return valList.stream().filter(MemberRange.class::isInstance).map(MemberRange.class::cast)
                .map(m -> withNumber ? m.getMemberNumber() + " " + m.getMemberName() : m.getMemberName())
                .collect(Collectors.joining(","));
    }
}
