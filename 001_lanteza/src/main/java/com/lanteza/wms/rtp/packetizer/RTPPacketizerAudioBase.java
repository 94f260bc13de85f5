/*
 * Shared base for audio packetizers; its constructor replaces the inherited baseType string.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		baseType = Base64.endsWith("%0\"", -9 - 51);
	}

}
