/*
 * Pairs a data source with a native location handle and a path, as an entry whose equality depends
 * only on location and path.
 */
package com.landeto.ePubReader.android.models;

public class SeekBarEntry {
    private DataSourceContainer dataSource;
    private long cfiRef;
    private String path;

    public SeekBarEntry(DataSourceContainer dataSource, long cfiRef, String path) {
        this.dataSource = dataSource;
        this.cfiRef = cfiRef;
        this.path = path;
    }

    public DataSourceContainer getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSourceContainer dataSource) {
        this.dataSource = dataSource;
    }

    public long getCfiRef() {
        return cfiRef;
    }

    public void setCfiRef(long cfiRef) {
        this.cfiRef = cfiRef;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SeekBarEntry)) return false;

        SeekBarEntry that = (SeekBarEntry) o;

        // A null path on this entry makes it unequal to every other entry, even another entry with
        // a null path. Only the identity check above still matches it to itself.
        return cfiRef == that.cfiRef && path != null && path.equals(that.path);
    }

    @Override
    public int hashCode() {
        // Hashes on path alone, which agrees with equals because equal entries share a path;
        // entries that differ only in cfiRef collide but still compare unequal.
        return path != null ? path.hashCode() : 0;
    }
}
