package kd.epm.epdm.business.fieldrange;

/**
 * A member of a dimension in a range, with the scope it takes in (the member, its children, ...), or a
 * property value of the dimension when it is not a member.
 */
public class MemberRange extends Range {

    private Long memberId;

    private String memberNumber;

    private String memberName;

    private int scope;

    private boolean member;

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }
}
