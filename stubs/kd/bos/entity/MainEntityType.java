/*
 * Stand-in for the platform's main entity type, built from the metadata resource by
 * EntityMetadataCache.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }
}
