package com.landeto.cedmobile.view.adapter.settings;

import com.landeto.cedmobile.view.adapter.AdapterProvider;

/**
 * Interface class used to create the adapter for the Settings pages
 */
public interface SettingsAdapterProvider extends AdapterProvider<String[]> {}
