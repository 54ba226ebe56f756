package kd.epm.epdm.business.di.membermap.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the mapping sheet of a source range is built of: its kind of sheet, the target and source
 * dimensions (a column pair each), the range (its id) and the member map.
 */
public class MemAndComVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The kinds of sheet: simple (M), group of combined dimensions (C1), special cross mapping (C2). */
    public enum VOEnum {
        M, C1, C2
    }

    private final VOEnum type;

    private final long dimMapId;

    private final MemberMap memberMap;

    private final List<Node> targetPro = new ArrayList<>();

    private final List<Node> sourcePro = new ArrayList<>();

    public MemAndComVO(VOEnum type, long dimMapId, MemberMap memberMap) {
        this.type = type;
        this.dimMapId = dimMapId;
        this.memberMap = memberMap;
    }

    public VOEnum getType() {
        return type;
    }

    /** The source range the sheet maps. */
    public long getDimMapId() {
        return dimMapId;
    }

    public MemberMap getMemberMap() {
        return memberMap;
    }

    public List<Node> getTargetPro() {
        return targetPro;
    }

    public List<Node> getSourcePro() {
        return sourcePro;
    }

    /** A dimension of a side: its id, number and name, and the model it is of. */
    public static class Node implements Serializable {

        private static final long serialVersionUID = 1L;

        private final long id;

        private final String number;

        private final String name;

        private final String entityName;

        public Node(long id, String number, String name, String entityName) {
            this.id = id;
            this.number = number;
            this.name = name;
            this.entityName = entityName;
        }

        public long getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public String getEntityName() {
            return entityName;
        }
    }
}
