/*
 * Event carrying an ArrayList of AnnotationItem values; the getter returns the stored list itself,
 * so changes made through it affect the event.
 */
package com.landeto.ePubReader.android.events;

import com.landeto.ePubReader.android.models.AnnotationItem;

import java.util.ArrayList;

public class OnNewAnnotationsEvent {

    private ArrayList<AnnotationItem> data;

    public OnNewAnnotationsEvent(ArrayList<AnnotationItem> data){
        this.data = data;
    }

    public ArrayList<AnnotationItem> getData() {
        return data;
    }

    public void setData(ArrayList<AnnotationItem> data) {
        this.data = data;
    }
}
