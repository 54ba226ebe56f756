// Stand-in for the host platform's resource manager (kd.bos): one language, so a string is its given text.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
