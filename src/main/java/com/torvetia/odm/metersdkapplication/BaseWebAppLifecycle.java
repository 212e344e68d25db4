/*
 * An empty abstract class with no fields, methods or declared constructors.
 */
package com.torvetia.odm.metersdkapplication;

public abstract class BaseWebAppLifecycle {
}
