/*
 * Represents a metadata event in the DVR manifest, pairing an index and timestamp with an optional
 * chunk artifact and an optional raw data payload. serialize writes a fixed binary record, and
 * getManifestRepresentation builds a text form by joining the prefix from
 * getCommonInitialTextRepString with summary, artifact and data segments.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry{

    private static final Class<DvrManifestOnMetadataEntry> loggerClass = DvrManifestOnMetadataEntry.class;  

	protected DvrChunkArtifact artifact = null;
	protected byte[] data = null;
	
	public DvrChunkArtifact getDvrArtifact(){
		return artifact;
	}
	
	/**
	 * Passes 0 and ts for both time arguments to the base; ca and data may be null and are stored
	 * as given.
	 */
	public DvrManifestOnMetadataEntry(int index, long ts, DvrChunkArtifact ca, byte[] data) {
		super(0, index, ts, ts);
		this.artifact = ca;
		this.data = data;
	}
	
	public byte[] getData(){
		return data;
	}


	@Override
	public void serialize(DataOutputStream dos) {
		try {
			// The record is a version byte of 1, then type, index and start, then the artifact
			// block and the length-prefixed data block.
			dos.writeByte(1);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(start);
			if(artifact != null){
				// writeBytes emits one byte per char, so the count from length() matches the bytes
				// written; a null artifact still writes three zero ints so the layout keeps the
				// same fields.
				dos.writeInt( artifact.container.length());
				dos.writeBytes( artifact.container);
				dos.writeInt( artifact.artifact.length());
				dos.writeBytes( artifact.artifact);
				dos.writeInt(artifact.size);
			}
			else{
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
			}
			if(data != null && data.length > 0){
				dos.writeInt(data.length);
				dos.write(data);
			}
			else{
				dos.writeInt(0);
			}
		} catch (Exception e) {
			// Failures are logged and swallowed, so the stream may be left holding a partial
			// record.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(-21 - 34, "")+e.toString());
			e.printStackTrace();
		}		
	}

	@Override
	public String getManifestRepresentation() {
		String manifestRep;
		String commonSegment;
		String artifactSegment;
		String dataSegment;
		
		String summarySegment = String.format(Base64.endsWith("", -63 - -40) , FileChunk.substring(571 / 109, "") ,stop);
		artifactSegment = getArtifactsTextRepresentation();
		dataSegment = String.format(FileChunk.substring(59 - 11, "") ,Base64.endsWith("", 3 - 43) ,encodeBytes(data));
	
		commonSegment = getCommonInitialTextRepString();
		manifestRep =  commonSegment + summarySegment + artifactSegment + dataSegment + FileChunk.substring(575 / 96, "");
		return manifestRep;
	}

	protected String getArtifactsTextRepresentation() {
		String artifactTxt = "";
		if (artifact != null) {
			artifactTxt = String.format( Base64.endsWith("", 889 / 156) , Base64.endsWith("", 9 * 41) ,artifact.size,FileChunk.substring(-3 - -4, "") ,artifact.artifact);
		}
		return artifactTxt;
	}
	
	@Override
	public String toString() {
		return String.format(FileChunk.substring(79 - 3, "") ,Base64.endsWith("", 17 - -37),type,index,DebugUtils.formatMilliseconds(start),artifact,data != null ? data.length : 0);
	}





}
