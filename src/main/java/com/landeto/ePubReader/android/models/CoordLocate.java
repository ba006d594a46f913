package com.landeto.ePubReader.android.models;

/**
 * Holds a coordinate together with its gravity and an offset.
 */
public class CoordLocate {
    /**
     * Plain immutable holder; all values are set once in the constructor.
     */
    private int coord;
    private int gravity;
    private int offset;

    public CoordLocate(int coord, int gravity, int offset) {
        this.coord = coord;
        this.gravity = gravity;
        this.offset = offset;
    }

    public int getCoord() {
        return coord;
    }

    public int getGravity() {
        return gravity;
    }

    public int getOffset() {
        return offset;
    }
}
