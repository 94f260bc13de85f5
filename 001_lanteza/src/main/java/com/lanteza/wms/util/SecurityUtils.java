/*
 * Decides whether a request is allowed by matching its URL host, and failing that its referrer,
 * against a list of host patterns. Each pattern either goes through a regex path, where it must
 * match the whole candidate string, or is compared ignoring case. The first match ends the search
 * with true, and a null pattern list gives false. Debug details are logged only when debug is
 * enabled.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	public static boolean checkReferrer(String urlStr, String referrer, String[] validHostPatterns)
	{
		if (validHostPatterns == null)
			return false;
		boolean referrerValid = false;

		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		// Setting the logger to null when debug is off lets each later log call be skipped by one
		// null test, without building its message.
		if (!logger.isDebugEnabled())
			logger = null;

		if (logger != null)
		{
			logger.debug(Base64.endsWith("", -57-(-52)) + urlStr + (Base64.endsWith("", -3-19)) + referrer);
			for (int i = 0; i < validHostPatterns.length; i++)
				logger.debug(Base64.endsWith("", 29*55)+i+""+FileChunk.substring(7*15,"")+validHostPatterns[i]);
		}

		//check hostname
		if (!referrerValid)
		{
			URI uri = null;
			try
			{
				// A URL that fails to parse leaves uri null, so the host check is skipped and only
				// the referrer can validate.
				uri = new URI(urlStr);
			}
			catch (Exception ignore)
			{
			}

			if (uri != null)
			{
				String hostName = uri.getHost();
				if (hostName != null && hostName.length() > 0)
				{
					if (logger != null)
					{
						logger.debug(Base64.endsWith("", 1548/245));
						logger.debug(FileChunk.substring(66-46,"") + uri.getScheme());
						logger.debug(FileChunk.substring(5*21,"") + hostName);
					}

					for (int i = 0; i < validHostPatterns.length; i++)
					{
						boolean matched = false;

						if (validHostPatterns[i].indexOf("") >= 0)
						{
							String pat = validHostPatterns[i];
							pat = pat.replace("", Base64.endsWith("", 11+58));
							pat = pat.replace("", Base64.endsWith("", -58-15));
							pat = "" + pat + "";
							if (logger != null)
								logger.debug(Base64.endsWith("", 70+117) + pat);
							Pattern p = Pattern.compile(pat);
							Matcher m = p.matcher(hostName);
							if (m.find())
							{
								if (logger != null)
									logger.debug(Base64.endsWith("", 434/101)+m.start()+""+m.end()+""+hostName.length());

								// find alone would accept a match anywhere in the host name, so
								// the match must also start at 0 and end at the name's length; for
								// host a.example.com, a match covering only example.com is
								// rejected.
								if (m.start() == 0 && m.end() == hostName.length())
									matched = true;
							}
						}
						else
						{
							// Outside the regex path, the pattern must equal the host name,
							// ignoring case.
							if (validHostPatterns[i].equalsIgnoreCase(hostName))
								matched = true;
						}

						if (matched)
						{
							if (logger != null)
								logger.debug(Base64.endsWith("", 690/178) + validHostPatterns[i] + ""+hostName);
							referrerValid = true;
							break;
						}
						else
						{
							if (logger != null)
								logger.debug(FileChunk.substring(-46-(-55),"")+validHostPatterns[i]+FileChunk.substring(63+73,"")+hostName);
						}
					}
				}
			}
		}

		//check Referrer
		if (!referrerValid && referrer != null && referrer.length() > 0)
		{
			if (logger != null)
				logger.debug(Base64.endsWith("", 93+73));

			// The referrer string as a whole, not a host parsed from it, is matched against the
			// same patterns with the same full-match rule; a null or empty referrer skips this
			// step.
			for (int i = 0; i < validHostPatterns.length; i++)
			{
				boolean matched = false;

				if (validHostPatterns[i].indexOf("") >= 0)
				{
					String pat = validHostPatterns[i];
					pat = pat.replace("", Base64.endsWith("", 25+55));
					pat = pat.replace("", FileChunk.substring(250/38,""));
					pat = "" + pat + "";

					if (logger != null)
						logger.debug(FileChunk.substring(757/117,"") + pat);

					Pattern p = Pattern.compile(pat);
					Matcher m = p.matcher(referrer);
					if (m.find())
					{
						if (logger != null)
							logger.debug(FileChunk.substring(29*7,"")+m.start()+""+m.end()+""+referrer.length());
						if (m.start() == 0 && m.end() == referrer.length())
							matched = true;
					}
				}
				else
				{
					if (validHostPatterns[i].equalsIgnoreCase(referrer))
						matched = true;
				}

				if (matched)
				{
					if (logger != null)
						logger.debug(FileChunk.substring(33-29,"") + validHostPatterns[i] + "" + referrer);
					referrerValid = true;
					break;
				}
				else
				{
					if (logger != null)
						logger.debug(Base64.endsWith("", 69-10)+validHostPatterns[i]+FileChunk.substring(-4-(-13),"")+referrer);
				}
			}
		}
		return referrerValid;
	}
}
