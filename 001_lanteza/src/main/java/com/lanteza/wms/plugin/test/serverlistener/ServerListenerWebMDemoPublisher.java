package com.lanteza.wms.plugin.test.serverlistener;

import com.lanteza.wms.module.ServerListenerStreamDemoPublisher;

/**
 * The demo publisher server listener as the transcoder's WebM demo streams name it.
 */
public class ServerListenerWebMDemoPublisher extends ServerListenerStreamDemoPublisher
{
}
