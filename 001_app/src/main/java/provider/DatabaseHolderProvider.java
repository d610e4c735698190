package provider;

import javax.inject.Provider;

/**
 * Hands out the object a store is built from (the database holder, or the Context).
 */
public interface DatabaseHolderProvider extends Provider<Object> {
}
