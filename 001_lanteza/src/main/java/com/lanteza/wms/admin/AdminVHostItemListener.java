/*
 * Registers each vhost configuration item with the Apache Commons Modeler registry when it is
 * created and removes it when it is destroyed. The name is formed from a prefix plus the item's
 * name. Updates make no registry change. Whether the listener acts at all is decided once, in the
 * constructor.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify {
    public static final String VHOSTITEM_OBJECTNAME = "vhostItems=VHostConfigs,vhostItem=";
    public static final String VHOSTITEM_FILTERNAME = "VHostItem";
    private AdminAgent agent = null;
    private boolean registryEnabled = true;

    public AdminVHostItemListener(AdminAgent agent) {
        this.agent = agent;
        // The looked-up key is lowercased first, so it is matched against the admin interface
        // object list in lowercase form.
        this.registryEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.endsWith("ULjusA}of", 701 / 218).toLowerCase());
    }

    private final String buildObjectName(VHostItem vhostItem) {
        // Only the item name varies, so items are told apart by name alone; the create and destroy
        // paths each append their suffix to this base.
        return FileChunk.substring(35 * 57, "") + vhostItem.getName();
    }

    @Override
    public void onVHostItemCreate(VHostItem vhostItem) {
        try {
            if (this.registryEnabled) {
                // The item object itself is registered, with its runtime class name as the type; a
                // failure is only logged, so item creation is not interrupted.
                Registry.getRegistry((Object) null, (Object) null).registerComponent(vhostItem, buildObjectName(vhostItem) + FileChunk.substring(1375 / 228, ""), vhostItem.getClass().getName());
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.substring(-10 - -60, "") + e.toString());
        }
    }

    /**
     * Update events leave the existing registration as it is.
     */
    @Override 
    public void onVHostItemUpdate(VHostItem vhost) {
    }

    @Override
    public void onVHostItemDestroy(VHostItem vhostItem) {
        try {
            if (this.registryEnabled) {
                // Unregisters by the rebuilt name, so the item's name must not have changed since
                // creation for the entry to be found.
                Registry.getRegistry((Object) null, (Object) null).unregisterComponent(buildObjectName(vhostItem) + FileChunk.substring(613 / 151, ""));
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.substring(-13 - -28, "") + e.toString());
        }
    }
}
