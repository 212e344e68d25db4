package app.diagnostics;

import android.content.Intent;

/**
 * Called by VisitorRegistry for every registered visitor, together with
 * the visitor's position in the registry.
 */
public abstract class IntentVisitor {
	/**
	 * visitorNumber is this visitor's zero-based index in the registry's list.
	 */
	public abstract void visit(Intent intent, int visitorNumber);
}
