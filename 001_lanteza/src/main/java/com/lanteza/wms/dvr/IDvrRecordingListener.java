/*
 * Declares callbacks for each recording state change of a store, plus a time reset carrying the
 * new base and durations; each receives the manager and the store.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamManager streamManager, IDvrStreamStore store);
	public void recordingPaused(IDvrStreamManager streamManager, IDvrStreamStore store);
	public void recordingResumed(IDvrStreamManager streamManager, IDvrStreamStore store);
	public void recordingReset(IDvrStreamManager streamManager, IDvrStreamStore store);
	public void recordingStopped(IDvrStreamManager streamManager, IDvrStreamStore store);
	public void timeReset(IDvrStreamManager streamManager, IDvrStreamStore store, long newBase, long recordingDuration, long playableDuration, long outPointMillis);
}
