package com.landeto.cedmobile.controller.util;

import androidx.core.content.FileProvider;

/**
 * Required in order to share files over Intents
 */

public class GenericFileProvider extends FileProvider {
}
