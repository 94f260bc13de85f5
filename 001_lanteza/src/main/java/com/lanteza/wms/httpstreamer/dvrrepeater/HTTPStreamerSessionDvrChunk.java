/*
 * HTTP streamer session for DVR chunks. Its constructor fixes the connection type, session
 * protocol and timeout on the base session, and it adds one global logging value on top of the
 * base class's values. Shutdown and clearing of logging values are left to the base class.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase{

    private static final Class<HTTPStreamerSessionDvrChunk> loggerClass = HTTPStreamerSessionDvrChunk.class;



    public HTTPStreamerSessionDvrChunk()
    {
        super();
        // Set after super() so these values replace whatever the base constructor set.
        connectionHolder.setConnectionType(7);
        setSessionProtocol(5);
        setSessionTimeout(20000);

    }

    @Override
    public void shutdown()
    {
        super.shutdown();
    }


    /**
     * Session logging values
     */

    @Override
    public void updateLoggingValues()
    {
        super.updateLoggingValues();
        // Runs after the base update, so this value is added alongside the ones the base class
        // puts in place.
        WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(31 - 8, ""), "");

    }

    @Override
    public void clearLoggingValues()
    {
        super.clearLoggingValues();
    }


}
