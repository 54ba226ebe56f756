/*
 * Describes one dimension of an OLAP quota by id, number, name and type, with separate lists of
 * included and excluded members. Its static helper regroups a member list into ids keyed by scope.
 */
package kd.epm.epdm.business.quota.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dimension of an OLAP quota and the members it includes and excludes.
 */
public class OlapDetailDim {

    private Long dimId;

    private String dimNumber;

    private String dimName;

    private String dimType;

    /**
     * Either list may be null; the static helper treats a null list as having no members.
     */
    private List<OlapDetailDimMember> includeMembers;

    private List<OlapDetailDimMember> excludeMembers;

    /** The ids of the members, by their scope (for a member picker to show them picked); empty for none. */
    public static Map<Integer, List<Long>> getNumberIdsByScope(List<OlapDetailDimMember> members) {
        // A LinkedHashMap keeps scopes in the order they first appear; e.g. members (11, scope 0),
        // (12, scope 1), (13, scope 0) give {0=[11, 13], 1=[12]}.
        Map<Integer, List<Long>> ids = new LinkedHashMap<>();
        if (members != null) {
            for (OlapDetailDimMember member : members) {
                // Each id is appended as given, so duplicate members yield duplicate ids and a
                // null id is kept as null.
                ids.computeIfAbsent(member.getScope(), scope -> new ArrayList<>()).add(member.getId());
            }
        }
        return ids;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public List<OlapDetailDimMember> getIncludeMembers() {
        return includeMembers;
    }

    public void setIncludeMembers(List<OlapDetailDimMember> includeMembers) {
        this.includeMembers = includeMembers;
    }

    public List<OlapDetailDimMember> getExcludeMembers() {
        return excludeMembers;
    }

    public void setExcludeMembers(List<OlapDetailDimMember> excludeMembers) {
        this.excludeMembers = excludeMembers;
    }
}
