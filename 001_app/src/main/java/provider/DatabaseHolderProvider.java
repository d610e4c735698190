package provider;

import inject.InstanceSource;

/**
 * Hands out the object a store is built from (the database holder, or the Context).
 */
public interface DatabaseHolderProvider extends InstanceSource<Object> {
}
