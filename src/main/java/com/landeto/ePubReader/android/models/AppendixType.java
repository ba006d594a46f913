package com.landeto.ePubReader.android.models;

/**
 * An enum containing the appendix types.
 */
public enum AppendixType {
    /**
     * Kinds of appendix content.
     */
    Glossary, FootNote
}
