package com.landeto.cedmobile.model.dao;

/**
 * @param <Update>         an enum type that contains Update-related data
 *
 * is an interface describing methods which should be implemented for all tables in the database
 */
interface Table<ConcreteDatabaseImplementation, Update extends DatabaseUpdates.AvailableUpdates> {

    /**
     * should create database table
     */
    void create(ConcreteDatabaseImplementation database);

    /**
     * should drop database table
     */
    void drop(ConcreteDatabaseImplementation database);

    /**
     * should apply update with the passed @versionTo number
     * @param versionTo a new database version at which the upgrade is made
     */
    void update(ConcreteDatabaseImplementation database, Update versionTo);
}
