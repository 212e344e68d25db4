/*
 * Indexes attribute handlers by the name each one's c() returns, so subclasses can find one by
 * attribute name or walk all of them.
 */
package net.velvanex;

import W4.b_2;
import W4.d_2;
import W4.h_2;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link h_2} 実装のための抽象的基底クラスです.
 * 
 *
 */
public abstract class CookieAttributeHandlerRegistry implements h_2 {
	
	private final Map handlers;
	
	protected CookieAttributeHandlerRegistry(b_2 ... handlerArray) {
		this.handlers = new ConcurrentHashMap(handlerArray.length);
		for (final b_2 handler : handlerArray) {
			// A later handler with the same name replaces an earlier one; a null name is rejected
			// by ConcurrentHashMap with NullPointerException.
			this.handlers.put(handler.c(), handler);
		}
	}

	protected d_2 getHandler(String attribName) {
		// Returns null for a name no handler registered.
		return (d_2) this.handlers.get(attribName);
	}
	
	protected Collection getHandlers() {
		return this.handlers.values();
	}
}
