/*
 * Dagger factory that builds a SettingDao from the DatabaseHolder supplied by the provider. get()
 * asks the provider again and returns a new SettingDao on each call, and create builds one
 * directly from a given holder.
 */
package app.settings2;

import database.DatabaseHolder;
import dagger.internal.Factory;
import provider.DatabaseHolderProvider;

public final class SettingDaoFactory implements Factory<SettingDao> {
    public final DatabaseHolderProvider provider;

    public SettingDaoFactory(DatabaseHolderProvider provider) {
        this.provider = provider;
    }

    public static SettingDaoFactory of(DatabaseHolderProvider provider) {
        return new SettingDaoFactory(provider);
    }

    public static SettingDao create(DatabaseHolder provider) {
        return new SettingDao(provider);
    }

    @Override
    public SettingDao get() {
        return create((DatabaseHolder) provider.get());
    }
}
