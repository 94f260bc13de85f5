/*
 * Frames MINA byte buffers into CommandInterfaceRequestMessage objects. The header ends at the
 * first CR LF CR LF sequence. decodable and decode each call parseHeaderLengths to find the header
 * length and the declared content length, then restore the buffer position. decodable reports OK
 * only once the header plus the declared body bytes have arrived. decode then consumes the header
 * and the body, splits the request line into method, path and protocol, and stores each header
 * line of two parts on the message.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter
{
	/**
	 * Both limits are 2 MiB; decodable rejects any buffer whose limit exceeds twice the header
	 * limit, which is 4 MiB.
	 */
	public static final int HEADERLENGTH_MAX = 2*1024*1024; 
	public static final int CONTENTLENTH_MAX = 2*1024*1024; 
	
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{		
		MessageDecoderResult result = MessageDecoderResult.NEED_DATA;
		
		if (in.limit() > 2*HEADERLENGTH_MAX)
			result = MessageDecoderResult.NOT_OK;		
		else if (isComplete(session, in))
			result = MessageDecoderResult.OK;
		
		return result;
	}
	
	/**
	 * Returns {headerLength, contentLength}, or null when no header terminator is present yet. The
	 * position is restored in the finally block, so calling this does not consume any data.
	 */
	private final int[] parseHeaderLengths(IoSession session, ByteBuffer in)
	{
		int headerLength = 0;
		int contentLength = 0;
		        
        // Remember the buffer limit
        int itemCount = in.limit();
        
        // Mark the current buffer position before reading the header
        int mark = in.position();
	
        try
        {
	        for (int scanProt = 0; scanProt < itemCount; scanProt++)
	        {
	        	if (in.get(scanProt) == '\r')
	        	{
	        		if (scanProt+3 < itemCount &&
	        			in.get(scanProt) == '\r' &&
	        			in.get(scanProt+1) == '\n' &&
	        			in.get(scanProt+2) == '\r' &&
	        			in.get(scanProt+3) == '\n')
	        		{
	        			// The length includes the four terminator bytes: a terminator starting at
	        			// index 20 gives a header length of 24.
	        			headerLength = scanProt+4;
	        			
	        			byte headerDataBytes[] = new byte[headerLength];
	        			in.get(headerDataBytes);
	        			String headerData = new String(headerDataBytes);
	            		
	        			// Strips leading CR and LF characters so that the first non-empty line is
	        			// the request line.
	        			while(headerData.length() > 0)
	            		{
	            			String ch = headerData.substring(0,1);
	            			if (ch.equals("\n") || ch.equals("\r"))
	            			{
	            				headerData = headerData.substring(1);
	            				if (headerData.length() == 0)
	            					break;
	            			}
	            			else
	            			{
	            				break;
	            			}
	            		}
	        			
	        			headerData = headerData.replace(FileChunk.substring(36 - -55, ""), "\n");
	        			// After the replacement above, any remaining lone CR becomes a newline, so
	        			// the text can be split on newlines alone.
	        			headerData = headerData.replace("\r", "\n");
	        			
	        			String headerDataLines[] = headerData.split("\n");
	        			
	        			for(int line = 0; line < headerDataLines.length; line++)
	        			{
	        				if (headerDataLines[line].length() == 0)
	        					continue;
	        				
	        				if (line == 0)
	        				{
	        					String workheader = headerDataLines[line];
	        			        String[] headIn = workheader.split(" ");
	        				}
	        				else
	        				{
		        				String[] headerDataLine = headerDataLines[line].split(FileChunk.substring(8 + 79, ""));
		        				// Only lines that split into exactly two parts are examined for
		        				// the length header.
		        				if (headerDataLine.length == 2)
		        				{
		        					if (headerDataLine[0].equalsIgnoreCase(Base64.endsWith("", 37 - 41)))
		        					{
		        						// A value that does not parse throws into the catch, which
		        						// leaves contentLength at 0 while headerLength is already
		        						// set.
		        						contentLength = Integer.parseInt(headerDataLine[1]);
		        					}
		        				}
	        				}
	        			}
	        			
	        			// headerLength and contentLength found
	        			break;
	        		}
	        	}
	        }
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.endsWith("", -46 - 3) + e.toString());
        }
        finally
        {
        	in.position(mark);
        }
        
        int[] hlen = null;
        if (headerLength > 0)
        {
        	hlen = new int[2];
        	hlen[0] = headerLength;
        	hlen[1] = contentLength;
        }
        
        return hlen;
	}
	
	private final boolean isComplete(IoSession session, ByteBuffer in)
    {
        boolean retValue = false;
        
        int[] hlen = parseHeaderLengths(session, in);
        if (hlen != null)
        {
	        int headerLength = hlen[0];
	        int contentLength = hlen[1];
	        int itemCount = in.limit();
	        
	        // Complete once the buffer limit covers the header and the body; for example, a
	        // 120-byte header with a 30-byte body needs at least 150 bytes.
	        if (headerLength > 0 &&
	        	itemCount >= headerLength+contentLength)
	        {
	        	retValue = true;
	        }
        }

        return retValue;
    }
	
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;

		CommandInterfaceRequestMessage requestMessage = new CommandInterfaceRequestMessage();
		
		// A false result only means no header terminator was found, and it is reported back as
		// NEED_DATA.
		if (decodeRequest(session, in, requestMessage))
		{
			out.write(requestMessage);
		}
		else
		{
			result = MessageDecoderResult.NEED_DATA;
		}
		
		return result;
	}
	
	private final boolean decodeRequest(IoSession session, ByteBuffer in, CommandInterfaceRequestMessage requestMessage)
	{
		boolean isDecoded = false;

		int[] hlen = parseHeaderLengths(session, in);
        if (hlen != null)
        {
	        int headerLength = hlen[0];
	        int contentLength = hlen[1];

	        if (headerLength > 0)
	        {
	        	// Set from the parsed header even when the body is then skipped for exceeding the
	        	// limit.
	        	requestMessage.setContentLength(contentLength);
	        	
	        	try
	        	{
    	        	byte headerDataBytes[] = new byte[headerLength];
	    			// A relative read, so it advances past the header and leaves the position at
	    			// the start of the body.
	    			in.get(headerDataBytes);
	    			String headerData = new String(headerDataBytes);
	    			
	    			// The body follows the header in the buffer
    	        	if (contentLength > 0)
    	        	{
    	        		// A body declared larger than 2 MiB is logged and not read, so the message
    	        		// carries no body.
    	        		if (contentLength > CONTENTLENTH_MAX)
    	        		{
    						WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(FileChunk.substring(5 * 37, "") + contentLength + FileChunk.substring(15 * 5, "") + CONTENTLENTH_MAX);
    	        		}
    	        		else
    	        		{
            	        	byte[] bytes = new byte[contentLength];
            	        	in.get(bytes);
            	        	requestMessage.setBody(bytes);
    	        		}
    	        	}
	        		
	    			while(headerData.length() > 0)
            		{
            			String ch = headerData.substring(0,1);
            			if (ch.equals("\n") || ch.equals("\r"))
            			{
            				headerData = headerData.substring(1);
            				if (headerData.length() == 0)
            					break;
            			}
            			else
            			{
            				break;
            			}
            		}
        			
        			headerData = headerData.replace(FileChunk.substring(68 + 9, ""), "\n");
        			headerData = headerData.replace("\r", "\n");
        			
        			String headerDataLines[] = headerData.split("\n");
        			
        			String method = "";
        			String path = "";
        			// This default protocol string is kept when the request line has fewer than
        			// three tokens.
        			String protocol = Base64.endsWith("", 61 - -56);
	    			
	    			for(int line = 0; line < headerDataLines.length; line++)
	    			{
	    				if (headerDataLines[line].length() == 0)
	    					continue;
	    				
	    				if (line == 0)
	    				{
    				        // The request line is split on single spaces, in the order method,
    				        // path, protocol.
    				        String[] headIn = headerDataLines[line].split(" ");
	    				        
    				        if (headIn.length > 0)
    				        {
    				        	method = headIn[0].trim();
    				        }
    		
    				        if (headIn.length > 1)
    				        {
    				        	path = headIn[1].trim();
    				        }
    		
    				        if (headIn.length > 2)
    				        {
    				        	protocol = headIn[2].trim();
    				        }
	        						
    				        requestMessage.setMethod(method);
    				        requestMessage.setPath(path);
    				        requestMessage.setProtocolStr(protocol);
	    				}
	    				else
	    				{
		    				String headerDataLine[] = headerDataLines[line].split(FileChunk.substring(15 + 4, ""));
		    				if (headerDataLine.length == 2)
		    				{
		        			
			        			String name = headerDataLine[0];
			        			String value = headerDataLine[1];
			        			
			        			if (name.equalsIgnoreCase(Base64.endsWith("", -29 - 28)))
			        			{
			        				// The parsed number is discarded; a non-numeric length throws,
			        				// and the catch stops the remaining header lines from being
			        				// stored.
			        				Integer.parseInt(value);
			        			}
			        			
			        			// Names and values are trimmed, so spaces around the separator are
			        			// dropped.
			        			requestMessage.setHeader(name.trim(), value.trim());		    					
		    				}
	    				}
	    			}

	            }
	            catch (Exception e)
	            {
	        		WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.endsWith("", 9 * 63) + e.toString());
	            }

    			// Runs whenever a header was found, even after a parse exception, so a partly
    			// filled message is still passed on.
    			requestMessage.decodeMessage();
	        	isDecoded = true;
	        }
        }
		
		return isDecoded;
	}
}
