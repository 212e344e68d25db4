/*
 * Base for attribute handlers whose a(c_2, f_2) does nothing.
 */
package net.velvanex;

import W4.c_2;
import W4.d_2;
import W4.f_2;

public abstract class AbstractCookieAttributeHandler implements d_2 { 

	@Override
	public void	a(c_2 cookie,f_2 origin) {
		// 空メソッド
	}
}
