/*
 * Serializable value describing a filter request: which ResourceControllerJ tab it targets,
 * whether that tab can be filtered, and the filter term. All fields are final and set only in the
 * constructor, with no checks, so a null tab or term passes through as given.
 */
package com.landeto.cedmobile.model.ottoEvents;

import com.landeto.cedmobile.controller.resources.ResourceControllerJ;

import java.io.Serializable;

public class ResourceFilterData implements Serializable {

    private final ResourceControllerJ.DisplayedTab targetTab;
    private final boolean filterable;
    private final String filterTerm;

    public ResourceFilterData(ResourceControllerJ.DisplayedTab targetTab, boolean filterable, String filterTerm) {
        this.targetTab = targetTab;
        this.filterable = filterable;
        this.filterTerm = filterTerm;
    }

    public ResourceControllerJ.DisplayedTab getTargetTab() { return targetTab; }

    public boolean isFilterable() {
        return filterable;
    }

    public String getFilterTerm() {
        return filterTerm;
    }

}
