/*
 * Empty class with only a no-argument constructor, which AdManager's constructor creates.
 */
package com.JalnoVo.Parole.Android.ads;

public class DefaultAdStub {
	public DefaultAdStub() {
		super();
	}
}
