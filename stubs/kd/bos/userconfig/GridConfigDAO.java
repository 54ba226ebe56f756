// Stand-in for the host platform's grid settings store (kd.bos): the key a grid's user setting is kept under.
package kd.bos.userconfig;

public class GridConfigDAO {

    /** The key of an entry grid's setting: the entity and the entry, "ENTITY.ENTRY". */
    public static String buildUserConfigKey(String entityId, String entryId) {
        return entityId + "." + entryId;
    }
}
