package kd.epm.epdm.business.quota.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A dimension of a quota's detail and the members picked of it. */
public class OlapDetailDim {

    /** The ids of the members by their range (scope), as the member picker takes them preselected; none for no members. */
    public static Map<Integer, List<Long>> getNumberIdsByScope(List<OlapDetailDimMember> members) {
        Map<Integer, List<Long>> ids = new LinkedHashMap<>();
        if (members != null) {
            members.forEach(member -> ids.computeIfAbsent(member.getScope(), scope -> new ArrayList<>()).add(member.getId()));
        }
        return ids;
    }
}
