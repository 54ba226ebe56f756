// Stand-in for the host platform's entity property contract (kd.bos).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
