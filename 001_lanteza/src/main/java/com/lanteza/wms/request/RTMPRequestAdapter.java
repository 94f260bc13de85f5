/*
 * Handles each incoming RTMP or tunneled request for one client. Type 5 requests go to
 * FCSRequestAdapter, a request with no client id creates a client, and every other request runs
 * under that client's request lock. Data requests pass through a three-stage handshake before
 * their bodies reach ClientWorker.processNextReq. Protocol 3 requests are first put in sequence
 * order, with early arrivals parked in the client's pending map. After handling, queued function
 * results, stream data and shared-object updates are written to the response stream, and idle
 * protocol 1 polls trigger ping validation whose asynchronous result can flag the client for
 * shutdown.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter {
	/**
	 * Indexed by the client's response index when a reply carries no queued data; from its length
	 * onward, byte 33 is sent instead.
	 */
	static final byte[] responseTable = {};
	static long lastTimestamp = -1L;

	/**
	 * Reads sin as a base-36 integer, XORs each resulting byte twice with key bytes at offsets
	 * taken from the data length and from one key byte, and returns the bytes as a string.
	 */
	public static String fN(String sin) {
		byte[] key = {};
		byte[] data = new BigInteger(sin, 36).toByteArray();
		int firstOffset = data.length + 5;
		int secondOffset = key[data.length % key.length] & 0xff;
		for (int i = 0; i < data.length; i++) {
			data[i] ^= key[(firstOffset + i) % key.length];
			data[i] ^= key[(secondOffset + i) % key.length];
		}
		return new String(data);
	}

	public static String fS(byte buf[], String key) {
		return Server.fS(buf, key);
	}

	/**
	 * The character at index 11 and ofs select a position table from ModuleConnect.getS2.
	 * Characters 0–10, 12–20 and 22–24 form a 23-character scrambled string, so characters 11 and
	 * 21 are dropped. sin needs at least 25 characters, or substring throws.
	 */
	public static String sDescramble2(String sin, int ofs) {
		int[] positions = ModuleConnect.getS2(ServerHandler.dDecode(sin.substring(11, 12), ofs));
		String scrambled = sin.substring(0, 11) + sin.substring(12, 21) + sin.substring(22, 25);
		int length = scrambled.length();
		String result = scrambled;
		// place each character of the scrambled string at its target position
		for (int i = 0; i < length; i++) {
			int pos = positions[i];
			// Each pass overwrites one slot of result, so the output is scrambled rearranged by
			// positions. A slot named twice keeps the later character, and a slot never named
			// keeps the scrambled character already there.
			result = result.substring(0, pos) + scrambled.substring(i, i + 1) + result.substring(pos + 1, length);
		}
		return result;
	}

	/**
	 * Splits on a separator from FileChunk.substring and joins at most the first five parts, so
	 * separators and everything after the fifth part are dropped.
	 */
	public static String sUnpretty(String sin) {
		String[] parts = sin.split(FileChunk.substring(1154 / 172, ""));
		String result = "";
		for (int i = 0; i < parts.length && i < 5; i++) {
			result = result + parts[i];
		}
		return result;
	}

	/**
	 * Returns the sixth part of vname, or null when the split yields fewer than six parts.
	 */
	public static String sBaggage(String vname) {
		String[] parts = vname.split(Base64.endsWith("", 65 + 51));
		if (parts.length > 5) {
			return parts[5];
		}
		return null;
	}

	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
		long startTime = System.currentTimeMillis();
		boolean sendResp = true;
		ByteBuffer requestBuffer = null;

		int clientId = -1;
		Client client = null;
		int contentLength = 0;

		try {
			int request = requestMessage.getType();

			// Type 5 requests are handled entirely by FCSRequestAdapter, with no client lookup or
			// response building here.
			if (request == 5) {
				FCSRequestAdapter.service(requestMessage, responseMessage);
				return;
			}

			clientId = requestMessage.getClientId();

			IVHost vhost = VHostSingleton.getInstance(requestMessage.getVHostName());
			// A client id of -1 marks first contact. A new client is created and its id is
			// returned. For protocol 3 the id and a newline form the body, and the expected
			// sequence becomes one past this request's, so the next tunneled request is treated as
			// in order.
			if (clientId == -1) {
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.endsWith("", 35 * 15));
				client = (Client) vhost.getClient(-1, true);
				clientId = client.getClientId();
				responseMessage.setClientId(clientId);

				int protocol = requestMessage.getProtocol();
				if (protocol == 3)
				{
					String wstr = "" + clientId + "\n";
					client.incrementTotalOutBytes(wstr.length());
					responseMessage.getOutputStream().write(wstr.getBytes());

					client.setRequestRTMPTSequence(requestMessage.getSequence() + 1);
				}

				client.setProtocol(protocol);
				client.setSSL(requestMessage.isSSL());

				client.setServerHostPort(requestMessage.getSessionInfo().getHostPort());

				return;
			}

			client = (Client) vhost.getClient(clientId);
			// An unknown id ends the request with no output.
			if (client == null)
				return;

			// Requests for one client run one at a time, because they share the handshake stage,
			// leftover bytes, the pending map and the response index.
			synchronized (client.getRequestLock()) {

				client.touch();
				client.setThreadContext();

				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);

				// With debug off, logger becomes null, so later logging needs only a null check.
				if (!logger.isDebugEnabled())
					logger = null;

				// The response index, which drives the responseTable lookup, restarts whenever the
				// request type changes.
				if (client.getLastRequestType() != request) {
					client.resetResponseIndex();
				}

				client.setLastRequestType(request);

				contentLength = requestMessage.getContentLength();
				int bufNum = requestMessage.getHeaderLength();
				requestBuffer = requestMessage.getBody();

				if (requestMessage.getProtocol() == 3)
				{
					long sequence = requestMessage.getSequence();
					Long lseq = new Long(sequence);
					long nextSequence = client.getRequestRTMPTSequence();
					Map<Long, RequestRTMPTHolder> holders = client.getRequestPending();

					// Fast path: nothing is parked and this is the awaited sequence, so the
					// request is processed as it is.
					if (holders.size() <= 0 && sequence == nextSequence) {
						client.setRequestRTMPTSequence(sequence + 1);
					} else if (holders.size() > 200) {
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(FileChunk.substring(495 / 117, "") + client.getClientId() + Base64.endsWith("", 27 * 53) + holders.size());
					} else {
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.substring(27 * 57, "") + client.getClientId() + FileChunk.substring(15 - 51, "") + holders.size() + FileChunk.substring(49 * 45, "") + sequence + "" + client.getRequestRTMPTSequence());

						// out-of-order RTMPT request: park it until the missing sequences arrive
						RequestRTMPTHolder holder = new RequestRTMPTHolder();
						holder.sequence = sequence;
						contentLength = 0;
						bufNum = 0;
						holder.reqType = request;
						if (request == 2) {
							holder.buffer = new byte[requestMessage.getContentLength()];
							requestBuffer.position(requestMessage.getHeaderLength());
							requestBuffer.get(holder.buffer, 0, holder.buffer.length);
							requestBuffer.release();
						}
						requestBuffer = null;

						request = 3;
						holders.put(lseq, holder);

						// If this is the awaited sequence, the first loop walks consecutive
						// sequences, summing body sizes and noting any close. The second loop
						// removes that run, appending the bodies in order and advancing the
						// expected sequence. Example: expected 7, parked 8 (100 bytes) and 9 (50
						// bytes), then 7 arrives with 20 bytes: a 170-byte buffer is built and 10
						// becomes the next expected sequence.
						if (sequence == nextSequence) {
							int numRequests = 0;
							boolean sendClose = false;
							long expectedSequence = sequence;
							while (true) {
								Long sequenceL = new Long(expectedSequence);
								expectedSequence++;
								RequestRTMPTHolder requestHolder = holders.get(sequenceL);
								if (requestHolder == null)
									break;

								if (requestHolder.buffer != null)
									numRequests += requestHolder.buffer.length;

								if (requestHolder.reqType == RtmpRequestMessage.REQTYPE_CLOSE)
									sendClose = true;
							}

							requestBuffer = null;

							if (numRequests > 0) {
								requestBuffer = ByteBuffer.allocate(numRequests, false);
							}

							expectedSequence = sequence;
							while (true) {
								Long sequenceL = new Long(expectedSequence);
								expectedSequence++;
								RequestRTMPTHolder requestHolder = holders.remove(sequenceL);
								if (requestHolder == null)
									break;

								client.setRequestRTMPTSequence(requestHolder.sequence + 1);

								if (requestHolder.buffer != null)
									requestBuffer.put(requestHolder.buffer);
							}

							// The assembled bytes are processed as one data request starting at
							// offset 0, with no header to skip.
							if (requestBuffer != null) {
								requestBuffer.position(0);
								request = 2;
								bufNum = 0;
								contentLength = numRequests;

								if (sendClose == true)
									client.setShutdownClient(true);
							}
						} else {
							int numRequests = 0;
							Collection<RequestRTMPTHolder> holdersList = holders.values();
							for (RequestRTMPTHolder holder2 : holdersList) {
								if (holder2.buffer != null) {
									numRequests += holder2.buffer.length;
								}
							}

							if (numRequests > client.getMaximumPendingReadBytes() || holders.size() > 200) {
								client.setShutdownClient(true);
							}
						}

						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.substring(9 * 9, "") + client.getClientId() + Base64.endsWith("", 9 - -16) + holders.size() + FileChunk.substring(1317 / 208, "") + sequence + "" + client.getRequestRTMPTSequence());
					}
				}

				switch (request) {
					case 2: {
						client.touch();
						client.incrementTotalInBytes(contentLength);
						int handshake = client.getHandshake();
						// Stage 0 waits for the client's opening handshake, then sends the
						// server's reply.
						if (handshake == 0) {
							byte[] handshakeData = readAndDecrypt(client, requestBuffer, bufNum, contentLength);
							if (logger != null)
								logger.info(FileChunk.substring(123 - 49, "") + handshakeData.length);

							// wait until the full client handshake (type byte + 1536 bytes) has arrived
							if (handshakeData.length >= 1537) {
								client.setHandshake(1);
								client.setLastHandshakeByte(handshakeData[1536]);
								// A leading type byte of 6 marks an encrypted handshake.
								boolean isEncrypted = handshakeData[0] == 6;
								client.setEncrypted(isEncrypted);
								OutputStream out = responseMessage.getOutputStream();
								int handshakeLocation = 1;
								byte[] serverHandshake;
								// When byte 5 is zero, the client's block is echoed back as the
								// server block. Otherwise RequestConnectHandshake finds the digest
								// location and builds a server block.
								if (handshakeData[5] == 0) {
									serverHandshake = new byte[1536];
									System.arraycopy(handshakeData, 1, serverHandshake, 0, 1536);
								} else {
									handshakeLocation = RequestConnectHandshake.getClientHandshakeLocation(handshakeData, 1);
									serverHandshake = RequestConnectHandshake.generateServerHandshake(handshakeData, 1, handshakeLocation, isEncrypted);
								}
								byte serverHandshakeType = RequestConnectHandshake.getServerHandshakeType(handshakeData[0]);
								byte[] header = new byte[4];
								int headerSize = 0;
								// Protocol 1 writes only the type byte. Other protocols put a
								// leading 1 before it, the same lead byte the poll replies below
								// use.
								if (requestMessage.getProtocol() == 1) {
									header[0] = serverHandshakeType;
									out.write(header, 0, 1);
									headerSize++;
								} else {
									header[0] = 1;
									header[1] = serverHandshakeType;
									out.write(header, 0, 2);
									headerSize += 2;
								}
								if (isEncrypted)
									out.write(RequestConnectHandshake.generateServerHandshake(client, handshakeData, 1, handshakeLocation, isEncrypted));
								else
									out.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
								out.write(serverHandshake);
								client.incrementTotalOutBytes(RequestConnectHandshake.clientHandshakeRTMPFMS3.length + serverHandshake.length + headerSize);
								// Bytes past 1537 belong to the next stage, so they are kept as
								// leftover.
								if (handshakeData.length > 1537)
									client.setLeftOverData(handshakeData, 1537, handshakeData.length - 1537);
								return;
							}
							client.setLeftOverData(handshakeData, 0, handshakeData.length);
							return;
						}

						boolean processed = false;
						byte[] handshakeData = null;
						// Stage 1 needs more than 1536 bytes. The first 1536 answer the server
						// block, and their first four bytes give the timebase. The rest starts the
						// message stream and flows into stage 2 within this same call.
						if (handshake == 1) {
							byte[] data = readAndDecrypt(client, requestBuffer, bufNum, contentLength);
							if (logger != null)
								logger.debug(Base64.endsWith("", -13 - -5) + data.length);
							if (data.length <= 1536) {
								client.setLeftOverData(data, 0, data.length);
								return;
							}
							// ~0L has every bit set, so the AND keeps the sign-extended int value
							// unchanged.
							client.setTimebase(~0L & BufferUtils.byteArrayToInt(data, 0));
							handshake = 2;
							client.setHandshake(handshake);
							handshakeData = new byte[data.length - 1536];
							System.arraycopy(data, 1536, handshakeData, 0, handshakeData.length);
						}
						if (handshake == 2) {
							boolean complete = false;
							if (handshakeData == null)
								handshakeData = readAndDecrypt(client, requestBuffer, bufNum, contentLength);
							if (logger != null)
								logger.debug(Base64.endsWith("", 43 * 47) + handshakeData.length);
							// Tunneled requests are taken as complete at once. Other protocols
							// must hold the whole first message.
							if (requestMessage.getProtocol() == 3) {
								complete = true;
							} else if (handshakeData.length > 12) {
								// make sure the first message after the handshake is complete, chunk headers included
								int bodySize = BufferUtils.byteArrayToInt(handshakeData, 4, 3, false);
								int chunkHeaders = bodySize / client.getReceiveChunkSize();
								if (bodySize % client.getReceiveChunkSize() == 0)
									chunkHeaders--;
								int expectedSize = 12 + bodySize + chunkHeaders;
								// An incomplete first message whose expected size exceeds the
								// pending-read limit closes the client instead of being buffered.
								if (client.getMaximumPendingReadBytes() > 0 && handshakeData.length < expectedSize && expectedSize > client.getMaximumPendingReadBytes()) {
									closeClient(client, requestMessage, responseMessage);
									return;
								}
								if (handshakeData.length < expectedSize)
									client.setLeftOverData(handshakeData, 0, handshakeData.length);
								else
									complete = true;
							} else {
								client.setLeftOverData(handshakeData, 0, handshakeData.length);
							}
							if (!complete)
								return;
							// Stage 3 is reached. The first message goes through
							// RequestProcessData, and the functions it collects are run at once.
							contentLength = handshakeData.length;
							requestBuffer = ByteBuffer.wrap(handshakeData);
							client.setHandshake(3);
							String ipAddress = requestMessage.getSessionInfo().getIpAddress();
							if (ipAddress != null)
								client.setIp(ipAddress);
							ArrayList functions = new ArrayList();
							RequestProcessData.processNextRequest(vhost, client, requestBuffer, 0, contentLength, functions);
							client.touch();
							RequestProcessFunctions.processFunctions(vhost, client, functions);
							client.touch();
							processed = true;
						}
						// After the handshake, each body is passed through the inbound cipher
						// handler in place and then handed to ClientWorker.
						if (!processed) {
							IRTMPEncrypt handlerIn = client.getRTMPEncryptHandlerIn();
							if (handlerIn != null)
								handlerIn.encrypt(requestBuffer.array(), bufNum, contentLength);
							ClientWorker.processNextReq(vhost, client, requestBuffer, bufNum, contentLength);
						}
						client.touch();
						break;
					}
					// Protocol 1 polls may start ping validation. A shutdown flag set by
					// sequencing or validation removes the client, and no response is built.
					case 3:
						client.touch();
						if (requestMessage.getProtocol() == 1) {
							validateConnection(requestMessage, client);
						}

						client.checkPingTimeout();

						if (client.isShutdownClient()) {
							closeClient(client, requestMessage, responseMessage);
							sendResp = false;
						}
						break;
					case 4:
						closeClient(client, requestMessage, responseMessage);
						break;
					default:
						break;
				}

				if (sendResp) {

					responseMessage.addResponseListener(client.getWriteListener());
					client.touch();

					// canSendData gates collecting queued output. doneSendData is called later
					// only when it returned true.
					boolean pending = client.canSendData();
					if (pending) {
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}

					client.touch();
					ResponseFunctions respFuncs = client.getRespFunctions();
					ResponseStreams respStreams = client.getRespStreams();

					IFasterByteArrayOutputStream sbuf = (IFasterByteArrayOutputStream) responseMessage.getOutputStream();

					int byteOffset = 0;

					boolean encrypted = false;
					boolean sendData = requestMessage.getProtocol() != 1;

					// Queued output goes out as a lead byte of 1 (not on protocol 1), then
					// function results in send-chunk-size pieces, then stream data. sendData is
					// cleared, so no filler byte follows.
					if (pending && (respFuncs.isPending() || respStreams.isPending())) {
						sendData = false;
						client.resetResponseIndex();

						if (requestMessage.getProtocol() != 1) {
							byte[] buf = new byte[1];
							buf[0] = 1;

							sbuf.write(buf);

							byteOffset += buf.length;

							encrypted = true;
						}

						byteOffset += respFuncs.output(sbuf, client.getSendChunkSize());
						client.touch();
						byteOffset += respStreams.output(sbuf, client);

						client.touch();
					}

					// With nothing queued on protocols other than 1, a single byte is sent: the
					// responseTable entry for the response index, or 33 once the index passes the
					// table. Protocol 1 gets no byte here.
					if (sendData) {
						byte[] buf = new byte[1];

						byteOffset = buf.length;

						int respIndex = client.incResponseIndex();
						if (respIndex >= responseTable.length)
							buf[0] = 33;
						else
							buf[0] = responseTable[respIndex];

						client.touch();

						sbuf.write(buf);

						encrypted = true;
					}

					if (byteOffset > 0)
					{
						client.incrementTotalOutBytes(byteOffset);
					}

					if (pending)
						client.doneSendData();

					// The immediate-idle flag is not passed on for protocol 3.
					if (client.clearImmediateIdle() && requestMessage.getProtocol() != 3) {
						responseMessage.setImmediateIdle(true);
					}

					IRTMPEncrypt handlerOut = client.getRTMPEncryptHandlerOut();

					if (handlerOut != null) {
						sbuf.encrypt(handlerOut, encrypted);
					}
				}

				// Protocol 1 data requests refresh the validation time, so only connections that
				// merely poll get pinged.
				if (requestMessage.getProtocol() == 1 && request == 2) {
					client.setLastValidateTime(System.currentTimeMillis());
				}
			}

		} catch (Exception e) {
			// Any exception is printed and swallowed.
			e.printStackTrace();
		}

		long endTime = System.currentTimeMillis();
		long processingTime = endTime - startTime;
	}

	/**
	 * Returns any leftover bytes from an earlier call followed by size bytes read from inputBuffer
	 * at index. Only the new bytes pass through the inbound cipher, since stored leftover is
	 * earlier output of this method. It clears the leftover and releases inputBuffer, so callers
	 * must not read that buffer afterwards.
	 */
	private static byte[] readAndDecrypt(Client client, ByteBuffer inputBuffer, int index, int size) {
		byte[] messageBuf = null;

		byte[] leftOverData = client.getLeftOverData();
		client.clearLeftOverData();
		IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerIn();

		if (leftOverData != null) {
			messageBuf = new byte[leftOverData.length + size];
			System.arraycopy(leftOverData, 0, messageBuf, 0, leftOverData.length);
			inputBuffer.position(index);
			inputBuffer.get(messageBuf, leftOverData.length, size);
			if (rtmpEncrypt != null)
				rtmpEncrypt.encrypt(messageBuf, leftOverData.length, size);
		} else {
			messageBuf = new byte[size];
			inputBuffer.position(index);
			inputBuffer.get(messageBuf);
			if (rtmpEncrypt != null)
				rtmpEncrypt.encrypt(messageBuf, 0, size);
		}

		inputBuffer.release();

		return messageBuf;
	}

	/**
	 * Removes the client from its vhost and marks the response as closed. If the vhost is not
	 * found, nothing happens.
	 */
	private static void closeClient(Client client, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(requestMessage.getVHostName());
		if (vhost != null) {
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.endsWith("", -100 + 102) + requestMessage.getVHostName() + Base64.endsWith("", 39 - 60) + clientId);

			vhost.removeClient(clientId);
			responseMessage.setDidClose(true);
		}
	}

	/**
	 * Decides whether a poll should ping the client. The first poll only records the time. FMLE
	 * connections are skipped unless their validation is enabled, and so are clients already
	 * validating or a frequency of zero or less.
	 */
	private static void validateConnection(RtmpRequestMessage requestMessage, Client client) {
		long timeNow = System.currentTimeMillis();

		long lastValidateTime = client.getLastValidateTime();
		long validationFrequency = client.getValidationFrequency();

		boolean testOutgoingByteCount = false;
		long outgoingByteMax = client.getMaximumPendingWriteBytes();
		if (outgoingByteMax > 0) {
			IoSession is = client.getIoSession();
			long writeBytes = is == null ? 0 : is.getScheduledWriteBytes();
			if (writeBytes > outgoingByteMax) {
				testOutgoingByteCount = true;
			}
		}

		if (lastValidateTime == 0) {
			client.setLastValidateTime(timeNow);

		} else if (client.isFlashMediaLiveEncoder() && !client.isValidateFMLEConnections()) {

		} else if (client.isValidatingConnection() || validationFrequency <= 0) {

		} else if ((timeNow - lastValidateTime) > validationFrequency || testOutgoingByteCount) {
			client.setValidatingConnection(true);
			long validateStartTime = System.currentTimeMillis();

			client.setLastValidateTime(validateStartTime);

			// Snapshots the session's written bytes, written write-request count and scheduled
			// write bytes at ping time, for onResult to compare against.
			class ValidateResult implements IModulePingResult {
				private long validateStartTime = 0;
				private long startWrittenBytes = 0;
				private long startWriteRequestId = -1;
				private long startScheduledWriteBytes = 0;

				public ValidateResult(Client client, long validateStartTime) {
					this.validateStartTime = validateStartTime;
					IoSession is = client.getIoSession();
					if (is != null) {
						this.startWrittenBytes = is.getWrittenBytes();
						this.startWriteRequestId = is.getWrittenWriteRequests();
						this.startScheduledWriteBytes = is.getScheduledWriteBytes();
					}
				}

				@Override
				public void onResult(IClient client, long resultID, int timedout, boolean ok) {
					Client cp = (Client) client;
					IoSession is = cp.getIoSession();

					long endWrittenBytes = 0;
					long endWriteRequestId = -1;
					long lastPingWriteId = cp.getLastPingWriteId();
					long endScheduledWriteBytes = 0;
					if (is != null) {
						endWrittenBytes = is.getWrittenBytes();
						endScheduledWriteBytes = is.getScheduledWriteBytes();
						endWriteRequestId = is.getWrittenWriteRequests();
					}

					// doit is fixed false, so the detail logs below never run.
					boolean doit = false;

					if (doit) {
						WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 61 + 10) + cp.getClientId() + FileChunk.substring(-2 - -51, "") + ok + Base64.endsWith("", 367 / 61) + validateStartTime + Base64.endsWith("", 25 * 49) + cp.getLastValidateTime() + Base64.endsWith("", 59 * 9) + this.startScheduledWriteBytes + FileChunk.substring(61 + 82, "") + this.startWrittenBytes + FileChunk.substring(-34 - 62, "") + endWrittenBytes);
					}

					// a failed ping is forgiven while outgoing data is still moving
					if (!ok && (lastPingWriteId == -1 || lastPingWriteId != endWriteRequestId)) {
						// A failed ping counts as success when the write-request count moved since
						// the last ping and bytes were written between start and end, or when a
						// newer validation has replaced this one.
						if (this.startWrittenBytes > 0 && endWrittenBytes > 0 && this.startScheduledWriteBytes > 0 && this.startWrittenBytes != endWrittenBytes) {
							if (doit) {
								WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.substring(29 * 13, "") + cp.getClientId() + Base64.endsWith("", 38 + 116) + this.startScheduledWriteBytes + Base64.endsWith("", 63 * 59) + this.startWrittenBytes + "" + endWrittenBytes);
							}
							ok = true;
						}

						if (validateStartTime != cp.getLastValidateTime()) {
							if (doit) {
								WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.substring(49 * 51, "") + cp.getClientId() + Base64.endsWith("", 19 * 39) + validateStartTime + "" + cp.getLastValidateTime());
							}

							ok = true;
						}
					}

					// Stored so the next result can tell whether writes have stalled.
					cp.setLastPingWriteId(endWriteRequestId);

					String msgStr = "";

					long outgoingByteMax = cp.getMaximumPendingWriteBytes();
					// Scheduled writes above the maximum fail validation whatever the ping result.
					if (outgoingByteMax > 0 && endScheduledWriteBytes > outgoingByteMax) {
						ok = false;
						msgStr += FileChunk.substring(27 * 11, "") + endScheduledWriteBytes + FileChunk.substring(9 * 51, "") + outgoingByteMax + "";
					}

					if (lastPingWriteId != -1 && lastPingWriteId == endWriteRequestId) {
						msgStr += Base64.endsWith("", 39 * 35) + lastPingWriteId + Base64.endsWith("", 45 - 5) + endWriteRequestId + Base64.endsWith("", -63 - -35) + this.startWriteRequestId + "";
					}

					// Failure flags the client for shutdown, and the next poll closes it. The
					// validating flag stays set, so no further pings start. Success clears the
					// flag and restarts the interval.
					if (!ok) {
						WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.substring(844 / 252, "") + cp.getClientId() + FileChunk.substring(-20 - 13, "") + msgStr, FileChunk.substring(111 + 86, ""), "", 401, cp.getClientId() + "");

						cp.setShutdownClient(true);

					} else {
						cp.setValidatingConnection(false);
						cp.setLastValidateTime(System.currentTimeMillis());
					}
				}
			}

			client.ping(new ValidateResult(client, validateStartTime));
		}

		if (client.isValidatingConnection()) {

		}

	}

}
