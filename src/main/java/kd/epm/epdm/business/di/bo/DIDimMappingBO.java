package kd.epm.epdm.business.di.bo;

/**
 * A dimension mapping of an integration scheme (epdm_didimmap {scheme, number, name, isdimmapsrcentry:
 * [{srcdimension}], isdimmaptargentry: [{tagdimension}]}): where the dimensions of a side come from, the
 * target system's dimensions or the scheme's own (base entries).
 */
public class DIDimMappingBO {

    /** Dimensions of the target system (epbs_dimension). */
    public static final String TAGBYFROM_CQ = "cq";

    /** Dimensions of the scheme itself (epdm_dibaseentlist). */
    public static final String TAGBYFROM_OTHER = "other";
}
