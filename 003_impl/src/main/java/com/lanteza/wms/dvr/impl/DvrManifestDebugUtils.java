/*
 * Prints DVR manifests to standard output for debugging. A whole manifest is printed as channels
 * 0, 999, 998, 9 and 8, in that order. For each channel, every entry of its index map is printed.
 * In the abbreviated form, which is the default, a channel with more than two entries shows only
 * its first and last entries and one marker line between them.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;

import java.util.Map;
import java.util.Set;

public class DvrManifestDebugUtils {

    public static void dumpManifest(String msg, IDvrManifest manifest) {
        dumpManifest(msg, manifest, true);
    }
    
    /**
     * Each fixed channel number is passed to getManifestChannel and the result is printed. The
     * abbreviation flag is passed on to each channel.
     */
    public static void dumpManifest(String msg, IDvrManifest manifest, boolean abbr) {
        dumpChannelManifest(msg, manifest.getManifestChannel(0), abbr);
        dumpChannelManifest(msg, manifest.getManifestChannel(999), abbr);
        dumpChannelManifest(msg, manifest.getManifestChannel(998), abbr);
        dumpChannelManifest(msg, manifest.getManifestChannel(9), abbr);
        dumpChannelManifest(msg, manifest.getManifestChannel(8), abbr);
    }
    
    public static void dumpChannelManifest(String msg, DvrChannelManifest manifest) {
        dumpChannelManifest(msg, manifest, true);
    }
        
    public static void dumpChannelManifest(String msg, DvrChannelManifest manifest, boolean abbr) {
        Set set = manifest.getIndexMap().entrySet();
        
        int setSize = set.size();
        // Only maps with three or more entries are shortened. Two entries are always printed in
        // full.
        boolean showAbbr = abbr && (setSize > 2);
        
        int i = -1;
        
        for(Map.Entry entry : (Set<Map.Entry>) set) {
            i++;
            if (showAbbr) {
                // At position 1 the marker line is printed in place of the entry. Positions up to
                // the next-to-last are skipped. With five entries, entry 0, the marker and entry 4
                // are printed.
                if (i == 1) {
                    System.out.printf(FileChunk.substring(61 * 55, ""), msg);
                    continue;
                }
                else if (i >= 1 && i < (setSize -1)) {
                    continue;
                }
            }
            dumpManifestEntry(msg, (DvrManifestEntry) entry.getValue());
        }        
    }
    
    public static void dumpManifestEntry(String msg, DvrManifestEntry entry) {
        // Prints the message and the entry's string form on one formatted line.
        System.out.printf(FileChunk.substring(127 + 53, ""), msg, entry);
    }
}
