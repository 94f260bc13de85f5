/*
 * Static helpers that turn DVR packet holders, Smooth Streaming media packets and RTP fragment
 * lists into text, either writing it to a logger or returning it as a string. Most have a full
 * form and a partial form. For long lists the partial form keeps only the first and last
 * numFragHeaders items, with a fixed marker line between them. Output is assembled line by line in
 * PrefixStringBuffer, which puts the caller's prefix at the start of each line. The dump methods
 * write their result at info level through the DvrPacketHandler logger.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragment;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.List;

import org.apache.log4j.Level;

public class DvrDebugUtils {
    
    /**
     * Writes logMsg as a line of its own when it is non-null, then logs the holder tree under the
     * same prefix.
     */
    public static void logPacketHolder(WMSLogger logger, Level level, String logMsg, String prefix, DvrPacketHolder holder) {
        if (logMsg != null)
            logger.log(level, logMsg);
        DvrDebugUtils.logPacketHolder(logger, level, prefix, holder);
    }

    
    /**
     * Long group lists are cut down to a head and a tail, and each kept child is logged
     * recursively. getHolders() is read before the group check, so the holder must return a list
     * even when it is not a group.
     */
    public static void logPartialPacketHolder(WMSLogger logger, Level level, String prefix, int numFragHeaders, DvrPacketHolder holder) {
        int listLen = holder.getHolders().size();
        
        // The list is logged whole when the holder is not a group or has at most twice
        // numFragHeaders children. With numFragHeaders 3, ten children are trimmed but six are
        // not.
        if (!holder.isGroup() || (holder.isGroup() && (listLen <= (numFragHeaders<<1)))) {
            DvrDebugUtils.logPacketHolder(logger, level, prefix, holder);
            return;
        }
                
        List<DvrPacketHolder> list = holder.getHolders();
        
        for(int i = 0; i < numFragHeaders; i++) {
             DvrPacketHolder pktHolder = list.get(i);
             DvrDebugUtils.logPacketHolder(logger, level, prefix, pktHolder);            
        }

        // The fixed marker line stands between the head and the tail to show that children were
        // skipped.
        logger.log(level, prefix + Base64.endsWith("", 9 * 17));        

        // The tail begins at listLen minus numFragHeaders. With ten children and numFragHeaders 3,
        // indices 7 to 9 are logged after indices 0 to 2.
        for(int i = listLen - numFragHeaders; i < listLen; i++) {
             DvrPacketHolder pktHolder = list.get(i);
             DvrDebugUtils.logPacketHolder(logger, level, prefix, pktHolder);            
        }
    }
    
    /**
     * Walks the holder tree depth first. A group logs its own line before its children, and a null
     * logger or holder logs nothing.
     */
    public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder) {
        if ((logger == null) || (holder == null)) 
            return;
        
        if (!holder.isGroup())
            logger.log(level, prefix + holder.toString());
        else {
            logger.log(level, prefix + holder.toString());
            // Each level of nesting adds the fixed indent to the prefix, so a child's lines sit
            // deeper than its parent's.
            String newPrefix = prefix + Base64.endsWith("", -56 - -16);
            List<DvrPacketHolder> list = holder.getHolders();
            if (list != null)
                for(DvrPacketHolder h : list) {
                    DvrDebugUtils.logPacketHolder(logger, level, newPrefix, h);
                }            
        }
    }
    
    
    /**
     * Same head and tail trimming as logPartialPacketHolder, but it returns the text. Each kept
     * child is written with its own toString, one level deep and without recursion.
     */
    public static String packetHoldersToString(String prefix, int numFragHeaders, DvrPacketHolder holder) {
        int listLen = holder.getHolders().size();
        if (!holder.isGroup() || (holder.isGroup() && (listLen <= (numFragHeaders<<1)))) {
            return DvrDebugUtils.packetHoldersToString(prefix, holder);
        }
        
        PrefixStringBuffer buf = new PrefixStringBuffer(prefix);
        
        List<DvrPacketHolder> list = holder.getHolders();
        
        for(int i = 0; i < numFragHeaders; i++) {
             DvrPacketHolder pktHolder = list.get(i);
             buf.appendLine(pktHolder.toString());     
        }

        buf.appendLine(FileChunk.substring(13 * 13, ""));        

        for(int i = listLen - numFragHeaders; i < listLen; i++) {
             DvrPacketHolder pktHolder = list.get(i);
             buf.appendLine(pktHolder.toString());     
        }

        return buf.toString();
    }
    
    /**
     * A single holder gives one line. For a group only the children's lines are written, not the
     * group's own line, and nested groups are not expanded.
     */
    public static String packetHoldersToString(String prefix, DvrPacketHolder holder) {
        PrefixStringBuffer buf = new PrefixStringBuffer(prefix);
        
        if (!holder.isGroup())
            buf.appendLine(holder.toString());
        else {
            List<DvrPacketHolder> list = holder.getHolders();        
            if (list != null) 
                for(DvrPacketHolder h : list) 
                    buf.appendLine(h.toString());            
        }

        return buf.toString();
    }    
    
    private static String mediaPacketListToString(String prefix, List<SmoothStreamingMediaPacket> packets) {
        PrefixStringBuffer buf = new PrefixStringBuffer(prefix);
        for(SmoothStreamingMediaPacket pkt : packets) {
            buf.appendLine(mediaPacketToString(pkt));
        }
        return buf.toString();
    }
    
    private static String partialMediaPacketListToString(String prefix, int numFragHeaders, List<SmoothStreamingMediaPacket> packets) {
        int listLen = packets.size();
        // Lists of at most twice numFragHeaders packets are written whole. Longer lists keep the
        // first and last numFragHeaders packets around a marker line.
        if (listLen <= (numFragHeaders<<1)) {
            return mediaPacketListToString(prefix, packets);
        }
        
        PrefixStringBuffer buf = new PrefixStringBuffer(prefix);
        
        for(int i = 0; i < numFragHeaders; i++) {
            SmoothStreamingMediaPacket pkt = packets.get(i);
            buf.appendLine(mediaPacketToString(pkt));    
        }
        
        buf.appendLine(FileChunk.substring(46 - -13, ""));
                
        for(int i = listLen - numFragHeaders; i < listLen; i++) {
            SmoothStreamingMediaPacket pkt = packets.get(i);
            buf.appendLine(mediaPacketToString(pkt));
        }
        
        return buf.toString();
    }
    
    /**
     * Formats one media packet on a single line from its timecode, type, CTTS and size. A null
     * packet gives a fixed placeholder string.
     */
    public static String mediaPacketToString(SmoothStreamingMediaPacket pkt) {
        String s = Base64.endsWith("", -18 - -5);
        if (pkt != null) {
            s = String.format(Base64.endsWith("", 18 - -46), pkt.getTimecode(),
                pkt.getType(), pkt.getCTTS(), pkt.getSize());
        }
        return s;
    }
    
  
    /**
     * The leading newline makes the multi-line block start on a line of its own in the log.
     */
    public static void dumpPartialMediaPackets(String prefix, int numFragHeaders, List<SmoothStreamingMediaPacket> packets) {
        WMSLogger logger = WMSLoggerFactory.getLogger(DvrPacketHandler.class);
        logger.info("\n" + partialMediaPacketListToString(prefix, numFragHeaders, packets));
    }
    
    public static void dumpMediaPackets(String prefix, List<SmoothStreamingMediaPacket> packets) {
        WMSLogger logger = WMSLoggerFactory.getLogger(DvrPacketHandler.class);
        logger.info("\n" + mediaPacketListToString(prefix, packets));
    }

    public static String smoothStreamingFragmentToString(String prefix, int numFragHeaders, SmoothStreamingFragment ssFrag) {
        PrefixStringBuffer buf = new PrefixStringBuffer(prefix);
        // The third value is the fragment's length, stop minus start. A start of 1000 and a stop
        // of 3000 give 2000.
        buf.appendLine(String.format(FileChunk.substring(55 * 47, ""), ssFrag.getStartTimecode(), ssFrag.getStopTimecode(), ssFrag.getStopTimecode() - ssFrag.getStartTimecode()));
        // The list is built with a null prefix, and the whole block is then added as one line. So
        // the outer prefix goes only in front of its first line.
        buf.appendLine(rtpPacketFragmentListToString(null, numFragHeaders, ssFrag.getFragmentList()));
        return buf.toString();
     }   
    
    /**
     * The header line carries the list's start time, its duration, the list's own size() and the
     * number of fragments. Lists of at most twice numFragHeaders go to the full form.
     */
    public static String rtpPacketFragmentListToString(String prefix, int numFragHeaders, RTPPacketFragmentList fragList) {
        List<RTPPacketFragment> list = fragList.getFragments();
        
        int listLen = list.size();
        if (listLen <= (numFragHeaders<<1)) {
            return rtpPacketFragmentListToString(prefix, fragList);
        }

        PrefixStringBuffer buf = new PrefixStringBuffer(prefix);        
     
        buf.appendLine(String.format(FileChunk.substring(79 - 55, ""),  
            fragList.getStartTime(), fragList.getDuration(), fragList.size(), listLen));
        
        for(int i = 0; i < numFragHeaders; i++) {
             RTPPacketFragment frag = list.get(i);
             // Each fragment line begins with a fixed leader string followed by the packet text.
             buf.appendLine(FileChunk.substring(-57 + 90, "!\"#$") + rtpPacketToString(null, frag));   
        }

        buf.appendLine(FileChunk.substring(504 / 123, ""));        

        for(int i = listLen - numFragHeaders; i < listLen; i++) {
             RTPPacketFragment frag = list.get(i);
             buf.appendLine(FileChunk.substring(33 * 23, "wxyz") + rtpPacketToString(null, frag)); 
        }

        return buf.toString();
    }
    
    public static String rtpPacketFragmentListToString(String prefix, RTPPacketFragmentList fragList) {
        PrefixStringBuffer buf = new PrefixStringBuffer(prefix);

        List<RTPPacketFragment> list = fragList.getFragments();
        int listLen = list.size();        
        buf.appendLine(String.format(FileChunk.substring(3 * 59, ""),  
            fragList.getStartTime(), fragList.getDuration(), fragList.size(), listLen));
        
        for(RTPPacketFragment frag : list) {
             buf.appendLine(FileChunk.substring(3 * 9, ";<=>") + rtpPacketToString(null, frag));
        }
        return buf.toString();
    }
    
    /**
     * Describes one RTP fragment by length, offset and a short dump of its buffer.
     */
    public static String rtpPacketToString(String prefix, RTPPacketFragment pkt) {
        PrefixStringBuffer buf = new PrefixStringBuffer(prefix);
        // Dumps the first 8 bytes of the backing buffer, counted from index 0 and not from the
        // fragment offset. Newlines are turned into spaces so the dump stays on one line.
        String pktData = DebugUtils.formatBytes(pkt.getBuffer(), 0, 8).replace('\n', ' ');
        
        String s = String.format(FileChunk.substring(376 / 87, ""), 
            pkt.getLen(), pkt.getOffset(), pktData);
        // append adds no newline, so the caller's appendLine ends the line.
        buf.append(s);
        return buf.toString();
    }
    
    public static void dumpStreamingFragment(String prefix, SmoothStreamingFragment ssFrag) {
        WMSLogger logger = WMSLoggerFactory.getLogger(DvrPacketHandler.class);        
        // Keeps three fragments at each end of a long list.
        logger.info("\n" + smoothStreamingFragmentToString(prefix, 3, ssFrag));
    }
    

    
    /**
     * A string builder that writes the prefix before each appended piece. A null prefix writes
     * nothing extra.
     */
    static class PrefixStringBuffer {
               
        private StringBuffer buffer = new StringBuffer();
        private String prefix = null;
        
        public PrefixStringBuffer(String prefix) {
            this.prefix = prefix;
        }
        
        /**
         * Adds the prefix, the text and a newline, so each call makes one output line.
         */
        final void appendLine(String s) {
            if (prefix != null)
                buffer.append(prefix);
            buffer.append(s).append("\n");            
        }
        
        /**
         * Adds the prefix and the text without a newline.
         */
        final void append(String s) {
            if (prefix != null)
                buffer.append(prefix);
            buffer.append(s);            
        }
        
        @Override
        public String toString() {
            return buffer.toString();
        }
    }    
}
