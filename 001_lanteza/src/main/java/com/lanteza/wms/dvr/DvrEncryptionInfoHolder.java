/*
 * Holds an ordered list of encryption descriptors and converts it to and from a binary layout. The
 * layout is a one-byte version (written as 1), a four-byte count, then each entry as a four-byte
 * length followed by that entry's own bytes. Reading appends decoded entries to the current list
 * rather than replacing it. Errors while writing or reading are logged and swallowed, so a partly
 * written stream or partly filled list can remain.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder>	ownerClass	= DvrEncryptionInfoHolder.class;

	private List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();
	
	public int size()
	{
		return CollectionUtils.size(encryptions);
	}
	
	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encryptions);
	}
	
	/**
	 * Linear scan that returns the first entry whose type matches, or null when the list is empty
	 * or nothing matches.
	 */
	public IDvrEncryptionInfo getEncryption(int type) { 
		if(encryptions!=null && size()>0)
		{
			for(IDvrEncryptionInfo encryption : encryptions)
			{
				if(encryption.getEncryptionType()==type) 
					return encryption;
			}
		}
		
		return null;
	}
	
	public void setEncrypts(List<IDvrEncryptionInfo> encrypts)
	{
		// A fresh list is built so later changes to the caller's list do not reach this holder.
		this.encryptions = new ArrayList<IDvrEncryptionInfo>();
		this.encryptions.addAll(encrypts);
	}
	
	public void addEncryption(IDvrEncryptionInfo encrypt)
	{
		this.encryptions.add(encrypt);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> encrypts)
	{
		this.encryptions.addAll(encrypts);
	}
	
	/**
	 * Returns the live list, so changes made by the caller alter this holder directly.
	 */
	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return encryptions;
	}
	
	public int getSerializeSize()
	{
		int size=0;
		// Two entries of 10 and 20 bytes give 5 + (4 + 10) + (4 + 20) = 43; an empty list gives 0.
		if (CollectionUtils.size(encryptions) > 0)
		{
			size = 5;
			for (IDvrEncryptionInfo info : encryptions)
			{
				size+=(4 + info.getSerializeSize());
			}
		}

		return size;
	}

	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(1);
			int size = CollectionUtils.size(encryptions);
			dos.writeInt(size);
			if (size > 0)
			{
				for (IDvrEncryptionInfo info : encryptions)
				{
					byte[] data = info.serialize();
					if(data!=null) {						
						dos.writeInt(data.length);
						dos.write(data);
					}
					else {
						// A null payload is written as length 0, which deserialize skips, so that
						// entry is lost on a round trip.
						dos.writeInt(0);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.endsWith("", 69 + 46) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos);
		return baos.toByteArray();
	}

	/**
	 * Null or empty text, or text that decodes to no bytes, leaves the list unchanged.
	 */
	public void deserializeBase64(String holder)
	{
		try
		{
			if(StringUtils.isEmpty(holder))
				return;
			
			byte[] holderBytes = Base64.decode(holder);
			if(ArrayUtils.isEmpty(holderBytes))
				return;
			
			deserialize(holderBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.substring(19 * 45, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void deserialize(byte[] data){
		deserialize(ByteBuffer.wrap(data));
	}
	
	public void deserialize(ByteBuffer bb)
	{
		try
		{
			// The version byte is consumed but not checked.
			bb.get(); // version
			int size = bb.getInt();
			
			if (size > 0)
			{
				for (int i = 0; i < size; i++)
				{
					int datalen = bb.getInt();
					
					// Lengths of zero or less add nothing and consume no payload bytes.
					if (datalen > 0)
					{
						byte[] data = new byte[datalen];
						// Too few remaining bytes throw, which is caught below; entries already
						// added stay in the list.
						bb.get(data, 0, datalen);
						
						IDvrEncryptionInfo info = DvrEncryptionInfoFactory.deserialize(data);
						addEncryption(info);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.substring(15 + 1, "") + bb.capacity() + "" + bb.position() + Base64.endsWith("", 15 * 57) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.substring(98 + 102, ""), FileChunk.substring(724 / 105, ""), CollectionUtils.size(encryptions), encryptions);
	}
}
