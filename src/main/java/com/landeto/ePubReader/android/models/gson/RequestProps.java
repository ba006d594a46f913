/*
 * Groups the data of a request: a list of color options, the selected annotation and a location,
 * each with plain accessors.
 */
package com.landeto.ePubReader.android.models.gson;

import java.util.ArrayList;
import java.util.List;

public class RequestProps {
    private List<PropColor> colors;
    private Annotation selection;
    private Location location;

    public RequestProps() {
        // Starts with an empty list so a new object returns a non-null list; setColors can still
        // replace it with null.
        this.colors = new ArrayList();
    }

    public List<PropColor> getColors() {
        return this.colors;
    }

    public void setColors(List<PropColor> colors) {
        this.colors = colors;
    }

    public Location getLocation() {
        return this.location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Annotation getSelection() {
        return this.selection;
    }

    public void setSelection(Annotation selection) {
        this.selection = selection;
    }
}
