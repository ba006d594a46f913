package com.landeto.ePubReader.android.toc.viewModels;

import com.landeto.ePubReader.android.models.DataSourceContainer;
import com.landeto.ePubReader.android.models.JTocNode;

import java.util.List;

/**
 * A chapter row of the TOC drawer: the chapter's title and data source, and once read, the
 * entries of its own table of contents.
 */
public class TOCItem {

    /**
     * Title and data source are fixed at construction; only children change.
     */
    private final String title;
    private final DataSourceContainer dataSource;
    /**
     * Null until the chapter's own table of contents has been set.
     */
    private List<JTocNode> children;

    public TOCItem(String title, DataSourceContainer dataSource) {
        this.title = title;
        this.dataSource = dataSource;
    }

    public String getTitle() {
        return title;
    }

    public DataSourceContainer getDataSource() {
        return dataSource;
    }

    public List<JTocNode> getChildren() {
        return children;
    }

    public void setChildren(List<JTocNode> children) {
        this.children = children;
    }
}
