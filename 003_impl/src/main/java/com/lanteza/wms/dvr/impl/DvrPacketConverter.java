/*
 * Converts DVR packet holders into DvrChunk objects whose bytes are a generated fragment header
 * followed by the packets' media payload. Each chunk method first turns the holder, single or
 * group, into Smooth Streaming packets by cutting the FLV tag header off the AMF data. It then
 * copies timing, codec info and encryption entries onto the chunk and computes a bitrate from
 * payload size and duration. Finally it writes the header atoms through DvrChunkCreator and
 * appends every payload fragment after them. Metadata chunks instead hold only a header that
 * DvrOnMetadataChunkWriter builds around one AMF packet. The class keeps no state between calls.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketConverter implements IDvrPacketConverter
{

    @Override
    public DvrChunk createDvrAudioChunk(long chunkStart, int seq, int duration, DvrPacketHolder holder)
    {
        DvrChunk chunk = new DvrChunk();
        // The holder is converted here and again inside createFragmentHeader; both lists come from
        // the same holder, so header and payload describe the same packets.
        List<DvrMediaPacket> packets = toMediaPackets(holder);
        long timecode = holder.getPacketTimecode();
        long timecode90 = holder.getPacketTimecode90();
        long realTimecode = holder.getRealTimecode();

        chunk.setDvrStart(chunkStart);
        chunk.setDuration(duration);
        chunk.setRealStart(realTimecode);
        chunk.setPacketStart(timecode);
        chunk.setPacketStart90(timecode90);
        // The holder's codec info must be an audio codec info, or the cast throws
        // ClassCastException.
        chunk.setMediaInfoAudio((MediaCodecInfoAudio) holder.getCodecInfo());

        // Bitrate is computed before the header because the header writer receives it.
        int bitrate = calculateBitrate(duration, packets);
        chunk.setBitrate(bitrate);

        // propagate encryption data from the take holder to the chunk
        DvrEncryptionInfoHolder encryptHolder = new DvrEncryptionInfoHolder();
        DvrEncryptionInfoHolder takeHolder = holder.getEncryptions();
        // The chunk always gets a fresh encryption holder, left empty when the take holder is null
        // or has no entries.
        if (takeHolder != null && !CollectionUtils.isEmpty(takeHolder.getEncrypts()))
        {
            for (IDvrEncryptionInfo info : takeHolder.getEncrypts())
            {
                encryptHolder.addEncryption(info);
            }
        }
        chunk.setEncrypts(encryptHolder);

        // buildChunkBytes reads the header's data, so it needs a non-null header here.
        DvrChunkHeader header = createFragmentHeader(chunkStart, seq, duration, bitrate, holder);
        chunk.setBytes(buildChunkBytes(packets, header));
        return chunk;
    }

    /**
     * Concatenates the header fragment first and then every fragment of every packet, in list
     * order; every packet in the list must be non-null.
     */
    private final byte[] buildChunkBytes(List<DvrMediaPacket> packets, DvrChunkHeader chunkHeader)
    {

        RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();
        fragmentList.addPacketFragment(chunkHeader.getHeaderData());
        for (DvrMediaPacket packet : packets)
        {
            RTPPacketFragmentList packetList = packet.getSmoothMediaPacket().getFragmentList();
            for (RTPPacketFragment fragment : packetList.getFragments())
            {
                fragmentList.addPacketFragment(fragment);
            }
        }

        return fragmentList.toByteArray();
    }

    @Override
    public DvrChunk createDvrVideoChunk(long chunkStart, int seq, int duration, DvrPacketHolder holder)
    {
        List<DvrMediaPacket> packets = toMediaPackets(holder);

        DvrChunk chunk = new DvrChunk();
        long timecode = holder.getPacketTimecode();
        long timecode90 = holder.getPacketTimecode90();
        long realTimecode = holder.getRealTimecode();
        chunk.setDvrStart(chunkStart);
        chunk.setDuration(duration);
        chunk.setRealStart(realTimecode);
        chunk.setPacketStart(timecode);
        chunk.setPacketStart90(timecode90);
        // Same steps as the audio chunk, except that the codec info must be a video codec info for
        // this cast.
        chunk.setMediaInfoVideo((MediaCodecInfoVideo) holder.getCodecInfo());

        int bitrate = calculateBitrate(duration, packets);
        chunk.setBitrate(bitrate);

        // propagate encryption data from the take holder to the chunk
        DvrEncryptionInfoHolder encryptHolder = new DvrEncryptionInfoHolder();
        DvrEncryptionInfoHolder takeHolder = holder.getEncryptions();
        if (takeHolder != null && !CollectionUtils.isEmpty(takeHolder.getEncrypts()))
        {
            for (IDvrEncryptionInfo info : takeHolder.getEncrypts())
            {
                encryptHolder.addEncryption(info);
            }
        }
        chunk.setEncrypts(encryptHolder);

        DvrChunkHeader header = createFragmentHeader(chunkStart, seq, duration, bitrate, holder);
        chunk.setBytes(buildChunkBytes(packets, header));
        return chunk;
    }

    /**
     * Builds only the header part of a fragment. The buffer is sized up front by getFragmentSize,
     * and each writer returns the next write position. Atoms go in a fixed order: moof start, DVR
     * chunk header UUID, codec info UUID, mfhd, then traf with tfhd, trun, sdtp and uuid, then
     * traf and moof are closed, and finally mdat start and stop with mdatSize. The media bytes
     * themselves are appended after this header by buildChunkBytes.
     */
    private final DvrChunkHeader createFragmentHeader(long chunkStart, int seq, int duration, int bitrate, DvrPacketHolder holder)
    {
        DvrChunkHeader header = null;

        try
        {
            List<DvrMediaPacket> dmp = toMediaPackets(holder);
            List<SmoothStreamingMediaPacket> packets = new ArrayList<SmoothStreamingMediaPacket>(dmp.size());
            for (DvrMediaPacket dp : dmp)
            {
                packets.add(dp.getSmoothMediaPacket());
            }

            SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
            SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
            media.packets = packets;
            // packets.get(0) needs at least one packet; an empty list throws, which is caught
            // below and yields a null header.
            media.lastTimecode = packets.get(0).getTimecode() + duration * 10000;
            // duration * 10000 uses int arithmetic, so it stays exact only for durations up to
            // 214748, while chunkStart uses a long multiply. Example: chunkStart 5000 and duration
            // 2000 give a startTimecode of 50,000,000 and a duration of 20,000,000. Packet
            // timecodes are scaled by the same 10000 in toSmoothPacket, so lastTimecode is in
            // matching units.
            media.timescale = 1;
            media.sequenceNumber = seq;
            media.startTimecode = chunkStart * 10000L;
            media.duration = duration * 10000;

            IMediaCodecInfo mci = holder.getCodecInfo();

            // Both sizes are known before any bytes are written, so fragmentBytes fits the header
            // exactly.
            int chunkLength = DvrChunkCreator.getFragmentSize(media, holder, false);

            int mdatSize = DvrChunkCreator.getMediaSize(media);

            byte[] fragmentBytes = new byte[chunkLength];

            int pos = 0;

            pos = DvrChunkCreator.writeStartMOOF(fragmentBytes, pos, context);

            int codec = holder.getCodec();

            pos = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(fragmentBytes, pos, context, holder, chunkStart, duration, bitrate);
            pos = DvrChunkCreator.writeAtomUUIDCodecInfo(fragmentBytes, pos, context, mci, holder.getType(), codec);

            // write tracks
            pos = DvrChunkCreator.writeAtomMFHD(fragmentBytes, pos, context, media);
            pos = DvrChunkCreator.writeStartTRAF(fragmentBytes, pos, context);

            pos = DvrChunkCreator.writeAtomTFHD(fragmentBytes, pos, context, media);
            pos = DvrChunkCreator.writeAtomTRUN(fragmentBytes, pos, context, media);

            pos = DvrChunkCreator.writeAtomSDTP(fragmentBytes, pos, context, media);
            pos = DvrChunkCreator.writeAtomUUID(fragmentBytes, pos, context, media);

            pos = DvrChunkCreator.writeStopTRAF(fragmentBytes, pos, context);
            pos = DvrChunkCreator.writeStopMOOF(fragmentBytes, pos, context);
            pos = DvrChunkCreator.writeStartMDAT(fragmentBytes, pos, context);
            pos = DvrChunkCreator.writeStopMDAT(fragmentBytes, pos, context, mdatSize);

            header = new DvrChunkHeader();
            // The header fragment spans the whole buffer, from 0 to chunkLength.
            header.setHeaderData(new RTPPacketFragment(fragmentBytes, 0, chunkLength));
        }
        catch (Exception e)
        {
            // Any failure is logged, and the method returns null instead of throwing.
            WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(FileChunk.substring(-29 - -50, "") + e.toString());
            e.printStackTrace();
        }

        return header;
    }

    /**
     * Wraps a single metadata UUID atom in moof start and stop; the buffer is sized by
     * getFragmentSize for the packet, and the method returns null on failure.
     */
    private final DvrChunkHeader createMetadataHeader(long dvrStart, long offset, AMFPacket packet)
    {
        DvrChunkHeader header = null;
        try
        {
            SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
            int chunkLength = DvrOnMetadataChunkWriter.getFragmentSize(packet);
            byte[] fragmentBytes = new byte[chunkLength];

            int pos = 0;

            pos = DvrOnMetadataChunkWriter.writeStartMOOF(fragmentBytes, pos, context);
            pos = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(fragmentBytes, pos, context, packet);
            pos = DvrOnMetadataChunkWriter.writeStopMOOF(fragmentBytes, pos, context);

            header = new DvrChunkHeader();
            header.setHeaderData(new RTPPacketFragment(fragmentBytes, 0, chunkLength));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(FileChunk.substring(1114 / 194, "") + e.toString());
            e.printStackTrace();
        }

        return header;
    }

    private final List<DvrMediaPacket> toMediaPackets(DvrPacketHolder holder)
    {
        List<DvrMediaPacket> result = new ArrayList<DvrMediaPacket>();

        // A group yields one entry per child holder in order, or an empty list when it has no
        // children; a single holder yields exactly one entry. Entries can be null, as
        // toMediaPacket shows.
        if (holder.isGroup())
        {
            List<DvrPacketHolder> holders = holder.getHolders();
            if (holders != null && !holders.isEmpty())
            {
                for (DvrPacketHolder ph : holders)
                {
                    result.add(toMediaPacket(ph));
                }

            }
        }
        else
        {
            result.add(toMediaPacket(holder));
        }

        return result;
    }

    private final DvrMediaPacket toMediaPacket(DvrPacketHolder holder)
    {
        DvrMediaPacket packet = null;

        // Returns null for a group holder, and also when toSmoothPacket does not recognise the
        // packet type.
        if (!holder.isGroup())
        {
            SmoothStreamingMediaPacket smoothPacket = toSmoothPacket(holder.getPacket());
            long timecode90 = holder.getPacketTimecode90();
            if (smoothPacket != null)
            {
                packet = new DvrMediaPacket(smoothPacket);
                packet.setTimecode90(timecode90);
            }
        }

        return packet;
    }

    private final SmoothStreamingMediaPacket toSmoothPacket(AMFPacket amf)
    {
        SmoothStreamingMediaPacket smoothPacket = null;
        int type = amf.getType();
        int size = amf.getSize();
        // Example: an absolute timecode of 1500 becomes 15,000,000, the same scaling
        // createFragmentHeader applies to durations.
        long timecode = amf.getAbsTimecode() * 1000 * 10;
        byte[] data = amf.getData();
        // Requires at least one data byte; the mask maps it to the range 0 to 255.
        int firstByte = ((int) data[0]) & 0xFF;

        // 9: video, 8: audio, 18: data
        if (type == 9)
        {
            int frameType = FLVUtils.getFrameType(firstByte);
            int codec = FLVUtils.getVideoCodec(firstByte);
            int ctts = 0;
            // 7: H.264, carries a composition time offset
            if (codec == 7 && size >= 5)
            {
                // This reads the 3-byte composition time offset at bytes 2 to 4 of the FLV video
                // tag data and applies the same 10000 scale; example: 00 00 28 gives 40, which
                // becomes 400,000. Other codecs keep an offset of 0.
                ctts = BufferUtils.byteArrayToInt(data, 2, 3) * 1000 * 10;
            }

            Object compositionTime = null;

            RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();
            // The payload starts after the first 5 bytes, so size - 5 bytes are taken from offset
            // 5.
            fragmentList.addPacketFragment(new RTPPacketFragment(data, 5, size - 5));

            smoothPacket = new SmoothStreamingMediaPacket();
            smoothPacket.setType(9);
            smoothPacket.getFragmentList().addPacketFragments(fragmentList);
            smoothPacket.setTimecode(timecode);
            smoothPacket.setCTTS(ctts);
            smoothPacket.setFrameType(frameType);
        }
        else if (type == 8)
        {
            int codec = FLVUtils.getAudioCodec(firstByte);
            // 10: AAC, which has a two byte header
            int delim = codec == 10 ? 2 : 1;

            // Example: an AAC tag of size 100 gives a payload at offset 2 of length 98; any other
            // codec gives offset 1 and length 99.
            smoothPacket = new SmoothStreamingMediaPacket();
            smoothPacket.setType(8);
            smoothPacket.setTimecode(timecode);
            RTPPacketFragment fragment = new RTPPacketFragment(data, delim, size - delim);
            smoothPacket.getFragmentList().addPacketFragment(fragment);

        }
        else if (type == 18)
        {
            smoothPacket = new SmoothStreamingMediaPacket();
            smoothPacket.setType(18);
            smoothPacket.setTimecode(timecode);
            // Data tags are kept whole, with no header bytes removed.
            RTPPacketFragment fragment = new RTPPacketFragment(data, 0, size);
            smoothPacket.getFragmentList().addPacketFragment(fragment);
        }

        // Any type other than 8, 9 or 18 yields null.
        return smoothPacket;
    }

    @Override
    public DvrChunk createDvrDataChunk(long dvrStart, int seq, int duration, DvrPacketHolder holder)
    {
        long timecode = holder.getPacketTimecode();
        long timecode90 = holder.getPacketTimecode90();
        long realTimecode = holder.getRealTimecode();

        List<DvrMediaPacket> packets = toMediaPackets(holder);

        // Same steps as the audio and video chunks, but no codec info is set.
        DvrChunk chunk = new DvrChunk();
        chunk.setDvrStart(dvrStart);
        chunk.setDuration(duration);
        chunk.setRealStart(realTimecode);
        chunk.setPacketStart(timecode);
        chunk.setPacketStart90(timecode90);

        int bitrate = calculateBitrate(duration, packets);
        chunk.setBitrate(bitrate);

        // propagate encryption data from the take holder to the chunk
        DvrEncryptionInfoHolder encryptHolder = new DvrEncryptionInfoHolder();
        DvrEncryptionInfoHolder takeHolder = holder.getEncryptions();
        if (takeHolder != null && !CollectionUtils.isEmpty(takeHolder.getEncrypts()))
        {
            for (IDvrEncryptionInfo info : takeHolder.getEncrypts())
            {
                encryptHolder.addEncryption(info);
            }
        }
        chunk.setEncrypts(encryptHolder);

        DvrChunkHeader header = createFragmentHeader(dvrStart, seq, duration, bitrate, holder);
        chunk.setBytes(buildChunkBytes(packets, header));
        return chunk;
    }

    @Override
    public DvrChunk createDvrOnMetadataChunk(long dvrStart, long offset, AMFPacket packet)
    {
        DvrChunk chunk = new DvrChunk();
        // No real start, bitrate or encryption is set; offset * 90 fills packetStart90, so an
        // offset of 40 gives 3600.
        chunk.setPacketStart(offset);
        chunk.setPacketStart90(offset * 90);
        chunk.setDvrStart(dvrStart);
        chunk.setDuration(0);
        DvrChunkHeader header = createMetadataHeader(dvrStart, offset, packet);
        // The chunk bytes are only the header buffer, because a metadata chunk has no payload
        // fragments.
        chunk.setBytes((header.getHeaderData()).getBuffer());
        return chunk;
    }

    /**
     * Sums the payload sizes in a long and converts bytes per duration unit into bits times 1000.
     * Example: 250,000 bytes over 2000 gives 250000 * 8 * 1000 / 2000 = 1,000,000. A duration of
     * zero or less gives 0.
     */
    private final int calculateBitrate(long duration, List<DvrMediaPacket> packets)
    {
        int bitrate = 0;
        long size = 0;
        for (DvrMediaPacket packet : packets)
        {
            SmoothStreamingMediaPacket smoothMediaPacket = packet.getSmoothMediaPacket();
            size += smoothMediaPacket.getSize();
        }
        if (duration > 0)
        {
            bitrate = (int) ((size * 8 * 1000) / duration);
        }
        return bitrate;
    }

}
