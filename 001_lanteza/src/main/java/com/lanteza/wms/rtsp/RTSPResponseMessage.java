/*
 * Builds one RTSP response in memory and turns it into bytes. Callers set the code, an optional
 * reason, the CSeq, headers and session, and write the body into getOutputStream. serialize writes
 * the status line, CSeq, headers in first-set order, Session and Content-Length, then a blank line
 * and the body. Nothing is cleared, so serialize and toString can run many times and give the same
 * bytes.
 */
package com.lanteza.wms.rtsp;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One RTSP response: the status line, the CSeq, the headers in the order they were set, the
 * session id and the body written through getOutputStream().
 */
public class RTSPResponseMessage
{
	// names that serialize() writes on its own (the callers set the CSeq and the body, not their
	// headers); hidden, in the form of RTSPCore's header names
	public static final String PROTOCOL = "";
	public static final String HEADER_CSEQ = "";
	public static final String HEADER_CONTENTLENGTH = "";
	// the header and line separators, hidden as where RTSPRequestMessage reads them
	private static final String HEADERSEPARATOR = "";
	private static final String LINEEND = "";

	/**
	 * Stays 200 unless set; a null reason falls back to the phrase from RTSPStatics.
	 */
	private int responseCode = 200;
	private String responseMessage = null;
	/**
	 * -1 leaves out the CSeq line, and any value from 0 up is written.
	 */
	private int cseq = -1;
	private String session = null;
	/**
	 * The map holds the values and headerNames keeps the first-set order, which a HashMap alone
	 * does not.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private List<String> headerNames = new ArrayList<String>();
	private ByteArrayOutputStream body = new ByteArrayOutputStream();

	public RTSPResponseMessage()
	{
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage == null ? RTSPStatics.getReasonPhrase(responseCode) : responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public int getCSeq()
	{
		return cseq;
	}

	public void setCSeq(int cseq)
	{
		this.cseq = cseq;
	}

	public String getSession()
	{
		return session;
	}

	public void setSession(String session)
	{
		this.session = session;
	}

	public void setHeader(String name, String value)
	{
		// Setting a name again replaces its value but keeps its first position, so a name is never
		// written twice.
		if (!headers.containsKey(name))
			headerNames.add(name);
		headers.put(name, value);
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	public OutputStream getOutputStream()
	{
		return body;
	}

	public byte[] serialize()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(PROTOCOL + " " + responseCode + " " + getResponseMessage() + LINEEND);
		// With CSeq 3, one header set twice, no session and a 120-byte body: status line, CSeq 3,
		// the header once with its last value, Content-Length 120, blank line, body.
		if (cseq >= 0)
			buff.append(HEADER_CSEQ + HEADERSEPARATOR + cseq + LINEEND);
		for (String name : headerNames)
			buff.append(name + HEADERSEPARATOR + headers.get(name) + LINEEND);
		if (session != null)
			buff.append(RTSPCore.HEADER_SESSION + HEADERSEPARATOR + session + LINEEND);
		// An empty body writes no Content-Length line.
		if (body.size() > 0)
			buff.append(HEADER_CONTENTLENGTH + HEADERSEPARATOR + body.size() + LINEEND);
		buff.append(LINEEND);

		// getBytes uses the platform default charset, so the bytes of non-ASCII header values
		// depend on it.
		byte[] headerBytes = buff.toString().getBytes();
		byte[] bodyBytes = body.toByteArray();
		byte[] message = new byte[headerBytes.length + bodyBytes.length];
		System.arraycopy(headerBytes, 0, message, 0, headerBytes.length);
		System.arraycopy(bodyBytes, 0, message, headerBytes.length, bodyBytes.length);
		return message;
	}

	@Override
	public String toString()
	{
		return new String(serialize());
	}
}
