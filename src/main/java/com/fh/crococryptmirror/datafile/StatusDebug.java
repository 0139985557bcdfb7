/*
 * Debug receiver that asks for every kind of update and passes each to U.p, prefixed "% " for
 * progress, "S " for summaries and "D " for details.
 */
package com.fh.crococryptmirror.datafile;

import com.fh.crococryptmirror.utils.U;

public class StatusDebug implements StatusUpdate {
	@Override
	public boolean wantsSummary() { return true; }
	@Override
	public boolean wantsProgress() { return true; }
	@Override
	public boolean wantsDetails() { return true; }

	@Override
	public void receiveLatestProgress(int perc) {
		U.p("% "+perc);
	}
	@Override
	public void receiveLatestMessageSummary(String msg) {
		U.p("S "+msg);
	}
	@Override
	public void receiveLatestMessageDetails(String msg) {
		U.p("D "+msg);
	}
}
