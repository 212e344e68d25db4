/*
 * Holds one global, ordered list of IntentVisitor objects and calls each one with an Intent plus
 * its index. Callers register visitors by adding to the live list that getVisitors returns.
 */
package app.diagnostics;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class VisitorRegistry {

	private static final VisitorRegistry INSTANCE = new VisitorRegistry();

	public final String visitorPrefix = "FDL_SEND_VISITOR_";
	private final List visitors = new ArrayList();

	public static VisitorRegistry getInstance() {
		return INSTANCE;
	}

	public List getVisitors() {
		return visitors;
	}

	public void notifyVisitors(Intent intent) {
		// The count is fixed before the loop, so visitors appended during a pass are not called
		// until the next pass.
		int numberOfVisitors = visitors.size();
		for (int i = 0; i < numberOfVisitors; i++) {
			IntentVisitor visitor = (IntentVisitor) visitors.get(i);
			visitor.visit(intent, i);
		}

	}
}
