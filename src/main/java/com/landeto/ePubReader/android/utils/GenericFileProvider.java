package com.landeto.ePubReader.android.utils;

import androidx.core.content.FileProvider;

/**
 * Subclass with no body; it adds nothing to FileProvider.
 */
public class GenericFileProvider extends FileProvider {
    // Don't set anythings here
}
