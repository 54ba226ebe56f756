// Stand-in for the host platform's entity property contract (kd.bos).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {

    String getName();

    /** The column the property is stored in, when it has one of its own. */
    String getAlias();

    /** The type of the property's value. */
    Class<?> getPropertyType();

    /** The position of the property in its type. */
    int getOrdinal();

    /** The name the property is shown by. */
    kd.bos.dataentity.entity.LocaleString getDisplayName();
}
