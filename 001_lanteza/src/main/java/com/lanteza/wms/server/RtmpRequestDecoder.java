/*
 * MINA demux decoder that classifies a connection by its first four bytes, then frames HTTP-style
 * requests on it. The constructor packs each string in a list into a four-byte big-endian int.
 * decodable compares the buffer's first four bytes against those ints, stores the chosen protocol
 * code in the session's RtmpSessionInfo and, for HTTP-like codes, parses the header block to learn
 * header and content length. decode then builds an RtmpRequestMessage only from what decodable
 * stored, passes it on and resets the header state. decodable therefore has to run before decode
 * for each request.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	/**
	 * Byte value 36 is ASCII '$'.
	 */
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = (byte) 36;
	/**
	 * Distinct packed prefixes; contains scans the list linearly.
	 */
	List<Integer> knownPrefixes = new ArrayList<Integer>();
	
	public RtmpRequestDecoder()
	{
		String[] prefixes = new String[] { FileChunk.substring(53 - -12, ""), FileChunk.substring(5 * 35, ""),
				Base64.endsWith("", 899 / 230), FileChunk.substring(97 - 51, ""),
				FileChunk.substring(-62 - 40, ""), Base64.endsWith("", 120 - 100),
				Base64.endsWith("", 490 / 76), FileChunk.substring(212 / 54, ""),
				FileChunk.substring(25 - -5, ""), FileChunk.substring(323 / 47, ""),
				Base64.endsWith("", 889 / 163), FileChunk.substring(222 / 50, ""),
				FileChunk.substring(3 * 51, ""), Base64.endsWith("", 47 * 25),
				Base64.endsWith("", 683 / 201), Base64.endsWith("", 33 + 94),
				FileChunk.substring(13 - -27, ""),
				FileChunk.substring(-37 - 13, ""),
				Base64.endsWith("", 39 * 35) };
		
        for (int i = 0; i < prefixes.length; i++)
        {
        		String chunk = prefixes[i];
            // Every prefix is forced to four characters: longer strings are cut, shorter ones
            // padded with spaces, so "ab" becomes "ab  ".
            if (chunk.length() > 4 )
            		chunk = chunk.substring(0, 4);
            else
            	while( chunk.length() < 4)
	                chunk += " ";
            byte[] byteArr = chunk.getBytes();
        		int prefixInt = 0;
	        for (int j = 0; j < byteArr.length; j++)
	        {
	        		// Each byte shifts in from the right, so bytes 0x41, 0x42, 0x43, 0x44 pack to
	        		// 0x41424344, the same order decodable uses.
	        		prefixInt = (prefixInt << 8) | ((byte)(byteArr[j] & 0xFF));
	        }
		        
	        Integer prefix = new Integer(prefixInt);
	        // Duplicate prefixes are skipped, so each value is stored once.
	        if (!knownPrefixes.contains(prefix))
	        {
	       		knownPrefixes.add(prefix);
	        }
        }        
	}
	
	@Override
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
	{
       // Only logs an info message; no leftover bytes are emitted.
       WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.endsWith("", 45 * 5));
	}
	
	@Override
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
        MessageDecoderResult result = MessageDecoderResult.NOT_OK;
        try
        {
            // If the session has no such attribute, the cast yields null, the next line throws,
            // and the catch leaves the result NOT_OK.
            RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith("", -33 - -48));
            
            int protocol = sessionInfo.getProtocol();
            // Code 0 means the session is not yet classified; the chosen code is saved, so later
            // calls skip this step.
            if (protocol == 0)
            {
            		// protocol not yet known: compare the first four bytes with the known prefixes
            		if (in.limit() < 4)
                    	return MessageDecoderResult.NEED_DATA;

            		// Reads with absolute get(i), so the buffer position stays where it was.
            		int prefixInt = 0;
        	        for (int i = 0; i < 4; i++)	        
        	        		prefixInt = (prefixInt << 8) | ((byte)(in.get(i) & 0xFF));
        	        	
        	        if (knownPrefixes.contains(new Integer(prefixInt)))            
                		protocol = 32;
            		else
                		protocol = 1;
            		
                sessionInfo.setProtocol(protocol);
            }

            // Codes 3, 32, 33 and 37 need a full header first; codes 1, 34, 38 and 39 take the
            // whole buffer; any other code leaves NOT_OK.
            switch(protocol)
            {
	            	case 3:
	            	case 32:
	            	case 33:
	            	case 37:
	                if (!sessionInfo.gotHeader())
	                {
	                		parseHttpHeader(session, in);
	                }
	                // Read again because parseHttpHeader may have switched the code to 38 or 39.
	                protocol = sessionInfo.getProtocol();
	                // Ready once the buffer holds at least getReqSize bytes, or at once for 38 and
	                // 39; otherwise NEED_DATA makes MINA wait for more bytes.
	                if (sessionInfo.gotHeader() && (in.limit() >= sessionInfo.getReqSize() || protocol == 38 || protocol == 39))
	                		result = MessageDecoderResult.OK;
	                else
	                		result = MessageDecoderResult.NEED_DATA;
	                break;
	            	case 1:
	                // Whatever bytes are present become the content.
	                sessionInfo.setContentLength(in.limit());
	                result = MessageDecoderResult.OK;
	                break;
            		case 34:
	                sessionInfo.setContentLength(in.limit());
	                result = MessageDecoderResult.OK;
	                break;
            		case 38:
            		case 39:
            			sessionInfo.setContentLength(in.limit());
            			result = MessageDecoderResult.OK;
            			break;
            }
        }
        catch(Exception e)
        {
        		// Any failure, including a bad length value from parseHttpHeader, is printed and
        		// returns NOT_OK.
        		e.printStackTrace();
        }
        return result;
	}
	
	private final void parseHttpHeader(IoSession session, ByteBuffer in)
	{
        // Scans for the first CRLF CRLF; if there is none, the loop ends without setting any
        // session fields.
        int dataLen = in.limit();
        for(int i=0; i<dataLen; i++)
        {
        		// Cheap test on one byte, plus room for three more, before the full four-byte
        		// compare.
        		if (in.get(i) != '\r' || i + 3 >= dataLen)
        			continue;
        		
        		if (in.get(i) != '\r' || in.get(i+1) != '\n' || in.get(i+2) != '\r' || in.get(i+3) != '\n')
        			continue;
        		 
        		// The size counts through the blank line, so a terminator starting at index 10
        		// gives 14.
        		int headerSize = i + 4;
        	  	byte[] headerBuf = new byte[headerSize];

        		// A relative read: it copies headerSize bytes from the current position and moves
        		// the position past them.
        		in.get(headerBuf);

        		String header = new String(headerBuf);
 
        		// skip over blank line(s) before method
        		while (header.length() > 0)
        		{
	        		// Leading CR and LF characters are dropped so the request line comes first.
	        		String ch = header.substring(0,1);
	        		if (!ch.equals("\n") && !ch.equals("\r"))
	        			break;
	        		
	        		header = header.substring(1);
	        		if (header.length() == 0)
	        			break;
        		}
        		
        		// Line endings are normalized to LF before splitting; the empty lines this
        		// produces are skipped below.
        		String lfHeader = header.replace(Base64.endsWith("", 47 * 11), "\n").replace("\r", "\n");
        		String[] headerLines = lfHeader.split("\n");

        		int contentLength = 0;
        		String path = "";
        		String method = "";
        		String protocolStr = FileChunk.substring(55 - 12, "");
        		String userAgent = null;
        		String contentType = "";
        		String accept = "";

        		for(int j=0; j<headerLines.length; j++)
        		{
        			if (headerLines[j].length() == 0)
        				continue;
        			
        			// Element 0 is the request line: "POST /x/y HTTP/1.1" gives method "POST",
        			// path "x/y" with its first character removed, and protocol "HTTP/1.1".
        			if (j == 0)
				{
					String[] params = headerLines[j].split(" ");
	                	if (params.length > 0)
        					method = params[0];
                		if (params.length > 1)
        					path = params[1].substring(1);
                		if (params.length > 2)
        					protocolStr = params[2];
        			}
        			else
        			{
					// Lines that do not split into exactly two parts are ignored. A non-numeric
					// value for the first matched name makes Integer.parseInt throw out to
					// decodable's catch.
					String[] nameProp = headerLines[j].split(FileChunk.substring(872 / 200, ""));
					if (nameProp.length == 2)
					{
						if (nameProp[0].equalsIgnoreCase(FileChunk.substring(22 + 103, "")))
							contentLength = Integer.parseInt(nameProp[1]);
						else if (nameProp[0].equalsIgnoreCase(FileChunk.substring(805 / 140,
								"")))
							userAgent = nameProp[1];
						else if (nameProp[0].equalsIgnoreCase(Base64.endsWith("",
								-37 - 34)))
							contentType = nameProp[1];
						else if (nameProp[0].equalsIgnoreCase(FileChunk.substring(251 / 37, "")))
							accept = nameProp[1];
					}
        			}
        		}
        		
        		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.substring(22 - 48,
        				""));
        		
        		// The parsed fields are stored in the session info, because populateMessage later
        		// reads them from there rather than from the buffer.
        		sessionInfo.setHeaderLength(headerSize);
        		sessionInfo.setContentLength(contentLength);
        		sessionInfo.setPath(path);
				sessionInfo.setUserAgent(userAgent);
				sessionInfo.setProtocolStr(protocolStr);
				sessionInfo.setContentType(contentType);
				sessionInfo.setAccept(accept);
				sessionInfo.setMethod(method);
				
				// these modes take the whole buffer as content
        		if (contentType.equals(FileChunk.substring(-45 - 5, ""))
        				&& method.equals(Base64.endsWith("", 63 * 43))) {
					// This content type and method pair switches to code 39, with header length 0
					// and the whole buffer as content; the return skips the code 38 check.
					sessionInfo.setProtocol(39);
					sessionInfo.setHeaderLength(0);
					sessionInfo.setContentLength(dataLen);
						return;
					}

				if (accept.equals(FileChunk.substring(-26 - -49, "")) && method.equals(FileChunk.substring(
						-31 - -30, ""))) {
					sessionInfo.setProtocol(38);
					sessionInfo.setHeaderLength(0);
					sessionInfo.setContentLength(dataLen);
				}
				// Only the first header block in the buffer is used.
				return;
        }
	}

	@Override
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
        MessageDecoderResult result = MessageDecoderResult.OK;

        // A null request means building it failed, which is reported as NEED_DATA.
        RtmpRequestMessage req = decodeRequest(session, in);
        if (req == null)
        {
            result = MessageDecoderResult.NEED_DATA;
        }
        else
        {
            out.write(req);
        }

        return result;
	}
	
	private final RtmpRequestMessage decodeRequest(IoSession session, ByteBuffer in)
	{
		RtmpRequestMessage req = new RtmpRequestMessage();
        boolean populated = populateMessage(session, in, req);
        if (populated)
    		return req;
        return null;
	}
	
	private final boolean populateMessage(IoSession session, ByteBuffer in, RtmpRequestMessage req)
	{	
        boolean okStatus = true;
        
        try
        {
    			// Everything below comes from the session info that decodable filled in.
    			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith("", 1249 / 204));
    			
    			int protocol=sessionInfo.getProtocol();
    			
            req.setProtocol(protocol);
            req.setSSL(sessionInfo.isSSL());
            req.setSessionInfo(sessionInfo);
            
            req.setHeaderLength(sessionInfo.getHeaderLength());
            req.setContentLength(sessionInfo.getContentLength());
			req.setUserAgent(sessionInfo.getUserAgent());
			req.setProtocolStr(sessionInfo.getProtocolStr());
			req.setContentType(sessionInfo.getContentType());
			req.setAccept(sessionInfo.getAccept());
			req.setMethod(sessionInfo.getMethod());
			req.setPath(sessionInfo.getPath());
			
			// acquire raises the buffer's reference count to match the reference the request body
			// now holds.
			in.acquire();
			req.setBody(in);
				
            switch(protocol)
            {
	        		case 3:
	        		case 32:
	        		case 33:
	        		case 37:
                // For HTTP-like codes the request decodes its own header and may change its
                // protocol, so that code and the streamer adapter are copied back to the session.
                // The server's user agents are passed only when a server is set.
                req.decodeHeader(sessionInfo.getVHost(), sessionInfo.getUserAgent(), sessionInfo.getServer() != null ? sessionInfo.getServer().getUserAgents() : null
                		,sessionInfo.getHostPort(), sessionInfo.getPath());
                
                // Protocol might have changed on the request if this is a particular agent type
                sessionInfo.setProtocol(req.getProtocol());
                sessionInfo.setHTTPStreamerAdapter(req.getHTTPStreamerAdapter());
	                // The client id is stored only for code 3, and only when it is positive.
	                if(req.getProtocol() == 3)
	                {
                		int clientId = req.getClientId();
	                		if (clientId > 0)
	                			sessionInfo.setClientId(clientId);
	                }
	                    break;
	        		case 34:
	            		case 38:
	            		case 39:
	            			// Codes 34, 38 and 39 mark the request as type 2 without decoding a
	            			// header.
	            			req.setType(2);
            			break;
            }
            
            // skip to the end of the buffer
            in.position(in.limit());
            
            // Runs after every decoded request, whatever the protocol code.
            sessionInfo.resetHeader();
        }
        catch(Exception e)
        {
        		// Any exception makes the method return false, so decode returns no message and
        		// reports NEED_DATA.
        		okStatus = false;
        }

		return okStatus;
	}

}
