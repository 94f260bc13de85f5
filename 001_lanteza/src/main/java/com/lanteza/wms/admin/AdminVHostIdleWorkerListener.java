/*
 * Keeps the Apache Commons Modeler registry in step with the idle workers of one vhost: each
 * worker is registered when created and unregistered when destroyed. Workers are named by the
 * vhost name and the worker's index. AdminVHostListener creates one instance per vhost in
 * onVHostCreate and attaches it to that vhost. A flag read once in the constructor decides whether
 * any registry call is made at all.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify {
    public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
    public static final String VHOSTIDLEWORKER_FILTERNAME = "";
    private AdminAgent agent = null;
    private IVHost vhost = null;
    private boolean registryEnabled = true;

    public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost) {
        this.agent = agent;
        this.vhost = vhost;
        this.registryEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.substring(19 * 47, "").toLowerCase());
    }

    /**
     * Only the vhost name and getIndex() vary, so the index is what tells workers of one vhost
     * apart. Create and destroy rebuild the name from the same inputs.
     */
    private final String buildObjectName(IdleWorkerUtil idleWorker) {
        return FileChunk.substring(-54 - 46, "") + this.vhost.getName() + "" + Base64.endsWith("", -4 - -12) + FileChunk.substring(628 / 93, "") + idleWorker.getIndex();
    }

    @Override
    public void onIdleWorkerCreate(IdleWorkerUtil idleWorker) {
        try {
            if (this.registryEnabled) {
                // The worker object itself becomes the managed component, typed by its runtime
                // class name.
                Registry.getRegistry((Object) null, (Object) null).registerComponent(idleWorker, buildObjectName(idleWorker), idleWorker.getClass().getName());
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so a registry failure never reaches the code
            // that raised the idle worker event.
            WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.endsWith("", 43 + 123) + e.toString());
        }
    }

    @Override
    public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker) {
        try {
            if (this.registryEnabled) {
                // Removal is by rebuilt name only; if registration never happened, the resulting
                // exception is just logged below.
                Registry.getRegistry((Object) null, (Object) null).unregisterComponent(buildObjectName(idleWorker));
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.substring(47 * 39, "") + e.toString());
        }
    }
}
