/*
 * Empty abstract base type with only a public no-argument constructor.
 */
package com.torvetia.odm.reactjs;

public abstract class ReactJsBase {
    public ReactJsBase() {
    }
}
