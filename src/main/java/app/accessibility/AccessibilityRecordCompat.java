/*
 * Static helpers that pass their arguments straight to the matching AccessibilityRecord setters,
 * setting a record's virtual source view and its maximum horizontal and vertical scroll.
 */
package app.accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityRecord;

public abstract class AccessibilityRecordCompat {
  public static void setSource(AccessibilityRecord record, View root, int virtualDescendantId) {
    record.setSource(root, virtualDescendantId);
  }

  public static void setMaxScrollX(AccessibilityRecord record, int maxScrollX) {
    record.setMaxScrollX(maxScrollX);
  }

  public static void setMaxScrollY(AccessibilityRecord record, int maxScrollY) {
    record.setMaxScrollY(maxScrollY);
  }
}
