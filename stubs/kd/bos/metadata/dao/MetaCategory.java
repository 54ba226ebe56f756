// Stand-in for the host platform's metadata categories (kd.bos): a form's layout or an entity.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
