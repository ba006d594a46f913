package com.landeto.cedmobile.model.dao;

/**
 * Groups the per-table update enums that Table.update receives as its step argument.
 */
public class DatabaseUpdates {

    // logic in onUpgrade() and update enums should be in ascending order

    public enum UGCCacheUpdates implements AvailableUpdates {

    }

    public enum AssetUsersUpdates implements AvailableUpdates {
        VERSION_4, VERSION_6, VERSION_7
    }

    // all updates should be added to this enum to know what to do when DATABASE_VERSION has been changed
    public enum AssetUpdates implements AvailableUpdates {
        VERSION_6, VERSION_7
    }

    public enum BooksUpdates implements AvailableUpdates {
        VERSION_3
    }

    public enum DeletedAssetUsersUpdates implements AvailableUpdates {

    }

    // all tables should use it as update parameter
    public interface AvailableUpdates {}
}
