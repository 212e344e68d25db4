/*
 * Keeps a SdkState built from the date patterns and one-header flag as delegate; the no-argument
 * form passes null and false.
 */
package net.velvanex;

import W4.h_2;
import W4.i_2;
import W4.j_2;

public class CompatCookieSpec  implements i_2, j_2{
	
	private final h_2 delegate;
	
	public CompatCookieSpec() {
		this(null, false);
	}

	public CompatCookieSpec(
			final String[] datepatterns, final boolean oneHeader) {
		super();
		this.delegate = new SdkState(datepatterns, oneHeader);
	}

}
