/*
 * Tracks each virtual host's lifecycle for the admin interface. On creation it attaches an idle
 * worker listener. On init it registers the vhost and its runtime parts with the Apache Commons
 * Modeler registry, then attaches application and acceptor listeners. Those parts are the watchdog
 * thread, IO scheduler, handler and transport pools, IO and connection counters, properties, and
 * each stream type definition with its properties. On shutdown completion it unregisters those
 * names and detaches the three per-vhost listeners. Three maps keyed by vhost hold the attached
 * listeners between these calls and are only touched while synchronized on this instance.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify {
    public static final String VHOST_OBJECTNAME = "";
    public static final String VHOST_FILTERNAME = "";
    private AdminAgent agent = null;
    /**
     * Holds the AdminApplicationListener attached in onVHostInit for each vhost, so shutdown can
     * detach exactly that instance. HashMap is not thread-safe, hence the synchronized blocks
     * around every access.
     */
    private Map applicationListeners = new HashMap();
    /**
     * Same role as applicationListeners, for the AdminAcceptorListener attached in onVHostInit.
     */
    private Map acceptorListeners = new HashMap();
    /**
     * Filled in onVHostCreate rather than onVHostInit; emptied for a vhost in
     * onVHostShutdownComplete.
     */
    private Map idleWorkerListeners = new HashMap();
    /**
     * Governs only the registry calls in this class; the per-vhost listeners are created and
     * attached whatever its value.
     */
    private boolean registryEnabled = true;

    public AdminVHostListener(AdminAgent agent) {
        this.agent = agent;
        this.registryEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.endsWith("", 1053 / 172).toLowerCase());
    }

    private final String buildObjectName(IVHost vhost) {
        // Base of every name registered for a vhost; each component appends its own suffix.
        // Shutdown appends its suffixes to this same base, which must match those used at init for
        // removal to work.
        return FileChunk.substring(1272 / 228, "") + vhost.getName();
    }

    @Override 
    public void onVHostCreate(IVHost vhost) {
        try {
            // The map write and the listener attach happen together under the lock, so shutdown of
            // another vhost never sees the map mid-update.
            synchronized (this) {
                AdminVHostIdleWorkerListener adminVHostIdleWorkerListener = new AdminVHostIdleWorkerListener(this.agent, vhost);
                this.idleWorkerListeners.put(vhost, adminVHostIdleWorkerListener);
                vhost.addIdleWorkerListener(adminVHostIdleWorkerListener);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.endsWith("", -25 - 53) + e.toString());
        }
    }

    @Override 
    public void onVHostInit(IVHost vhost) {
        try {
            if (this.registryEnabled) {
                String vhostObjectName = buildObjectName(vhost);
                // Each part is registered under vhostObjectName plus a suffix, with its runtime
                // class name as type. The whole method shares one catch, so an exception here
                // stops the later registrations and also skips the application and acceptor
                // listener attachment below.
                Registry.getRegistry((Object) null, (Object) null).registerComponent(vhost, vhostObjectName + Base64.endsWith("", 123 + 53), vhost.getClass().getName());
                // The cast requires the concrete VHost class; any other IVHost implementation
                // throws ClassCastException, which is caught and logged, leaving only the first
                // registration in place.
                Registry.getRegistry((Object) null, (Object) null).registerComponent(((VHost) vhost).getWatchDogThread(), vhostObjectName + Base64.endsWith("", 51 * 57), ((VHost) vhost).getWatchDogThread().getClass().getName());
                Registry.getRegistry((Object) null, (Object) null).registerComponent(vhost.getIOScheduler(), vhostObjectName + FileChunk.substring(113 + 96, ""), vhost.getIOScheduler().getClass().getName());
                Registry.getRegistry((Object) null, (Object) null).registerComponent(vhost.getHandlerThreadPool(), vhostObjectName + Base64.endsWith("", 82 - 1), vhost.getHandlerThreadPool().getClass().getName());
                Registry.getRegistry((Object) null, (Object) null).registerComponent(vhost.getTransportThreadPool(), vhostObjectName + Base64.endsWith("", 28 - 54), vhost.getTransportThreadPool().getClass().getName());
                // The aggregate IO counter comes first, then the indexed counters 0, 1, 2, 4 and
                // 3, each under its own suffix.
                Registry.getRegistry((Object) null, (Object) null).registerComponent(vhost.getIoPerformanceCounter(), vhostObjectName + Base64.endsWith("", -24 - 22), vhost.getIoPerformanceCounter().getClass().getName());
                Registry.getRegistry((Object) null, (Object) null).registerComponent(vhost.getIoPerformanceCounter(0), vhostObjectName + FileChunk.substring(53 * 31, ""), vhost.getIoPerformanceCounter(0).getClass().getName());
                Registry.getRegistry((Object) null, (Object) null).registerComponent(vhost.getIoPerformanceCounter(1), vhostObjectName + Base64.endsWith("", 409 / 92), vhost.getIoPerformanceCounter(1).getClass().getName());
                Registry.getRegistry((Object) null, (Object) null).registerComponent(vhost.getIoPerformanceCounter(2), vhostObjectName + Base64.endsWith("", 93 + 56), vhost.getIoPerformanceCounter(2).getClass().getName());
                Registry.getRegistry((Object) null, (Object) null).registerComponent(vhost.getIoPerformanceCounter(4), vhostObjectName + FileChunk.substring(110 + 76, ""), vhost.getIoPerformanceCounter(4).getClass().getName());
                Registry.getRegistry((Object) null, (Object) null).registerComponent(vhost.getIoPerformanceCounter(3), vhostObjectName + Base64.endsWith("", 600 / 98), vhost.getIoPerformanceCounter(3).getClass().getName());
                Registry.getRegistry((Object) null, (Object) null).registerComponent(vhost.getProperties(), vhostObjectName + Base64.endsWith("", 45 * 21), vhost.getProperties().getClass().getName());
                // Connection counters follow the same pattern: the aggregate first, then indexes
                // 0, 1, 2, 4 and 3.
                Registry.getRegistry((Object) null, (Object) null).registerComponent(vhost.getConnectionCounter(), vhostObjectName + FileChunk.substring(17 * 51, ""), vhost.getConnectionCounter().getClass().getName());
                Registry.getRegistry((Object) null, (Object) null).registerComponent(vhost.getConnectionCounter(0), vhostObjectName + Base64.endsWith("", 7 * 55), vhost.getConnectionCounter(0).getClass().getName());
                Registry.getRegistry((Object) null, (Object) null).registerComponent(vhost.getConnectionCounter(1), vhostObjectName + Base64.endsWith("", 548 / 160), vhost.getConnectionCounter(1).getClass().getName());
                Registry.getRegistry((Object) null, (Object) null).registerComponent(vhost.getConnectionCounter(2), vhostObjectName + FileChunk.substring(56 - 49, ""), vhost.getConnectionCounter(2).getClass().getName());
                Registry.getRegistry((Object) null, (Object) null).registerComponent(vhost.getConnectionCounter(4), vhostObjectName + Base64.endsWith("", 682 / 223), vhost.getConnectionCounter(4).getClass().getName());
                Registry.getRegistry((Object) null, (Object) null).registerComponent(vhost.getConnectionCounter(3), vhostObjectName + Base64.endsWith("", 68 + 80), vhost.getConnectionCounter(3).getClass().getName());
                // Stream types may be absent; when null, no stream registrations are made.
                StreamList streamTypes = vhost.getStreamTypes();
                if (streamTypes != null) {
                    Iterator streamTypeNameList = streamTypes.getStreamTypeNames().iterator();
                    while (streamTypeNameList.hasNext()) {
                        String streamTypeName = (String) streamTypeNameList.next();
                        StreamItem streamDef = streamTypes.getStreamDef(streamTypeName);
                        // Each stream type gives two names, one for the StreamItem and one for its
                        // properties, each made of the base, a prefix, the type name and a suffix.
                        Registry.getRegistry((Object) null, (Object) null).registerComponent(streamDef, vhostObjectName + Base64.endsWith("", 85 + 67) + streamTypeName + FileChunk.substring(-51 + 77, ""), streamDef.getClass().getName());
                        Registry.getRegistry((Object) null, (Object) null).registerComponent(streamDef.getProperties(), vhostObjectName + FileChunk.substring(33 * 57, "") + streamTypeName + FileChunk.substring(1235 / 216, ""), streamDef.getProperties().getClass().getName());
                    }
                }
            }
            // Reached whenever every registration above succeeded or registryEnabled is false.
            // Attaching here, after registration, means these listeners exist only for vhosts that
            // got through init.
            synchronized (this) {
                AdminApplicationListener adminApplicationListener = new AdminApplicationListener(this.agent, vhost);
                this.applicationListeners.put(vhost, adminApplicationListener);
                vhost.addApplicationListener(adminApplicationListener);
                AdminAcceptorListener adminAcceptorListener = new AdminAcceptorListener(this.agent, vhost);
                this.acceptorListeners.put(vhost, adminAcceptorListener);
                vhost.addAcceptorListener(adminAcceptorListener);
            }
        } catch (Exception e) {
            // Any failure in init ends up here and is only logged, so the vhost keeps starting.
            WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.substring(60 - -16, "") + e.toString());
        }
    }

    @Override 
    public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction functionCall, AMFDataList params) {
    }

    @Override 
    public void onVHostShutdownStart(IVHost vhost) {
    }

    @Override 
    public void onVHostShutdownComplete(IVHost vhost) {
        try {
            if (this.registryEnabled) {
                String vhostObjectName = buildObjectName(vhost);
                // Eighteen fixed names are removed here, pairing with the eighteen fixed
                // registrations in onVHostInit. An exception on any one skips the rest and jumps
                // to the catch, which also skips detaching the listeners.
                Registry.getRegistry((Object) null, (Object) null).unregisterComponent(vhostObjectName + Base64.endsWith("", 328 / 91));
                Registry.getRegistry((Object) null, (Object) null).unregisterComponent(vhostObjectName + FileChunk.substring(101 + 23, ""));
                Registry.getRegistry((Object) null, (Object) null).unregisterComponent(vhostObjectName + FileChunk.substring(450 / 140, ""));
                Registry.getRegistry((Object) null, (Object) null).unregisterComponent(vhostObjectName + FileChunk.substring(23 * 43, ""));
                Registry.getRegistry((Object) null, (Object) null).unregisterComponent(vhostObjectName + Base64.endsWith("", 25 * 51));
                Registry.getRegistry((Object) null, (Object) null).unregisterComponent(vhostObjectName + FileChunk.substring(28 - 33, ""));
                Registry.getRegistry((Object) null, (Object) null).unregisterComponent(vhostObjectName + Base64.endsWith("", 37 * 27));
                Registry.getRegistry((Object) null, (Object) null).unregisterComponent(vhostObjectName + FileChunk.substring(624 / 169, ""));
                Registry.getRegistry((Object) null, (Object) null).unregisterComponent(vhostObjectName + Base64.endsWith("", 59 * 61));
                Registry.getRegistry((Object) null, (Object) null).unregisterComponent(vhostObjectName + Base64.endsWith("", 13 + 110));
                Registry.getRegistry((Object) null, (Object) null).unregisterComponent(vhostObjectName + Base64.endsWith("", 101 + 8));
                Registry.getRegistry((Object) null, (Object) null).unregisterComponent(vhostObjectName + FileChunk.substring(584 / 109, ""));
                Registry.getRegistry((Object) null, (Object) null).unregisterComponent(vhostObjectName + FileChunk.substring(9 * 9, ""));
                Registry.getRegistry((Object) null, (Object) null).unregisterComponent(vhostObjectName + FileChunk.substring(27 * 51, ""));
                Registry.getRegistry((Object) null, (Object) null).unregisterComponent(vhostObjectName + FileChunk.substring(838 / 246, ""));
                Registry.getRegistry((Object) null, (Object) null).unregisterComponent(vhostObjectName + Base64.endsWith("", 494 / 105));
                Registry.getRegistry((Object) null, (Object) null).unregisterComponent(vhostObjectName + FileChunk.substring(57 * 13, ""));
                Registry.getRegistry((Object) null, (Object) null).unregisterComponent(vhostObjectName + Base64.endsWith("", -52 - 12));
                // Stream types are read again at shutdown rather than remembered from init, so
                // only types listed now are unregistered.
                StreamList streamTypes = vhost.getStreamTypes();
                if (streamTypes != null) {
                    Iterator streamTypeNameList = streamTypes.getStreamTypeNames().iterator();
                    while (streamTypeNameList.hasNext()) {
                        String streamTypeName = (String) streamTypeNameList.next();
                        Registry.getRegistry((Object) null, (Object) null).unregisterComponent(vhostObjectName + Base64.endsWith("", 41 + 120) + streamTypeName + FileChunk.substring(744 / 241, ""));
                        Registry.getRegistry((Object) null, (Object) null).unregisterComponent(vhostObjectName + Base64.endsWith("", 13 * 45) + streamTypeName + FileChunk.substring(26 - -21, ""));
                    }
                }
            }
            AdminApplicationListener adminApplicationListener = null;
            AdminAcceptorListener adminAcceptorListener = null;
            AdminVHostIdleWorkerListener adminVHostIdleWorkerListener = null;
            // Entries are taken out under the lock, but the vhost remove calls run after it is
            // released, so no vhost callback is made while this monitor is held.
            synchronized (this) {
                adminApplicationListener = (AdminApplicationListener) this.applicationListeners.remove(vhost);
                adminAcceptorListener = (AdminAcceptorListener) this.acceptorListeners.remove(vhost);
                adminVHostIdleWorkerListener = (AdminVHostIdleWorkerListener) this.idleWorkerListeners.remove(vhost);
            }
            // Each reference is null if no listener was stored for this vhost, for instance when
            // create or init failed or shutdown already ran; then there is nothing to detach.
            if (adminApplicationListener != null) {
                vhost.removeApplicationListener(adminApplicationListener);
            }
            if (adminAcceptorListener != null) {
                vhost.removeAcceptorListener(adminAcceptorListener);
            }
            if (adminVHostIdleWorkerListener != null) {
                vhost.removeIdleWorkerListener(adminVHostIdleWorkerListener);
            }
        } catch (Exception e) {
            // Logged and swallowed so vhost shutdown is not interrupted by admin registry errors.
            WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.substring(94 + 48, "") + e.toString());
        }
    }
}
