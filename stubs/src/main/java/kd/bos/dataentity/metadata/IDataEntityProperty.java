// Stand-in for the host platform: a property of an entity type (see kd.bos.standin.Prop).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
