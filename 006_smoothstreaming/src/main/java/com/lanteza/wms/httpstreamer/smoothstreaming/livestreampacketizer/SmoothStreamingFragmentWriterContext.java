/*
 * Holds the write positions of one fragment's open boxes while the fragment is being written.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

public class SmoothStreamingFragmentWriterContext
{
	// body start positions of the open boxes, -1 where none is open
	int moofStart = -1;
	int trafStart = -1;
	int mdatStart = -1;
	// position of the data offset field of the track run box, patched once the media data box starts
	int trunDataOffsetPos = -1;
}
