package kd.epm.epdm.common.enums;

/**
 * What a resource editor does with the resource it shows: makes a new one, changes it, or only shows it.
 */
public enum EditorMode {

    NEW, UPDATE, VIEW
}
