/*
 * Handles the "commenturl" attribute: b stores the value through l only for cookies implementing
 * m_2 and ignores others; a does nothing.
 */
package net.velvanex;

import W4.b_2;
import W4.c_2;
import W4.f_2;
import W4.m_2;
import W4.n_2;

public class CommentUrlHandler implements
b_2 {
	@Override
	public void	a(c_2 cookie,f_2 origin) {
		// 空メソッド
	}
	@Override
	public void b(n_2 cookie, String value) {
		if (cookie instanceof m_2) {
			 final m_2 cookie2 = (m_2) cookie;
		     cookie2.l(value);
		}
	}
	
	@Override
	public String c() {
		return "commenturl";
	}

}
