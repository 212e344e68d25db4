/*
 * Click listener that passes each click to NavigationUtil.sendHelpOrFeedback, along with the view,
 * flag, message and context fixed at construction.
 */
package com.torvetia.odm.utilities;

import android.content.Context;
import android.view.View;

public final class ViewClickListener
	implements View.OnClickListener{

	public final NavigationUtil host;
	public final View view;
	public final boolean enabled;
	public final String message;
	public final Context context;

	public ViewClickListener(NavigationUtil host, View view, boolean enabled, String message, Context context) {
		this.host = host;
		this.view = view;
		this.enabled = enabled;
		this.message = message;
		this.context = context;
	}

	@Override
	public final void onClick(View v) {
		// The stored view and the clicked view v are passed separately.
		host.sendHelpOrFeedback(view, enabled, message, context, v);
	}
}
