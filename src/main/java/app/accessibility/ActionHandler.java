/*
 * Declares perform, which applies an action to a view and returns a boolean result, plus a family
 * of empty abstract action types that each extend ActionBase.
 */
package app.accessibility;

import android.view.View;

public interface ActionHandler {
  boolean perform(View target, ActionBase action);

  abstract class ActionBase {
  }

  abstract class ActionKindB extends ActionBase {
  }

  abstract class ActionKindC extends ActionBase {
  }

  abstract class ActionKindG extends ActionBase {
  }

  abstract class ActionKindH extends ActionBase {
  }

  abstract class ActionKindE extends ActionBase {
  }

  abstract class ActionKindF extends ActionBase {
  }

  abstract class ActionKindD extends ActionBase {
  }
}
