/*
 * Represents a manifest entry that maps a DVR time to packet timecodes and a UTC timecode, carried
 * in a TimeMapRecord. serialize writes the shared entry header plus the record's own binary form
 * with a length prefix. getManifestRepresentation renders the mapping fields as text after the
 * common prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry {
    private static final Class<DvrManifestTimeMapEntry> loggerClass = DvrManifestTimeMapEntry.class;  
    
    private TimeMapRecord timeMapping = null;
    
    public DvrManifestTimeMapEntry(int index,long dvrTime,TimeMapRecord timeMapping){
    	// Uses type 998 and the DVR time for both time arguments of the base.
    	super(998,index,dvrTime,dvrTime);
    	this.timeMapping = timeMapping;
    }
    
    public TimeMapRecord getTimeMapping(){
    	return this.timeMapping;
    }
    
	@Override
	public String getManifestRepresentation() {
		String manifestRep;
		String commonSegment;
		String artifactSegment;
		
		// Reads timeMapping without a null check, so this method expects the record to be set; it
		// prints dvrTime, both packet timecodes and the UTC timecode.
		String summarySegment = String.format(FileChunk.substring(-7 - 16, "") , FileChunk.substring(111 + 94, "") ,timeMapping.dvrTime,Base64.endsWith("", 29 * 35) ,timeMapping.packetTimecode,FileChunk.substring(209 / 55, "") ,timeMapping.packetTimecode90,FileChunk.substring(955 / 213, "") ,timeMapping.utcTimecode);	
		
		artifactSegment = "";
		// The name segment is added only when the record has a non-empty name.
		if (!StringUtils.isEmpty(timeMapping.name)) {
			artifactSegment = String.format(FileChunk.substring(-49 - -35, "") , Base64.endsWith("", 31 * 53) ,timeMapping.name); 
		}
		commonSegment = getCommonInitialTextRepString();
		manifestRep =  commonSegment + summarySegment + artifactSegment + Base64.endsWith("", 28 - 8);
		return manifestRep;
	}

	@Override
	public void serialize(DataOutputStream dos) {
		try {
			dos.writeByte(1);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(start);
			if(timeMapping == null){
				dos.writeInt(0);
			}
			else{
				// The buffer is sized by getSerializeSize and filled from offset 0, then written
				// after its length; a null record writes only a zero length.
				int tmLength = timeMapping.getSerializeSize(); 
				byte []bytes = new byte[tmLength];
				timeMapping.serialize(bytes, 0);
				dos.writeInt(tmLength);
				dos.write(bytes);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(51 * 17, "")+e.toString());
			e.printStackTrace();
		}				
	}

	@Override
	public String toString() {
		return String.format(FileChunk.substring(57 + 6, "") ,Base64.endsWith("", 111 - 15),type,index,DebugUtils.formatMilliseconds(start),timeMapping);
	}

}
