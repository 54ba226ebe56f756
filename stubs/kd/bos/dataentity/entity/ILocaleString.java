// Stand-in for the host platform's multi-language string contract (kd.bos): its texts by language.
package kd.bos.dataentity.entity;

import java.util.Collection;

public interface ILocaleString {

    String getLocaleValue();

    /** The texts, one per language it holds. */
    Collection<String> values();

    /** Whether it holds no text in any language. */
    boolean isEmpty();
}
