/*
 * Serializable value carrying a list of resources together with the tab it belongs to, the search
 * term, and the filter settings. Apart from the getters, isResultlessSearchQuery derives whether
 * the data represents a search that found nothing.
 */
package com.landeto.cedmobile.model.ottoEvents;

import com.landeto.cedmobile.controller.resources.ResourceControllerJ;
import com.landeto.mobileiatlasvos.service.iatlas.interfaces.Resource;

import java.io.Serializable;
import java.util.ArrayList;

public class ResourceListData implements Serializable {

    /**
     * Stored by reference from the constructor argument, so later changes to the caller's list
     * show up here.
     */
    private ArrayList<Resource> resourceList;
    /**
     * The initializer is always overwritten by the constructor, the only one.
     */
    private boolean filterable = false;
    private ResourceControllerJ.DisplayedTab targetTab;
    private String filterTerm;
    private String searchTerm;

    public ResourceListData(ArrayList<Resource> resourceListData, ResourceControllerJ.DisplayedTab tab, String searchTerm, boolean filterable, String filterTerm) {
        this.resourceList = resourceListData;
        this.targetTab = tab;
        this.searchTerm = searchTerm;
        this.filterable = filterable;
        this.filterTerm = filterTerm;
    }

    public ArrayList<Resource> getResourceListData() {
        return resourceList;
    }

    public ResourceControllerJ.DisplayedTab getTargetTab() {
        return targetTab;
    }

    public String getSearchTerm() { return searchTerm; }

    public boolean isFilterable() {
        return filterable;
    }

    public String getFilterTerm() { return filterTerm; }

    /**
     * True only when all three hold: a non-empty search term, a null or empty list, and the SEARCH
     * tab. Example: term "heart", empty list, SEARCH gives true; the same term on any other tab,
     * or an empty term, gives false.
     */
    public boolean isResultlessSearchQuery() {
        if (searchTerm != null && searchTerm.length() > 0){
            if ((resourceList == null || resourceList.size() < 1) && targetTab == ResourceControllerJ.DisplayedTab.SEARCH){
                return true;
            }
        }
        return false;
    }

}
