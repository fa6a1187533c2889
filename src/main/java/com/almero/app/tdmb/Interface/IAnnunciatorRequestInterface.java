/*
 * Single callback whose boolean argument asks to enable or disable the annunciator.
 */
package com.almero.app.tdmb.Interface;

public interface IAnnunciatorRequestInterface {
	public void onAnnunciatorRequest(boolean enable);
}
