/*
 * Forwards a click on a text span to its target: onClick puts the span id into a Bundle and calls
 * onSpanClick with the stored action id.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibilityClickSpan extends ClickableSpan {
  private final int spanId;
  private final AccessibilityTarget target;
  private final int actionId;

  /**
   * All three values are fixed at construction, so every click reports the same id and action.
   */
  public AccessibilityClickSpan(int id, AccessibilityTarget handler, int action) {
    this.spanId = id;
    this.target = handler;
    this.actionId = action;
  }

  @Override public void onClick(View widget) {
    Bundle bundle = new Bundle();
    bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);

    target.onSpanClick(actionId, bundle);
  }
}
