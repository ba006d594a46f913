/*
 * Table-of-contents tree node holding a long location reference, a label, a relative href, a
 * package-node flag and a child array, all filled through setters.
 */
package com.landeto.ePubReader.android.models;

public class JTocNode {
    private long cfiRef;
    private String label;
    private String relativeHref;
    private boolean isPackageNode;
    /**
     * Null until setSubItems runs, so code that walks the tree must check for it.
     */
    private JTocNode[] subItems;

    public long getCfiRef() {
        return cfiRef;
    }

    public void setCfiRef(long cfiRef) {
        this.cfiRef = cfiRef;
    }

    public void setRelativeHref(String relativeHref) {
        this.relativeHref = relativeHref;
    }

    public String getRelativeHref() {
        return relativeHref;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPackageNode(boolean packageNode) {
        isPackageNode = packageNode;
    }

    public String getLabel() {
        return label;
    }

    public JTocNode[] getSubItems() {
        return subItems;
    }

    public boolean isPackageNode() {
        return isPackageNode;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("JTocNode{");
        sb.append(", label='").append(label).append('\'');
        sb.append(", relativeHref='").append(relativeHref).append('\'');
        sb.append(", isPackageNode=").append(isPackageNode);
        sb.append('}');
        return sb.toString();
    }

    public void setSubItems(JTocNode[] subItems) {
        this.subItems = subItems;
    }
}
