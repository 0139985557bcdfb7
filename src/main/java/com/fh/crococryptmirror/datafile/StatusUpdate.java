/*
 * Callback for summary text, detail text and integer progress, with a wants query paired to each
 * kind.
 */
package com.fh.crococryptmirror.datafile;

public interface StatusUpdate {
	public void receiveLatestMessageSummary (String msg);
	public void receiveLatestMessageDetails (String msg);
	public void receiveLatestProgress (int p);
	public boolean wantsDetails ();
	public boolean wantsSummary ();
	public boolean wantsProgress ();
}
