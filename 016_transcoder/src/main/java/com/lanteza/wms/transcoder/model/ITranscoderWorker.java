/*
 * Exposes only whether the worker is running at the moment.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A transcoder worker: a queue of work run in turns on the vhost's handler thread pool.
 */
public interface ITranscoderWorker
{
	public boolean isRunning();
}
