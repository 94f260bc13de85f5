/*
 * A single callback that hands each buffer received to the implementer.
 */
package com.lanteza.wms.mediacaster;

import org.apache.mina.common.ByteBuffer;

/**
 * Takes the bytes that a media caster's TCP connection receives.
 */
public interface IMediaCasterDataReceiver
{
	public void onData(ByteBuffer data);
}
