/*
 * Binds the settings adapter provider interface to its base factory, so Guice injections of
 * SettingsAdapterProvider receive a SettingsBaseAdapterFactory.
 */
package com.landeto.cedmobile.app.module;

import com.google.inject.Binder;
import com.landeto.cedmobile.view.adapter.settings.SettingsAdapterProvider;
import com.landeto.cedmobile.view.adapter.settings.SettingsBaseAdapterFactory;

public class CedMobileModule implements com.google.inject.Module {

    @Override
    public void configure(Binder binder) {
        binder.bind(SettingsAdapterProvider.class).to(SettingsBaseAdapterFactory.class);
    }
}
