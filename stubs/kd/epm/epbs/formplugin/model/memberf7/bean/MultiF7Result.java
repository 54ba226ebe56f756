// Stand-in for the base module's result of a picker of several members (kd.epm.epbs): the members picked,
// each its id, number and name.
package kd.epm.epbs.formplugin.model.memberf7.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MultiF7Result implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Member> selectedMemberList = new ArrayList<>();

    public List<Member> getSelectedMemberList() {
        return selectedMemberList;
    }

    public static class Member implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Long id;

        private final String number;

        private final String name;

        private int scope;

        private Long viewId;

        public Member(Long id, String number, String name) {
            this.id = id;
            this.number = number;
            this.name = name;
        }

        /** A member picked with its range (scope) in a view of the dimension. */
        public Member(Long id, String number, String name, int scope, Long viewId) {
            this(id, number, name);
            this.scope = scope;
            this.viewId = viewId;
        }

        public int getScope() {
            return scope;
        }

        public Long getViewId() {
            return viewId;
        }

        public Long getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }
    }
}
