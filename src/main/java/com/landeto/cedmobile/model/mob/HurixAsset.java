/*
 * Stores a path and a type given at construction; the class declares no accessors for them.
 */
package com.landeto.cedmobile.model.mob;

public class HurixAsset implements Asset
{
    private final String TAG = HurixAsset.class.getSimpleName();
    private String path;
    private String type;

    public HurixAsset( String path, String type )
    {
        this.path = path;
        this.type = type;
    }
}
