/*
 * Handles the "comment" attribute: b calls a_2.h(cookie, "Cookie") and then passes the value to
 * the cookie's j.
 */
package net.velvanex;

import W4.b_2;
import W4.n_2;
import k5.a_2;

public class CommentHandler extends AbstractCookieAttributeHandler
   implements b_2 {
	@Override
	public void b(final n_2 cookie, final String value) {
		a_2.h(cookie, "Cookie");
		cookie.j(value);
	}
	
	@Override
	public String c() {
		return "comment";
	}

}
