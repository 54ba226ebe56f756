// Stand-in for the base module's result of a picker of several members (kd.epm.epbs): the members picked,
// each its id, number, name and scope; its text is the names picked (a scope other than 0 after the name).
package kd.epm.epbs.formplugin.model.memberf7.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class MultiF7Result implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimensionId;

    private List<EpbsSelectedMember> selectedMemberList = new ArrayList<>();

    public MultiF7Result() {
    }

    public MultiF7Result(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public List<EpbsSelectedMember> getSelectedMemberList() {
        return selectedMemberList;
    }

    public void setSelectedMemberList(List<EpbsSelectedMember> selectedMemberList) {
        this.selectedMemberList = selectedMemberList;
    }

    @Override
    public String toString() {
        return selectedMemberList.stream().map(m -> m.getScope() == 0 ? m.getName() : m.getName() + "(" + m.getScope() + ")")
                .collect(Collectors.joining(","));
    }

    public static class Member extends EpbsSelectedMember {

        private static final long serialVersionUID = 1L;

        public Member(Long id, String number, String name) {
            setId(id);
            setNumber(number);
            setName(name);
        }
    }
}
