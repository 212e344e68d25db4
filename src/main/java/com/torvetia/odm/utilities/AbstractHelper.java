/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.torvetia.odm.utilities;

public abstract class AbstractHelper {
}
