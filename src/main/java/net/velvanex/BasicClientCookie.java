/*
 * Cookie adding a discard flag, comment URL and port array to CertName; n(date) is true whenever
 * discard is set, otherwise CertName's n decides.
 */
package net.velvanex;

import W4.m_2;

import java.util.Date;

public class BasicClientCookie extends CertName implements m_2{
	private boolean discard;
	private String commentUrl;
	private int[] ports;
	
	 public BasicClientCookie(String key, String value) {
		super(key, value);
	}
	 
	 @Override
	public Object clone() throws CloneNotSupportedException {
		final BasicClientCookie clone = (BasicClientCookie) super.clone();
		// The array is cloned so the copy and the original do not share ports.
		if (this.ports != null) {
			clone.ports = (int[])this.ports.clone();
		}
		return clone;
		
	}	 
	 @Override
     public void g(boolean discard) {
        this.discard = discard;
     }
	 
	 @Override
	 public int[] h() {
		 // Returns the stored array itself, as p stored the caller's array without copying.
		 return this.ports;
	 }
	 
	 @Override
	public void l(String comment) {
		this.commentUrl = comment;
	}
	 @Override
	public boolean n(final Date date) {
		
		return this.discard || super.n(date);
	}
	 
	 @Override
	public void p(final int[] ports) {
		this.ports = ports;
	}


}
