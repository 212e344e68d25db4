/*
 * Inherits FileProvider unchanged, giving the app its own provider class to declare.
 */
package com.torvetia.odm.metersdkapplication;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
