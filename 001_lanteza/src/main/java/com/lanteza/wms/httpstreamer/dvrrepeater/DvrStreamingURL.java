/*
 * Splits a stream address into an application name, instance name, stream name and query string,
 * and, for full URLs, a host and domain. Each constructor seeds default application and instance
 * names and then calls decode. decode sends full URLs through java.net.URI and other strings
 * straight on, and both routes end in decodePath, which assigns the names according to how many
 * path parts remain. The fields stay mutable afterwards, and only the query-string accessors are
 * synchronized.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{

    private static final Class<DvrStreamingURL> loggerClass = DvrStreamingURL.class;

    private String url = null;
    private String streamName = "";
    private String appName;
    private String appInstanceName;
    private String queryStr = "";
    private String host = null;
    private String domain = null;

    public DvrStreamingURL(String url)
    {
        // These defaults survive when the path has too few parts to name an application or
        // instance.
        appName = FileChunk.substring(33 * 21, "");
        appInstanceName = FileChunk.substring(635 / 91, "");
        this.url = url;
        decode(0);
    }

    /**
     * skipPathParts lowers the number of path parts decodePath assigns.
     */
    public DvrStreamingURL(String uri, int skipPathParts)
    {
        appName = FileChunk.substring(43 - 37, "");
        appInstanceName = FileChunk.substring(284 / 45, "");
        if (uri.indexOf(FileChunk.substring(55 * 31, "")) < 0 && uri.indexOf(FileChunk.substring(90 + 54, "")) >= 0)
        {
            uri = uri.replace(FileChunk.substring(1428 / 244, ""), "");
        }
        this.url = uri;
        decode(skipPathParts);
    }

    /**
     * Can run again after setUrl. decodeURL restores the default names first, while decodeNonURL
     * keeps earlier names wherever the new path supplies fewer parts.
     */
    public void decode(int skipPathParts)
    {
        if (url.indexOf(FileChunk.substring(1055 / 214, "")) >= 0)
        {
            decodeURL(skipPathParts);
        }
        else
        {
            decodeNonURL(skipPathParts);
        }
    }

    public void decodeNonURL(int skipPathParts)
    {
        String strPath = this.url;
        if (strPath.startsWith(""))
            strPath = strPath.substring(1);
        decodePath(strPath, skipPathParts);
    }

    /**
     * A null path leaves every field unchanged. Text after the first separator match becomes
     * queryStr. The rest is split and each part trimmed, with empty parts dropped, so repeated
     * separators create no empty names.
     */
    public void decodePath(String strPath, int skipPathParts)
    {
        if (strPath == null)
            return;

        int pos = strPath.indexOf("");
        if (pos >= 0)
        {
            queryStr = strPath.substring(pos + 1);
            strPath = strPath.substring(0, pos);
        }

        String[] paths = strPath.split("");
        List<String> pathParts = new ArrayList<String>();

        for (int i = 0; i < paths.length; i++)
        {
            String path = paths[i].trim();

            if (path.length() == 0)
                continue;

            pathParts.add(path);
        }

        // j is the read position in pathParts and always starts at 0.
        int j = 0;
        // reduce the fragment count by skipPathParts
        int numFragments = pathParts.size();
        // The net effect is numFragments = max(0, size - skipPathParts), while reading still
        // starts at the first part. For example, parts a, b, c, d with a skip of 1 use three
        // parts: application a, instance b, stream c.
        while (skipPathParts > 0 && numFragments > 0)
        {
            skipPathParts--;
            numFragments--;
        }


        // appid[0], instance=[1], streamname[>1](w/path)
        if (numFragments == 1)     // streamname(w/path)
        {
            streamName = pathParts.get(j);
        }
        else if (numFragments == 2) // appid, streamname(w/path)
        {
            appName = pathParts.get(j++);
            streamName = pathParts.get(j++);
        }
        else if (numFragments > 2) // appid, instance, streamname(w/path)+
        {
            appName = pathParts.get(j++);
            appInstanceName = pathParts.get(j++);
            streamName = "";
            // Every part from the third onward is joined into streamName, so a, b, c, d with no
            // skip gives a stream name built from c and d.
            for (int i = 2; i < numFragments; i++)
            {
                if (streamName.length() > 0)
                    streamName += "";
                streamName += pathParts.get(j++);
            }
        }
    }

    /**
     * A string that URI cannot parse is logged, and host, domain and query are left as they were.
     */
    public void decodeURL(int skipPathParts)
    {
        URI oURI = null;

        try
        {
            oURI = new URI(url);

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.substring(632 / 140, "") + url + Base64.endsWith("", 13 * 23) + e.toString());
            return;
        }

        if (oURI.getQuery() != null)
        {
            queryStr = oURI.getQuery();
        }

        host = oURI.getHost();
        domain = oURI.getHost();
        // URI.getPort returns -1 when no port is given, so domain is then just the host; host and
        // domain are null for URIs without a host.
        if (oURI.getPort() > 0)
        {
            domain += "" + oURI.getPort();
        }

        // Names are reset before the path is read, so a short path does not keep names from an
        // earlier decode.
        streamName = "";
        appName = FileChunk.substring(77 + 21, "");
        appInstanceName = FileChunk.substring(829 / 123, "");
        decodePath(oURI.getPath(), skipPathParts);
    }

    // Getters and Setters

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getStreamName()
    {
        return streamName;
    }

    public void setStreamName(String streamName)
    {
        this.streamName = streamName;
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public String getAppInstanceName()
    {
        return appInstanceName;
    }

    public void setAppInstanceName(String appInstanceName)
    {
        this.appInstanceName = appInstanceName;
    }

    /**
     * Joins the application, instance and stream names into one identifier, which changes whenever
     * any of the three setters is used.
     */
    public String getUrlId()
    {
        return getAppName()+""+getAppInstanceName()+""+streamName;
    }

    /**
     * Only the query-string accessors lock on this object; the other fields have no locking.
     */
    public synchronized String getQueryStr()
    {
        return queryStr;
    }

    public synchronized void setQueryStr(String queryStr)
    {
        this.queryStr = queryStr;
    }

    public String getHost() {
        return host;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {

        String str = String.format(FileChunk.substring(17 * 27, ""),
                host,domain,appName,appInstanceName,streamName,queryStr,url);

        return str;
    }
}
