// Stand-in for the host platform's metadata element contract (kd.bos): a named element.
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
