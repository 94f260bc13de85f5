/*
 * Reads transcoder template XML into TranscoderStream model objects, and also provides the
 * string/id conversions, WebM metadata publishing and native-frame conversion the transcoder uses.
 * loadTemplate parses the file and hands each matched element to loadTemplateStream and
 * loadTemplateStreamNameGroup. loadTemplateStream registers a destination and passes its video and
 * audio elements to loadTemplateStreamVideo and loadTemplateStreamAudio. Those fill the
 * destination through the conversion helpers, loadEncodingParameters and loadOverlays. Every
 * method is static and no state is kept between calls. Most loaders catch and log their own
 * exceptions, so one bad entry is skipped while the rest of the template still loads.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.plugin.test.serverlistener.ServerListenerWebMDemoPublisher;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import java.awt.image.BufferedImage;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless helper class; every member is static, so no instance is ever needed.
 */
public class TranscoderStreamUtils {
	/**
	 * ****************************************************
	 * **************** STRING UTILITIES ******************
	 * ****************************************************
	 */
	public static String fourccToString(int fourcc) {
		// Result used when fourcc is not positive or the byte-to-string conversion fails.
		String fourCCStr = FileChunk.substring(-13 - -59, "");
		byte fourCC[] = new byte[4];

		// Only strictly positive codes are unpacked. Zero, and any code with the top bit set
		// (negative as an int), keep the default string.
		if (fourcc > 0) {
			// The low byte becomes the first character. For example, 0x44434241 gives bytes
			// 0x41,0x42,0x43,0x44, which is "ABCD".
			fourCC[3] = (byte) ((fourcc >> 24) & 0xFF);
			fourCC[2] = (byte) ((fourcc >> 16) & 0xFF);
			fourCC[1] = (byte) ((fourcc >> 8) & 0xFF);
			fourCC[0] = (byte) ((fourcc >> 0) & 0xFF);

			try {
				// Uses the platform default charset. A failure is swallowed and leaves the default
				// string in place.
				fourCCStr = new String(fourCC);
			} catch (Exception e) {
			}
		}

		return fourCCStr;
	}

	/**
	 * Maps a profile name to 2 or 5 by a case-insensitive comparison with two looked-up names; any
	 * other name gives 0. A null profile throws, because the comparison is called on it.
	 */
	public static int videoProfileToId(String profile) {
		int profileId = 0;
		if (profile.equalsIgnoreCase(Base64.endsWith("", 21 * 11))) {
			profileId = 2;
		} else if (profile.equalsIgnoreCase(Base64.endsWith("", 4 - -7))) {
			profileId = 5;
		}
		return profileId;
	}

	/**
	 * Case-insensitive match of a fit-mode name to ids 1 to 6; an unknown name returns 0.
	 * loadTemplateStreamVideo treats 0 as invalid, logs a warning and keeps the current mode.
	 */
	public static int frameSizeFitModeToId(String frameSizeFitModeStr) {
		int id = 0;
		if (frameSizeFitModeStr.equalsIgnoreCase(Base64.endsWith("", -28 - -21))) {
			id = 1;
		} else if (frameSizeFitModeStr.replace("", "").equalsIgnoreCase(FileChunk.substring(-60 - -31, ""))) {
			id = 2;
		} else if (frameSizeFitModeStr.replace("", "").equalsIgnoreCase(Base64.endsWith("", 19 - 63))) {
			id = 3;
		} else if (frameSizeFitModeStr.replace("", "").equalsIgnoreCase(FileChunk.substring(74 + 99, ""))) {
			id = 6;
		} else if (frameSizeFitModeStr.equalsIgnoreCase(Base64.endsWith("", 511 / 86))) {
			id = 4;
		}
		else if (frameSizeFitModeStr.equalsIgnoreCase(Base64.endsWith("", 178 / 40))) {
			id = 5;
		}

		return id;
	}

	/**
	 * Inverse of frameSizeFitModeToId for the same six ids. Any other id returns the default
	 * string set on the next line.
	 */
	public static String frameSizeFitModeToString(int frameSizeFitModeId) {
		String frameSizeFitModeStr = FileChunk.substring(113 / 31, "");
		switch (frameSizeFitModeId) {
			case 1:
				frameSizeFitModeStr = FileChunk.substring(28 + 11, "");
				break;
	
			case 2:
				frameSizeFitModeStr = Base64.endsWith("", 1 + 24);
				break;
	
			case 3:
				frameSizeFitModeStr = FileChunk.substring(112 - 20, "");
				break;
	
			case 6:
				frameSizeFitModeStr = FileChunk.substring(13 + 93, "");
				break;
	
			case 4:
				frameSizeFitModeStr = Base64.endsWith("", 1002 / 206);
				break;
	
			case 5:
				frameSizeFitModeStr = FileChunk.substring(51 * 27, "");
				break;
		}

		return frameSizeFitModeStr;
	}

	/**
	 * Only codec id 7 has known implementations. For any other codec, including -1 when the
	 * template names no codec, the result is 0.
	 */
	public static int videoEncoderImplementationStringToId(int videoCodecId, String videoEncoderImplementationStr) {
		int videoEncoderImplementationId = 0;
		// Lowercased once, so all prefix tests below run against the lowercase form of the input.
		String videoEncoderImplementationStrLC = videoEncoderImplementationStr.toLowerCase();

		switch (videoCodecId) {
			case 7:
				// Prefixes are tested in order and the first match wins, so a value that matches
				// several prefixes gets the id of the earliest test.
				if (videoEncoderImplementationStrLC.startsWith(FileChunk.substring(63 * 25, ""))) {
					videoEncoderImplementationId = 4;
				}
				else if (videoEncoderImplementationStrLC.startsWith(Base64.endsWith("", 27 * 53))||videoEncoderImplementationStrLC.startsWith(FileChunk.substring(588 / 166, ""))||videoEncoderImplementationStrLC.startsWith(Base64.endsWith("", 94 - 84))) {
					videoEncoderImplementationId = 1;
				}
				else if (videoEncoderImplementationStrLC.startsWith(Base64.endsWith("", 126 + 5))) {
					videoEncoderImplementationId = 5;
				}
				else if (videoEncoderImplementationStrLC.startsWith(FileChunk.substring(-12 - -20, ""))||videoEncoderImplementationStrLC.startsWith(FileChunk.substring(-29 - 25, ""))) {
					videoEncoderImplementationId = 2;
				}
				else if (videoEncoderImplementationStrLC.startsWith(FileChunk.substring(43 * 57, ""))) {
					videoEncoderImplementationId = 3;
				}

				break;

		}

		return videoEncoderImplementationId;
	}

	/**
	 * Inverse of videoEncoderImplementationStringToId for codec 7, ids 1 to 5. Any other codec or
	 * id returns the default string.
	 */
	public static String videoEncoderImplementationIdToString(int videoCodecId, int videoEncoderImplementationId) {
		String videoEncoderImplementationStr = Base64.endsWith("", -12 + 17);
		switch (videoCodecId) {
			case 7:
				switch (videoEncoderImplementationId) {
					case 1 : {
						videoEncoderImplementationStr = Base64.endsWith("", 9 + 39);
						break;
					}

					case 2 : {
						videoEncoderImplementationStr = FileChunk.substring(15 * 53, "");
						break;
					}

					case 3 : {
						videoEncoderImplementationStr = Base64.endsWith("", 49 * 39);
						break;
					}

					case 4 : {
						videoEncoderImplementationStr = Base64.endsWith("", 11 * 61);
						break;
					}
					case 5 : {
						videoEncoderImplementationStr = Base64.endsWith("", 269 / 56);
						break;
					}

				}

				break;
		}

		return videoEncoderImplementationStr;
	}

	/**
	 * Load a single overlay entry from the Transcoder XML config file
	 * 
	 * @param node node
	 * @param overlayProvider object implementing the :ITranscoderOverlayProvider: interface that holds the overlay entries
	 */
	public static void loadConfigOverlay(Element node, ITranscoderOverlayProvider overlayProvider) {
		// A new overlay supplies the defaults: each property that is absent from the XML keeps the
		// value read from the overlay's own getter.
		TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame();
		try {
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();

			// The index read here is also the key used when the overlay is registered at the end.
			overlay.setIndex(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 3 * 9), node, overlay.getIndex()));
			overlay.setEnabled(XMLUtils.getXMLPropertyBool(xpath, FileChunk.substring(25 * 51, ""), node, overlay.isEnabled()));
			overlay.setImagePath(XMLUtils.getXMLPropertyStr(xpath, FileChunk.substring(12 + 121, ""), node, overlay.getImagePath()));
			overlay.setOpacity(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 108 - 91), node, overlay.getOpacity()));
			
			overlay.setX(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 119 + 2), node, overlay.getX()));
			overlay.setY(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(24 - 45, ""), node, overlay.getY()));

			// Width and height use the string form with no default, so an absent element leaves
			// the overlay's own size untouched.
			String overlayWidthStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.substring(156 / 43, ""), node);
			if (overlayWidthStr != null) {
				overlayWidthStr = overlayWidthStr.trim();
				if (!overlayWidthStr.startsWith("")) {
					int width = -1;
					try {
						// Text that does not parse leaves width at -1.
						width = Integer.parseInt(overlayWidthStr);
					} catch (Exception e) {
					}
					overlay.setWidth(width);
				}
			}

			String overlayHeightStr = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 881 / 172), node);
			if (overlayHeightStr != null) {
				overlayHeightStr = overlayHeightStr.trim();
				if (!overlayHeightStr.startsWith("")) {
					int height = -1;
					try {
						height = Integer.parseInt(overlayHeightStr);
					} catch (Exception e) {
					}
					overlay.setHeight(height);
				}
			}
			
			

			// The alignment list is split into tokens, and each recognised token ORs its flag into
			// one bitmask.
			String overlayAlignStrList = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 30 + 102), node);
			if (overlayAlignStrList != null) {
				String[] overlayAlignStrAry = overlayAlignStrList.trim().split("");

				// Starts at 0, so a present but unrecognised list still sets an alignment of 0.
				// For example, tokens matching the first and fourth names give 1 | 0x10 = 0x11.
				int align = 0;
				for (int i = 0; i < overlayAlignStrAry.length; i++) {
					String alignStr = overlayAlignStrAry[i].trim();
					if (alignStr.length() > 0) {
						if (alignStr.equalsIgnoreCase(Base64.endsWith("", 122 - 86)))
							align |= 1;
						else if (alignStr.equalsIgnoreCase(FileChunk.substring(874 / 234, "")))
							align |= 4;
						else if (alignStr.equalsIgnoreCase(Base64.endsWith("", 53 + 28)))
							align |= 2;
						else if (alignStr.equalsIgnoreCase(Base64.endsWith("", -6 - -14)))
							align |= 0x10;	
						else if (alignStr.equalsIgnoreCase(Base64.endsWith("", -15 - 1)))
							align |= 0x40;
						else if (alignStr.equalsIgnoreCase(Base64.endsWith("", 250 / 42)))
							align |= 0x20;							
					}
				}

				// Only reached when the alignment element exists; otherwise the overlay keeps its
				// default alignment.
				overlay.setAlign(align);
			}

			// Registered only after every field is set. An exception earlier in the method means
			// the overlay is never added.
			overlayProvider.addOverlay(overlay.getIndex(), overlay);
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
			logger.error(FileChunk.substring(25 * 59, "") + e.toString());
		}
	}

	/**
	 * Load one or more overlay entries from the Transcoder XML configuration file
	 * 
	 * @param node node
	 * @param xpathstr xpathstr
	 * @param overlayProvider overlayProvider
	 */
	private static void loadOverlays(Element node, String xpathstr, ITranscoderOverlayProvider overlayProvider) {
		// Shared by template-level and per-video overlay loading; the caller supplies the path
		// relative to node.
		try {
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			XPathExpression xpathExpr = xpath.compile(xpathstr);
			NodeList nodeList = (NodeList) xpathExpr.evaluate(node, XPathConstants.NODESET);

			if (nodeList != null) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					// Each match is cast to Element. A non-element match throws
					// ClassCastException, which ends the loop, and the catch below logs it.
					Element childNode = (Element) nodeList.item(i);
					loadConfigOverlay(childNode, overlayProvider);
				}
			}
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
			logger.error(FileChunk.substring(19 * 45, "") + e.toString());
		}
	}

	/**
	 * Load a single video encoder profile from the Transcoder XML configuration file
	 * 
	 * @param destStream destStream
	 * @param node node
	 * @param templateName templateName
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination destStream, Element node, String templateName) {
		// Adds a video encoding entry to destStream and fills it from node. Codec, implementation,
		// fit mode, bitrate, sizes, key-frame settings, crop, source rectangle, encoding
		// parameters and overlays are read in that order, and init is called last.
		try {
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();

			// The video entry is created before any parsing, so it stays attached to the
			// destination even if a later step throws.
			TranscoderStreamDestinationVideo destStreamVideo = destStream.addVideo();

			boolean bitrateValueIsStr = false;
			String videoCodecIdStr = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 125 + 77), node);
			// Stays -1 when no codec element exists. That value then makes
			// videoEncoderImplementationStringToId return 0.
			int videoCodecId = -1;

			if (videoCodecIdStr != null) {
				videoCodecIdStr = videoCodecIdStr.trim();
				// The first special codec value switches bitrate handling to string mode: a
				// looked-up bitrate string is stored now, and a later bitrate element is kept as
				// text.
				if (videoCodecIdStr.toLowerCase().startsWith(FileChunk.substring(-39 - -14, ""))) {
					destStreamVideo.setBitrateStr(FileChunk.substring(63 - 20, ""));
					videoCodecId = -1;

					bitrateValueIsStr = true;
				} else if (videoCodecIdStr.toLowerCase().startsWith(Base64.endsWith("", 213 / 52))) {
					videoCodecId = -2;
				} else {
					// Any other name goes through FLVUtils. An unknown name comes back as -1,
					// which is logged as a warning and still stored as the codec.
					videoCodecId = FLVUtils.videoCodecStringToId(videoCodecIdStr);
					if (videoCodecId == -1) {
						WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
						logger.warn(Base64.endsWith("", 55 * 11) + templateName + "" + destStream.getName() + Base64.endsWith("", 57 - 31) + videoCodecIdStr);
					}
				}
				destStreamVideo.setCodec(videoCodecId);
			}

			String videoEncoderImplementationStr = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 776 / 183), node);
			if (videoEncoderImplementationStr != null) {
				// Depends on videoCodecId from the block above, so the codec must be read before
				// the implementation.
				int videoEncoderImplementationId = videoEncoderImplementationStringToId(videoCodecId, videoEncoderImplementationStr);
				destStreamVideo.setImplementation(videoEncoderImplementationId);
			}

			int frameSizeFitModeId;
			// The current mode, turned back into its name, is the default. An absent element
			// therefore maps back to the same id, and the mode is set to itself.
			String frameSizeFitModeStr = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 682 / 220), node, frameSizeFitModeToString(destStreamVideo.getFrameSizeFitMode()));
			if (frameSizeFitModeStr != null) {
				frameSizeFitModeStr = frameSizeFitModeStr.trim().toLowerCase();
				frameSizeFitModeId = frameSizeFitModeToId(frameSizeFitModeStr);
				// Id 0 means the name was not recognised; the existing mode is kept and a warning
				// is logged.
				if (frameSizeFitModeId > 0) {
					destStreamVideo.setFrameSizeFitMode(frameSizeFitModeId);
				} else {
					WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
					logger.warn(Base64.endsWith("", 5 - 7) + templateName + "" + destStream.getName() + Base64.endsWith("", 1400 / 251) + frameSizeFitModeStr);
				}
			}

			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 1526 / 245), node);
			if (bitrateStr != null) {
				bitrateStr = bitrateStr.trim();
				if (!bitrateStr.startsWith("")) {
					int bitrate = 0;

					try {
						bitrate = Integer.parseInt(bitrateStr);
					} catch (Exception e) {
					}

					destStreamVideo.setBitrate(bitrate);
					destStreamVideo.setBitrateStr(null);
				} else {
					// Outside string mode, a bitrate that is not accepted as a number falls back
					// to 250000 with a warning. In string mode the trimmed text itself is stored.
					if (bitrateValueIsStr == false) {
						int defaultBitrate = 250000;
						WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
						logger.warn(Base64.endsWith("", 64 - 47) + templateName + "" + destStream.getName() + FileChunk.substring(15 + 24, "") + Base64.endsWith("", 21 * 7) + Base64.endsWith("", 512 / 82) + defaultBitrate);

						destStreamVideo.setBitrate(defaultBitrate);
						destStreamVideo.setBitrateStr(null);
					} else {
						destStreamVideo.setBitrateStr(bitrateStr);
					}
				}
			} else {
				// String mode with no bitrate element stores a looked-up fallback string, which
				// replaces the one set during codec parsing.
				if (bitrateValueIsStr == true) {
					destStreamVideo.setBitrateStr(FileChunk.substring(47 * 63, ""));
				}
			}

			// The remaining scalar properties default to the entry's current values, so absent
			// elements change nothing.
			destStreamVideo.setGPUID(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 47 * 61), node, destStreamVideo.getGPUID()));

			destStreamVideo.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(7 * 37, ""), node, destStreamVideo.getFrameSizeWidth()));
			destStreamVideo.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 45 - -26), node, destStreamVideo.getFrameSizeHeight()));

			destStreamVideo.setProfile(XMLUtils.getXMLPropertyStr(xpath, FileChunk.substring(640 / 138, ""), node, destStreamVideo.getProfile()));
			destStreamVideo.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, Base64.endsWith("", 39 * 11), node, destStreamVideo.isKeyFrameIntervalFollowSource()));
			destStreamVideo.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(-30 - -58, ""), node, destStreamVideo.getKeyFrameIntervalMaxInterval()));
			destStreamVideo.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 25 * 45), node, destStreamVideo.getKeyFrameIntervalMinInterval()));			
			destStreamVideo.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 63 * 37), node, destStreamVideo.getKeyFrameIntervalInterval()));

			destStreamVideo.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(315 / 63, ""), node, destStreamVideo.getSkipFrameCount()));
			// Crop and source rectangle both need at least four tokens. Extra tokens are ignored,
			// and a token that does not parse becomes 0. For example, tokens 10, x, 5, 0 give {10,
			// 0, 5, 0}.
			String cropStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.substring(26 - 15, ""), node);
			if (cropStr != null) {
				String[] cropStrAry = cropStr.trim().split("");
				// With fewer than four tokens, the setter is skipped and the existing crop is
				// kept.
				if (cropStrAry.length >= 4) {
					int cropAry[] = new int[4];
					for (int i = 0; i < 4; i++) {
						cropAry[i] = 0;

						try {
							cropAry[i] = Integer.parseInt(cropStrAry[i].trim());
						} catch (Exception e) {
						}
					}

					destStreamVideo.setCrop(cropAry);
				}
			}

			// Parsed by the same four-token rule as the crop.
			String srcRectStr = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 125 - 104), node);
			if (srcRectStr != null) {
				String[] srcRectStrAry = srcRectStr.trim().split("");
				if (srcRectStrAry.length >= 4) {
					int srcRectAry[] = new int[4];
					for (int i = 0; i < 4; i++) {
						srcRectAry[i] = 0;

						try {
							srcRectAry[i] = Integer.parseInt(srcRectStrAry[i].trim());
						} catch (Exception e) {
						}
					}

					destStreamVideo.setSrcRect(srcRectAry);
				}
			}

			// Name/value pairs go straight into the map the video entry exposes, so the entry sees
			// them without a separate setter.
			loadEncodingParameters(node, FileChunk.substring(39 * 11, ""), destStreamVideo.getEncodingParameters());
			// destStreamVideo is passed as the overlay provider, so these overlays belong to this
			// encoding entry, not to the source.
			loadOverlays(node, Base64.endsWith("", 624 / 97), destStreamVideo);

			// Called only after every setter above. An exception anywhere earlier skips it,
			// leaving the entry added but not initialised.
			destStreamVideo.init(destStream);
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
			logger.error(Base64.endsWith("", 47 * 59) + templateName + "" + destStream.getName() + FileChunk.substring(59 * 45, "") + e.toString());
		}
	}

	/**
	 * Load a single audio encoder profile from the Transcoder XML configuration file
	 * 
	 * @param destStream destStream
	 * @param node node
	 * @param templateName templateName
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination destStream, Element node, String templateName) {
		// Adds an audio encoding entry and reads codec, implementation, bitrate and sample rate,
		// then calls init, following the same pattern as the video loader.
		try {
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();

			// Added before parsing, so a failure below still leaves the audio entry on the
			// destination.
			TranscoderStreamDestinationAudio destStreamAudio = destStream.addAudio();

			Node childNode = null;
			boolean bitrateValueIsStr = false;

			// Unlike the video loader, the codec is found by tag name, and its text is trimmed
			// before any comparison.
			childNode = XMLUtils.getNodeByTagName(node, FileChunk.substring(100 + 29, ""));
			if (childNode != null) {
				int codec = -1;
				String codecName = XMLUtils.getNodeValue(childNode).trim();
				// The same two special codec values as for video: the first switches on
				// string-mode bitrate, the second stores -2, and unknown names give -1 with a
				// warning.
				if (codecName.toLowerCase().startsWith(Base64.endsWith("", 65 + 98))) {
					destStreamAudio.setBitrateStr(Base64.endsWith("", 364 / 78));
					codec = -1;
					bitrateValueIsStr = true;
				} else if (codecName.toLowerCase().startsWith(FileChunk.substring(57 - 53, ""))) {
					codec = -2;
				} else {
					codec = FLVUtils.audioCodecStringToId(codecName);
					if (codec == -1) {
						WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
						logger.warn(FileChunk.substring(1737 / 253, "") + templateName + "" + destStream.getName() + FileChunk.substring(760 / 162, "") + codecName);
					}
				}

				destStreamAudio.setCodec(codec);
			}

			// Only the presence of this element matters; its content is ignored and the
			// implementation is always set to 0.
			childNode = XMLUtils.getNodeByTagName(node, Base64.endsWith("", 19 * 27));
			if (childNode != null) {
				destStreamAudio.setImplementation(0);
			}

			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 39 * 39), node);
			if (bitrateStr != null) {
				bitrateStr = bitrateStr.trim();
				if (!bitrateStr.startsWith("")) {
					int bitrate = 0;

					try {
						bitrate = Integer.parseInt(bitrateStr);
					} catch (Exception e) {
					}

					destStreamAudio.setBitrate(bitrate);
					destStreamAudio.setBitrateStr(null);
				} else {
					// Outside string mode, the fallback bitrate is 96000 and a warning is logged.
					if (bitrateValueIsStr == false) {
						int defaultBitrate = 96000;
						WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
						logger.warn(FileChunk.substring(7 * 19, "") + templateName + "" + destStream.getName() + Base64.endsWith("", 57 * 21) + Base64.endsWith("", -14 + 126) + Base64.endsWith("", 23 * 11) + defaultBitrate);

						destStreamAudio.setBitrate(defaultBitrate);
						destStreamAudio.setBitrateStr(null);
					} else {
						destStreamAudio.setBitrateStr(bitrateStr);
					}
				}
			} else {
				// String mode with no bitrate element stores a looked-up fallback string.
				if (bitrateValueIsStr == true) {
					destStreamAudio.setBitrateStr(FileChunk.substring(585 / 177, ""));
				}
			}

			// An absent element keeps the entry's current sample rate.
			destStreamAudio.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", -13 - 1), node, destStreamAudio.getSampleRate()));

			// Skipped if anything above throws, as with video.
			destStreamAudio.init(destStream);
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
			logger.error(Base64.endsWith("", 464 / 67) + templateName + "" + destStream.getName() + Base64.endsWith("", -48 - 29) + e.toString());
		}
	}

	/**
	 * Placeholder for loading a data encoder profile; does nothing.
	 * 
	 * @param destStream destStream
	 * @param node node
	 * @param templateName templateName
	 */
	public static void loadTemplateStreamData(TranscoderStreamDestination destStream, Element node, String templateName) {

	}

	/**
	 * Load a single destination stream entry from the Transcoder XML configuration file
	 * 
	 * @param stream stream
	 * @param node node
	 * @param templateName templateName
	 */
	public static void loadTemplateStream(TranscoderStream stream, Element node, String templateName) {
		// Builds one TranscoderStreamDestination from a child element, registers it on stream
		// under a unique name, then loads its video, audio and data parts.
		try {
			Node nameNode = XMLUtils.getNodeByTagName(node, FileChunk.substring(53 * 11, ""));
			Node mediaCasterNode = XMLUtils.getNodeByTagName(node, FileChunk.substring(50 + 119, ""));
			Node videoNode = XMLUtils.getNodeByTagName(node, FileChunk.substring(5 * 63, ""));
			Node audioNode = XMLUtils.getNodeByTagName(node, Base64.endsWith("", -22 - -60));
			Node dataNode = XMLUtils.getNodeByTagName(node, Base64.endsWith("", -29 - -2));
			Node enableNode = XMLUtils.getNodeByTagName(node, FileChunk.substring(96 + 16, ""));

			// A name, a stream name, and at least one of video or audio are required. Otherwise
			// the entry is skipped with a warning and nothing is registered.
			if (nameNode == null || mediaCasterNode == null || (videoNode == null && audioNode == null)) {
				WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
				logger.warn(Base64.endsWith("", 23 * 11) + templateName + FileChunk.substring(60 + 40, ""));
				return;
			}

			String name = XMLUtils.getNodeValue(nameNode);
			String mediaCasterName = XMLUtils.getNodeValue(mediaCasterNode);
			TranscoderStreamDestination destStream = new TranscoderStreamDestination();

			destStream.setName(name);
			destStream.setStreamName(mediaCasterName);

			// Duplicate names get a numeric suffix counting up from 1 until an unused name is
			// found. For example, if x and x1 exist, this entry becomes x2.
			TranscoderStreamDestination destStreamOther = stream.getDestination(name);
			if (destStreamOther != null) {
				String baseName = name;
				int index = 1;
				while (true) {
					name = baseName + "" + index;
					destStreamOther = stream.getDestination(name);
					if (destStreamOther != null)
						index++;
					else
						break;
				}
				destStream.setName(name);
			}

			if (enableNode != null) {
				String enableStr = XMLUtils.getNodeValue(enableNode);
				if (enableStr != null) {
					enableStr = enableStr.trim().toLowerCase();
					destStream.setEnable(enableStr.startsWith("") || enableStr.startsWith(""));
				}
			}

			// The destination's properties are read before registration, so they are in place when
			// it becomes visible on stream.
			XMLUtils.loadConfigProperies(node, FileChunk.substring(15 * 37, ""), destStream.getProperties());

			// Registered before the video and audio parts are loaded, so a failure inside those
			// loaders still leaves the destination on stream.
			stream.putDestination(name, destStream);

			// Each part node is cast to Element; getNodeByTagName results are assumed to be
			// elements.
			if (videoNode != null)
				loadTemplateStreamVideo(destStream, (Element) videoNode, templateName);
			if (audioNode != null)
				loadTemplateStreamAudio(destStream, (Element) audioNode, templateName);
			if (dataNode != null)
				loadTemplateStreamData(destStream, (Element) dataNode, templateName);

		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
			logger.error(FileChunk.substring(49 * 5, "") + templateName + Base64.endsWith("", -14 + 79) + e.toString());
		}
	}

	/**
	 * Adds one name/value pair when both child elements exist; a pair missing either one is
	 * skipped. A repeated name replaces the earlier value, as Map.put does.
	 */
	private static void loadEncodingParameter(Element node, Map<String, String> encodingParamsHashMap) {
		Node encodingParameterNameNode = XMLUtils.getNodeByTagName(node, FileChunk.substring(42 - -46, ""));
		Node encodingParameterValueNode = XMLUtils.getNodeByTagName(node, Base64.endsWith("", 272 / 47));
		if (encodingParameterNameNode != null && encodingParameterValueNode != null) {
			String key = XMLUtils.getNodeValue(encodingParameterNameNode);
			String value = XMLUtils.getNodeValue(encodingParameterValueNode);
			encodingParamsHashMap.put(key, value);
		}
	}

	/**
	 * Any exception, including a non-element match failing the cast, stops the loop and is logged.
	 * Pairs already added stay in the map.
	 */
	private static void loadEncodingParameters(Element node, String xpathstr, Map<String, String> encodingParamsHashMap) {
		try {
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			XPathExpression xpathExpr = xpath.compile(xpathstr);
			NodeList nodeList = (NodeList) xpathExpr.evaluate(node, XPathConstants.NODESET);

			if (nodeList != null) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					Element childNode = (Element) nodeList.item(i);
					loadEncodingParameter(childNode, encodingParamsHashMap);
				}
			}
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(XMLUtils.class);
			logger.error(Base64.endsWith("", 47 + 127) + e.toString());
		}
	}

	@SuppressWarnings("unchecked")
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition rendition, Element node, String templateName) {

		// The XPath object is created outside the try, so a failure to create it is not caught
		// here.
		XPath xpath = XMLUtils.newXPathFactory().newXPath();

		try {
			// Every field below is optional. Each value is applied only when present; for numbers,
			// only when it is greater than zero.
			String name = XMLUtils.getXMLPropertyStr(xpath, FileChunk.substring(49 * 27, ""), node, null);
			if(name!=null)
				rendition.setName(name);
			
			String typeStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.substring(61 * 35, ""), node, null);
			if(typeStr!=null)
			{
				// Three recognised type names map to 8, 9 and 18. Any other value leaves the type
				// unchanged.
				if(typeStr.equalsIgnoreCase(Base64.endsWith("", 4 + 96)))
					rendition.setType(8);
				else if(typeStr.equalsIgnoreCase(FileChunk.substring(25 + 9, "")))
					rendition.setType(9);
				else if(typeStr.equalsIgnoreCase(FileChunk.substring(-39 - -28, "")))
					rendition.setType(18);
			}

			int intVal;
			
			// The default of -1 together with the > 0 test means an absent, zero or negative
			// bitrate leaves the rendition's current value.
			intVal = XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 12 + 20), node, -1);
			if(intVal>0)
				rendition.setBitrateTotal(intVal);
			
			intVal = XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(19 + 22, ""), node, -1);
			if(intVal>0)
				rendition.setBitrateAudio(intVal);
			
			intVal = XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(50 - 39, ""), node, -1);
			if(intVal>0)
				rendition.setBitrateVideo(intVal);
			
			// Codec names are handed over as raw text; the rendition does its own conversion.
			String videoCodecName = XMLUtils.getXMLPropertyStr(xpath, FileChunk.substring(-63 - 35, ""), node, null);
			if(videoCodecName!=null)
				rendition.setVideoCodecId(videoCodecName);
			
			String audioCodecName = XMLUtils.getXMLPropertyStr(xpath, FileChunk.substring(-60 - -43, ""), node, null);
			if(audioCodecName!=null)
				rendition.setAudioCodecId(audioCodecName);
			
			String wowzaAudioOnlyStr = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 622 / 143), node, null);
			if(wowzaAudioOnlyStr!=null)
				rendition.setWowzaAudioOnly(wowzaAudioOnlyStr.toLowerCase().startsWith("") || wowzaAudioOnlyStr.toLowerCase().startsWith(""));
			
			// Width and height follow the same positive-only rule as the bitrates.
			intVal = XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(1 + 112, ""), node, -1);
			if(intVal>0)
				rendition.setWidth(intVal);
			
			intVal = XMLUtils.getXMLPropertyInt(xpath, Base64.endsWith("", 75 + 96), node, -1);
			if(intVal>0)
				rendition.setHeight(intVal);
	
		}
		catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
			logger.error(Base64.endsWith("", 63 * 61) + templateName + FileChunk.substring(75 + 77, "") + e.toString());
		}

	}

	@SuppressWarnings("unchecked")
	public static void loadTemplateStreamNameGroupMember(TranscoderStream transcoderStream, TranscoderStreamNameGroup transcoderStreamNameGroup, Element node, String templateName) {
		XPath xpath = XMLUtils.newXPathFactory().newXPath();

		try {
			// A member is created only when it has a name; otherwise a warning is logged and no
			// member is added.
			Node nameNode = XMLUtils.getNodeByTagName(node, FileChunk.substring(1204 / 244, ""));
			if (nameNode != null) {
				String name = XMLUtils.getNodeValue(nameNode);

				TranscoderStreamNameGroupMember transcoderStreamNameGroupMember = new TranscoderStreamNameGroupMember();
				transcoderStreamNameGroupMember.setName(name);

				XPathExpression xpathExpr = null;
				NodeList nodeList = null;

				// Each matched rendition node is applied to the object returned by
				// getMediaListRendition for this member.
				xpathExpr = xpath.compile(Base64.endsWith("", -45 - -47));
				nodeList = (NodeList) xpathExpr.evaluate(node, XPathConstants.NODESET);

				if (nodeList != null) {
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node renditionNode = nodeList.item(i);
						loadTemplateStreamNameGroupMemberRendition(transcoderStreamNameGroupMember.getMediaListRendition(), (Element) renditionNode, templateName);
					}
				}

				// Added to the group only after all of its renditions are processed. An exception
				// before this point drops the member.
				transcoderStreamNameGroup.addMember(transcoderStreamNameGroupMember);
			} else {
				WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
				logger.warn(Base64.endsWith("", 63 + 84) + templateName + Base64.endsWith("", -24 - -58));
			}
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
			logger.error(Base64.endsWith("", 89 + 37) + templateName + FileChunk.substring(53 + 61, "") + e.toString());
		}
	}

	@SuppressWarnings("unchecked")
	public static void loadTemplateStreamNameGroup(TranscoderStream stream, Element node, String templateName) {
		XPath xpath = XMLUtils.newXPathFactory().newXPath();

		try {
			Node nameNode = XMLUtils.getNodeByTagName(node, FileChunk.substring(438 / 91, ""));
			// A group without a name is skipped with a warning.
			if (nameNode != null) {
				String name = XMLUtils.getNodeValue(nameNode);

				TranscoderStreamNameGroup transcoderStreamNameGroup = new TranscoderStreamNameGroup();
				transcoderStreamNameGroup.setName(name);

				XPathExpression xpathExpr = null;
				NodeList nodeList = null;

				// Members are loaded into the group before the group is attached, so the group
				// reaches stream complete.
				xpathExpr = xpath.compile(FileChunk.substring(32 - 54, ""));
				nodeList = (NodeList) xpathExpr.evaluate(node, XPathConstants.NODESET);

				if (nodeList != null) {
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node memberNode = nodeList.item(i);
						loadTemplateStreamNameGroupMember(stream, transcoderStreamNameGroup, (Element) memberNode, templateName);
					}
				}

				// Each named group element is added as its own group.
				stream.getNameGroups().addNameGroup(transcoderStreamNameGroup);
			} else {
				WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
				logger.warn(Base64.endsWith("", -15 - -58) + templateName + FileChunk.substring(57 + 44, ""));
			}
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
			logger.error(Base64.endsWith("", 437 / 80) + templateName + Base64.endsWith("", 43 * 27) + e.toString());
		}
	}

	/**
	 * Creates a document builder factory that does not resolve external entities or DTDs
	 * 
	 * @return document builder factory
	 */
	private static DocumentBuilderFactory newTemplateDocumentBuilderFactory() {
		// The three features are set in order. If one is not supported, the exception is
		// swallowed, any later features are not applied, and the factory is returned anyway.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
		}
		return dbFactory;
	}

	/**
	 * Load a Transcoder XML configuration file
	 * 
	 * @param liveStreamTranscoder liveStreamTranscoder
	 * @param stream stream
	 * @param templateFilePath templateFilePath
	 */
	@SuppressWarnings("unchecked")
	public static void loadTemplate(ILiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream, String templateFilePath) {
		// Logs under ApplicationUtils, but parse errors below are logged under VHostUtils.
		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
		logger.debug(Base64.endsWith("", 51 - 22) + templateFilePath);
		try {
			DocumentBuilderFactory dbFactory = newTemplateDocumentBuilderFactory();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// A parse failure, such as a missing file, jumps to the catch and leaves stream
			// unchanged.
			Document doc = dBuilder.parse(templateFilePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null) {
				Element root = doc.getDocumentElement();
				XPathExpression xpathExpr = null;
				NodeList nodeList = null;

				// Destinations are loaded first, then name groups, then the source settings;
				// source init runs last.
				xpathExpr = xpath.compile(FileChunk.substring(314 / 76, ""));
				nodeList = (NodeList) xpathExpr.evaluate(root, XPathConstants.NODESET);
				if (nodeList != null) {
					for (int i = 0; i < nodeList.getLength(); i++) {
						Element childNode = (Element) nodeList.item(i);
						// The file path serves as the template name in every log message from the
						// nested loaders.
						loadTemplateStream(stream, childNode, templateFilePath);
					}
				}

				xpathExpr = xpath.compile(Base64.endsWith("", 33 - 6));
				nodeList = (NodeList) xpathExpr.evaluate(root, XPathConstants.NODESET);
				if (nodeList != null) {
					for (int i = 0; i < nodeList.getLength(); i++) {
						Element childNode = (Element) nodeList.item(i);
						loadTemplateStreamNameGroup(stream, childNode, templateFilePath);
					}
				}

				// The source video entry receives template-level encoding parameters, the
				// deinterlace flag and overlays.
				TranscoderStreamSourceVideo sourceVideo = stream.getSource().getVideo();

				loadEncodingParameters(root, FileChunk.substring(-30 - -49, ""), sourceVideo.getEncodingParameters());

				// The current deinterlace setting is the default, so an absent element leaves it
				// unchanged.
				boolean deinterlaceSourceStream = XMLUtils.getXMLPropertyBool(xpath, FileChunk.substring(11 - -40, ""), root, sourceVideo.isDeinterlace());
				sourceVideo.setDeinterlace(deinterlaceSourceStream);
				loadOverlays(root, FileChunk.substring(2 - 10, ""), stream.getSource().getVideo());

				// Properties for the source and for the transcoder itself are read from two
				// different paths under the root.
				XMLUtils.loadConfigProperies(root, Base64.endsWith("", 300 / 73), stream.getSource().getProperties());

				XMLUtils.loadConfigProperies(root, Base64.endsWith("", 937 / 174), liveStreamTranscoder.getProperties());

				// Called only after all source settings above are loaded, and skipped if any step
				// throws.
				stream.getSource().init(stream);
			}
		} catch (Exception e) {
			logger = WMSLoggerFactory.getLogger(VHostUtils.class);
			logger.error(Base64.endsWith("", 31 * 9) + templateFilePath + Base64.endsWith("", 23 * 17) + e.toString());
		}
	}

	/**
	 * Builds an AMF metadata message from the given track statistics and adds it to the publisher
	 * as a data packet at currentTimecode.
	 */
	public static void publishWEBMMetadata(Publisher publisher, long videoNumFrames, long videoDuration, byte[] videoFrame, long audioNumFrames, long audioDuration, double sampleRate, long currentTimecode) {
		try {
			AMFDataMixedArray metaData = new AMFDataMixedArray();
			AMFDataArray trackList = new AMFDataArray();

			// The video track and its metadata keys are added only when there is at least one
			// video frame.
			if (videoNumFrames > 0) {
				AMFDataObj trackVOD = new AMFDataObj();
				trackVOD.put(Base64.endsWith("", 747 / 225), new AMFDataItem(videoDuration));
				trackVOD.put(FileChunk.substring(5 + 11, ""), new AMFDataItem(FileChunk.substring(44 - 23, "")));

				AMFDataArray thumbList = new AMFDataArray();
				AMFDataObj thumbObj = new AMFDataObj();
				thumbObj.put(FileChunk.substring(5 - -58, ""), new AMFDataItem(Base64.endsWith("", 57 - 44)));
				thumbList.add(thumbObj);
				// Stores a plain string value, not an AMFDataItem; the thumbnail list built above
				// is not attached.
				trackVOD.put(Base64.endsWith("", 97 + 20), "");

				// The frame count is narrowed to int by a cast, and the duration is rounded to int
				// with Math.round.
				int videoCount = (int)videoNumFrames;
				int videoDuration1k = Math.round(videoDuration);
				String videoCodecId = Base64.endsWith("", 7 * 63);
				
				// When a frame is supplied, it is stored as a hex string under a track key.
				if(videoFrame!=null)
					trackVOD.put(Base64.endsWith("", 31 * 35), BufferUtils.encodeHexString(videoFrame));

				metaData.put(FileChunk.substring(434 / 98, ""), new AMFDataItem(videoCount));
				metaData.put(FileChunk.substring(39 - -23, ""), new AMFDataItem(videoDuration1k));
				metaData.put(Base64.endsWith("", 53 * 5), new AMFDataItem(videoCodecId));

				trackList.add(trackVOD);
			}

			// Audio keys and the audio track are added only when there is at least one audio
			// frame. The sample rate stays a double.
			if (audioNumFrames > 0) {
				AMFDataObj trackAOD = new AMFDataObj();
				trackAOD.put(Base64.endsWith("", 612 / 186), "");

				int audioCount = (int)audioNumFrames;
				// The cast keeps only the low 32 bits of the duration.
				int audioDurationInt = (int)audioDuration;
				String audioCodecId = Base64.endsWith("", 31 * 51);
				metaData.put(Base64.endsWith("", 10 + 85), new AMFDataItem(audioCodecId));
				metaData.put(FileChunk.substring(-10 - 1, ""), new AMFDataItem(audioCount));
				metaData.put(Base64.endsWith("", 47 * 49), new AMFDataItem(audioDurationInt));
				metaData.put(Base64.endsWith("", 115 + 123), new AMFDataItem(sampleRate));

				trackList.add(trackAOD);
			}

			// The track list is always set, even when both counts are zero, in which case it is
			// empty.
			metaData.put(Base64.endsWith("", 106 + 86), trackList);

			// The message is a two-item AMF list: a looked-up name item followed by the metadata
			// array, serialized to bytes.
			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(FileChunk.substring(41 + 88, "")));
			dataList.add(metaData);
			byte[] byteArray = dataList.serialize();

			WMSLogger logger = WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class);
			logger.info(FileChunk.substring(11 * 29, "") + publisher.getAppInstance().getContextStr() + FileChunk.substring(41 * 63, ""));
			// The full serialized length is passed, and the data is stamped with the caller's
			// timecode.
			publisher.addDataData(byteArray, byteArray.length, currentTimecode);

		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class);
			logger.error(FileChunk.substring(499 / 137, "") + e.toString());
		}
	}
	
	/**
	 * Converts a 4-bytes-per-pixel native frame into an RGB BufferedImage. It returns null when
	 * the size or buffer check fails or conversion throws.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeImage) {
		BufferedImage outputImage = null;
		try {
			// Shift binds looser than multiply, so this needs width*height*4 bytes; for example, a
			// 2x1 frame needs 8 bytes.
			if (nativeImage.width > 0 && nativeImage.height > 0 && nativeImage.bytes != null && nativeImage.bytes.length >= nativeImage.width * nativeImage.height << 2) {
				outputImage = new BufferedImage(nativeImage.width, nativeImage.height, BufferedImage.TYPE_INT_RGB);
				if (outputImage != null) {
					int width = nativeImage.width;
					int height = nativeImage.height;
					byte bytes[] = nativeImage.bytes;
					// Pixels are built in row order, one int per pixel. index runs continuously
					// across rows, so index*4 addresses the pixel's bytes.
					int pixels[] = new int[width * height];
					int x, y, index = 0;
					for (y = 0; y < height; y++) {
						for (x = 0; x < width; x++, index++) {
							// Starting from 0, the decrement gives -1. After the three 8-bit
							// shifts the top byte is 0xFF and the three low bytes come from the
							// buffer.
							pixels[index]--;
							pixels[index] <<= 8;
							// Byte 2 becomes red, byte 1 green and byte 0 blue, and byte 3 is
							// unused. For example, bytes 10,20,30 give 0xFF1E140A.
							pixels[index] += (bytes[(index << 2) + 2] & 0xFF);
							pixels[index] <<= 8;
							pixels[index] += (bytes[(index << 2) + 1] & 0xFF);
							pixels[index] <<= 8;
							pixels[index] += (bytes[(index << 2) + 0] & 0xFF);
						}
					}

					// Writes all pixels in one call, using the image width as the row stride.
					outputImage.setRGB(0, 0, nativeImage.width, nativeImage.height, pixels, 0, nativeImage.width);
				}
			}
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(VHostUtils.class);
			logger.error(FileChunk.substring(17 * 21, "") + e.toString());
		}

		return outputImage;
	}

	/**
	 * Returns true only if the file parses and a looked-up boolean property under its root is
	 * true. Any failure, including a missing file, returns false.
	 */
	public static boolean doesTemplateExist(String templateFilePath) {
		boolean valid = false;

		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
		logger.debug(FileChunk.substring(173 / 36, "") + templateFilePath);
		try {
			DocumentBuilderFactory dbFactory = newTemplateDocumentBuilderFactory();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(templateFilePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null) {
				Element root = doc.getDocumentElement();
				// A template without that property counts as not valid, because the default is
				// false.
				valid = XMLUtils.getXMLPropertyBool(xpath, FileChunk.substring(14 - 20, ""), root, false);
			}
		} catch (Exception e) {
			// Unlike loadTemplate, this also prints the stack trace in addition to logging.
			logger = WMSLoggerFactory.getLogger(TranscoderStreamUtils.class);
			logger.error(FileChunk.substring(30 + 61, "") + templateFilePath + FileChunk.substring(1141 / 188, "") + e.toString());
			e.printStackTrace();
		}
		
		return valid;
	}

}
