/*
 * Builds, encodes and decodes messages that carry DVR state to a repeater. Each message is a typed
 * record with a timecode, a sequence number and a stream name, plus a payload that depends on the
 * type: a text message, a whole manifest, a batch of manifest entries, or entry ranges to remove.
 * serialize writes the record with DataOutputStream, passes the bytes through encryptPayload and
 * puts a six-byte header in front. deserialize reverses this with decryptPayload and the same key,
 * then switches on the type byte to read the payload. sniffForEncryption reads only the header's
 * flag bit, and addEntriesToRepeaterHolders splits long entry lists into several holders.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder {

    private static final Class<DvrRepeaterHolder> loggerClass = DvrRepeaterHolder.class;

    /**
     * Type codes are written as the first payload byte, and both serialize and deserialize switch
     * on them; any other value carries only the common fields.
     */
    public static final int REPEATER_START = 1;
    public static final int REPEATER_END = 2;
    public static final int REPEATER_RESET = 3;
    public static final int REPEATER_INITIAL_MANIFEST = 4;
    public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
    public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
    public static final int REPEATER_MSG = 100;

    public static final String PING_MSG = "";

    /**
     * Only deserialize assigns timecode; no constructor or setter here sets it, so holders built
     * locally serialize a timecode of 0.
     */
    private long timecode = 0;
    private long sequence = 0;
    private int repeaterType = 0;
    private String repeaterMessage = null;
    /**
     * Each constructor fills at most one of manifest, manifestEntries and entryRanges, matching
     * its type; serialize reads the one the type selects and writes a zero count when it is null.
     */
    private IDvrManifest manifest = null;
    private String versionedStreamName = "";
    private List<DvrManifestEntry> manifestEntries;
    private DvrManifestEntryRangeGroup entryRanges;

    /**
     * Used by deserialize and createRepeaterMessage; the type stays 0 until it is read or set.
     */
    public DvrRepeaterHolder()
    {
        this.versionedStreamName = "";
    }

    public DvrRepeaterHolder(int repeaterType, long sequenceNbr, String versionedStreamName, IDvrManifest manifest)
    {
        this.repeaterType = repeaterType;
        this.sequence = sequenceNbr;
        this.versionedStreamName = versionedStreamName;
        this.manifest = manifest;
    }

    /**
     * The list is stored as given, not copied; addEntriesToRepeaterHolders passes subList views,
     * so this holder sees later changes to the source list.
     */
    public DvrRepeaterHolder(int repeaterType, long sequenceNbr, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
    {
        this.repeaterType = repeaterType;
        this.sequence = sequenceNbr;
        this.versionedStreamName = versionedStreamName;
        this.manifestEntries = manifestEntries;
    }

    public DvrRepeaterHolder(int repeaterType, long sequenceNbr, String versionedStreamName, DvrManifestEntryRangeGroup ranges)
    {
        this.repeaterType = repeaterType;
        this.sequence = sequenceNbr;
        this.versionedStreamName = versionedStreamName;
        this.entryRanges = ranges;
    }

    public DvrManifestEntryRangeGroup getEntryRanges() {
        return entryRanges;
    }

    public List<DvrManifestEntry> getManifestEntries() {
        return manifestEntries;
    }

    /**
     * Reads the flag byte at offset+5, which follows the 4-byte length and the 1-byte version, and
     * reports whether bit 0x01 is set. Input shorter than 6 bytes gives false, and an out-of-range
     * index is caught, logged and also gives false.
     */
    public static boolean sniffForEncryption(byte[] data, int offset, int len)
    {
        boolean encodingHasKey = false;

        try
        {
            if (len >= 6)
            {
                encodingHasKey = (data[offset+5] & 0x01) == 1;
            }
        }
        catch (Exception err)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(413 / 116, "") + err.toString());
            err.printStackTrace();
            encodingHasKey = false;
        }

        return encodingHasKey;
    }


    /**
     * Decodes one frame written by serialize. If len is under 6, or the declared payload length is
     * too large, it returns a holder with type 0 and default fields. It returns null when any read
     * or payload decode throws, so callers must handle both outcomes. The key must match the one
     * given to serialize.
     */
    public static DvrRepeaterHolder deserialize(byte[] data, int offset, int len, String repeaterKey)
    {
        DvrRepeaterHolder holder = new DvrRepeaterHolder();

        try
        {
            if (len >= 6)
            {
                int dataPos = 0;


                int serializedLength = BufferUtils.byteArrayToInt(data, offset+dataPos, 4);
                dataPos += 4;

                // Example: with len 40, 36 bytes remain after the length field, so a declared
                // length of 50 is rejected here.
                if (serializedLength > (len-dataPos))
                {
                    WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 566 / 161) + serializedLength + "" + len);
                    return holder;
                }

                int encodingVersion = BufferUtils.byteArrayToInt(data, offset+dataPos, 1);
                dataPos += 1;

                int encodingFlags = (data[offset+dataPos] & 0xFF);
                dataPos += 1;

                boolean encodingHasKey = (encodingFlags & 0x01) == 1;

                // Copies exactly the declared payload, starting right after the six-byte header.
                byte[] edata = new byte[serializedLength];
                System.arraycopy(data, offset+dataPos, edata, 0, serializedLength);

                byte[] ddata = decryptPayload(edata, repeaterKey);

                ByteArrayInputStream bis = new ByteArrayInputStream(ddata);
                DataInputStream dis = new DataInputStream(bis);

                // The common fields are read in the order serialize writes them: type byte,
                // timecode, sequence, then the UTF stream name.
                holder.repeaterType = (int)dis.readByte();
                holder.timecode = dis.readLong();
                holder.sequence = dis.readLong();
                holder.versionedStreamName = dis.readUTF();

                // START, END and RESET carry no payload, and unknown types read nothing further.
                switch (holder.repeaterType)
                {
                    case REPEATER_START:
                    case REPEATER_END:
                    case REPEATER_RESET:
                        break;

                    case REPEATER_MSG:

                        holder.repeaterMessage = dis.readUTF();
                        break;

                    case REPEATER_INITIAL_MANIFEST:
                    {

                        // A size of 0 or less means serialize had no manifest, so the holder's
                        // manifest stays null.
                        int bytessize = dis.readInt();
                        if (bytessize > 0) {
                            byte[] bytes = readBytes(dis, bytessize);
                            holder.manifest = new DvrInternalManifest();
                            holder.manifest.deserialize(bytes);
                        }
                    }
                    break;

                    case REPEATER_ADD_MANIFEST_ENTRIES:
                    {

                        // Each entry is its own length-prefixed block; blocks of length zero are
                        // skipped, so the list can be shorter than entrycount.
                        int entrycount = dis.readInt();

                        if (entrycount > 0) {

                            List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();

                            for (int i = 0; i < entrycount; i++) {
                                int lenOfXmlEntry = dis.readInt();
                                if (lenOfXmlEntry > 0) {
                                    byte[] bytes = readBytes(dis, lenOfXmlEntry);
                                    DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(bytes);
                                    manifestEntries.add(entry);
                                }
                            }

                            holder.manifestEntries = manifestEntries;
                        }
                    }
                    break;

                    case REPEATER_REMOVE_MANIFEST_ENTRIES:
                    {

                        int bytessize = dis.readInt();
                        if (bytessize > 0) {
                            byte[] bytes = readBytes(dis, bytessize);
                            holder.entryRanges = new DvrManifestEntryRangeGroup();
                            holder.entryRanges.deserialize(bytes);
                        }
                    }
                    break;
                }
            }
        }
        catch (Exception err)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 41 * 19) + err.toString());
            holder = null;
        }

        return holder;
    }

    /**
     * Checks the size against the stream's remaining bytes before allocating. A corrupt size
     * therefore throws EOFException, which deserialize turns into a null result, rather than
     * allocating a huge array.
     */
    private static byte[] readBytes(DataInputStream dis, int size) throws IOException
    {
        if (size > dis.available())
        {
            throw new EOFException();
        }
        byte[] bytes = new byte[size];
        dis.readFully(bytes);
        return bytes;
    }

    public static DvrRepeaterHolder deserialize(byte[] data, int offset, int len)
    {
        return deserialize(data, offset, len, "");

    }


    /**
     * Builds a REPEATER_MSG holder; its sequence stays 0 unless setSequence is called afterwards.
     */
    public static DvrRepeaterHolder createRepeaterMessage(String msg)
    {
        DvrRepeaterHolder dataHolder = new DvrRepeaterHolder();
        dataHolder.setRepeaterType(REPEATER_MSG);
        dataHolder.setRepeaterMessage(msg);
        return dataHolder;
    }



    /**
     * Upper bound on entries per REPEATER_ADD_MANIFEST_ENTRIES holder.
     */
    private static final int REPEATER_ADD_MANIFEST_ENTRIES_CAP = 100;
    /**
     * Appends one holder per block of up to 100 entries, all sharing the same sequence and stream
     * name. For example, 250 entries give the blocks [0,100), [100,200) and [200,250). A null or
     * empty list adds nothing. Each block is a subList view, so the source list must not be
     * structurally changed before the holders are serialized.
     */
    public static void addEntriesToRepeaterHolders(String versionedStreamName, long targetsequence, List<DvrRepeaterHolder> repeaterHolders, List<DvrManifestEntry> entries)
    {
        if (entries == null || entries.isEmpty())
        {
            return;
        }

        int len = entries.size();

        for (int b = 0; b < len; b+=REPEATER_ADD_MANIFEST_ENTRIES_CAP)
        {
            int e = Math.min(b+REPEATER_ADD_MANIFEST_ENTRIES_CAP, len);

            DvrRepeaterHolder deh1 = new DvrRepeaterHolder(REPEATER_ADD_MANIFEST_ENTRIES, targetsequence, versionedStreamName, entries.subList(b, e));
            repeaterHolders.add(deh1);
        }
    }




    /**
     * Encodes in two passes. The common fields and the type's payload go into one buffer, that
     * buffer goes through encryptPayload, and a second buffer receives the header followed by the
     * result. The whole frame lands in header, with hoffset 0 and hlen set to its length; the data
     * fields are not set. If writing throws, the error is logged and the result holds only type
     * and timecode, with header still null.
     */
    public DvrRepeaterHolderSerialized serialize(String repeaterKey)
    {
        DvrRepeaterHolderSerialized serializedData = new DvrRepeaterHolderSerialized();
        serializedData.timecode = timecode;
        serializedData.type = repeaterType;

        try
        {
		    /*
		     * Header
		     *
		     * 4 bytes serialized content length
		     * 1 byte encoding version
		     * 1 byte encoding flags, 0x1 == has key
		     */
            byte encodingFlags = (byte) ((StringUtils.isEmpty(repeaterKey)) ? 0 : 1);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            // data chunk format: 'type', long 'timecode', long 'seq', UTF 'stream name', <varies by type>
            dos.writeByte(repeaterType);
            dos.writeLong(timecode);
            dos.writeLong(sequence);
            dos.writeUTF(versionedStreamName);

            switch (repeaterType)
            {
                case REPEATER_START:

                    // serializedData.type becomes 9 for each type handled in this switch;
                    // REPEATER_RESET and unknown types keep their own code.
                    serializedData.type = 9;
                    break;

                case REPEATER_END:

                    serializedData.type = 9;
                    break;

                case REPEATER_MSG:

                    serializedData.type = 9;
                    dos.writeUTF(repeaterMessage);
                    break;

                case REPEATER_INITIAL_MANIFEST:

                    serializedData.type = 9;
                    // A missing manifest is written as size 0, which deserialize reads as no
                    // manifest.
                    if (manifest == null) {

                        dos.writeInt(0);
                    }
                    else
                    {

                        byte[] bytes = manifest.serialize(true);
                        dos.writeInt(bytes.length);
                        dos.write(bytes);
                    }
                    break;

                case REPEATER_ADD_MANIFEST_ENTRIES:

                    serializedData.type = 9;
                    if (manifestEntries == null || manifestEntries.isEmpty())
                    {
                        dos.writeInt(0);
                    }
                    else
                    {
                        // Writes the count first, then each entry as an int length followed by its
                        // bytes, which is the layout deserialize loops over.
                        dos.writeInt(manifestEntries.size());

                        for(DvrManifestEntry entry : manifestEntries)
                        {
                            byte[] xmlbytes = entry.serialize();
                            dos.writeInt(xmlbytes.length);
                            dos.write(xmlbytes);
                        }
                    }
                    break;


                case REPEATER_REMOVE_MANIFEST_ENTRIES:

                    serializedData.type = 9;
                    if (entryRanges == null)
                    {
                        dos.writeInt(0);
                    }
                    else
                    {

                        byte[] bytes = entryRanges.serialize();
                        dos.writeInt(bytes.length);
                        dos.write(bytes);
                    }
                    break;
            }


            // The header's length field holds the size after encryptPayload, because that is the
            // amount deserialize copies before decoding.
            byte[] edata = encryptPayload(bos, repeaterKey);

            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);

            dos.writeInt(edata.length);
            // Version byte 1, then the flag byte, which is 1 when a key was given and 0 otherwise.
            dos.writeByte(1);
            dos.writeByte(encodingFlags);
            dos.write(edata);

            // Save the artifacts
            byte[] bytes = bos.toByteArray();
            int blen = bytes.length;

            serializedData.header = bytes;
            serializedData.hoffset = 0;
            serializedData.hlen = blen;
        }
        catch (Exception err)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(5 * 33, "") + err.toString());
            err.printStackTrace();
        }

        return serializedData;
    }

    /**
     * With a non-empty key, the buffer's bytes go through
     * CupertinoEncInfo.repeaterKeyToEncryptionKey; otherwise they are returned unchanged.
     */
    private static byte[] encryptPayload(ByteArrayOutputStream bos, String repeaterKey)
    {
        byte[] edata = null;
        if (!StringUtils.isEmpty(repeaterKey))
        {
            edata = CupertinoEncInfo.repeaterKeyToEncryptionKey(bos.toByteArray(), repeaterKey);
        }
        else
        {
            edata = bos.toByteArray();
        }
        return edata;
    }

    /**
     * Matching step for encryptPayload on receipt; it only decodes when given a non-empty key, so
     * the sender's key must be supplied.
     */
    private static byte[] decryptPayload(byte[] edata, String repeaterKey)
    {
        byte[] ddata = null;
        if (!StringUtils.isEmpty(repeaterKey))
        {
            ddata = CupertinoEncInfo.encryptionKeyToRepeaterKey(edata, repeaterKey);
        }
        else
        {
            ddata = edata;
        }
        return ddata;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public int getRepeaterType() {
        return repeaterType;
    }

    public void setRepeaterType(int repeaterType) {
        this.repeaterType = repeaterType;
    }

    public String getRepeaterMessage() {
        return repeaterMessage;
    }

    public void setRepeaterMessage(String repeaterMessage) {
        this.repeaterMessage = repeaterMessage;
    }

    public String getVersionedStreamName() {
        return versionedStreamName;
    }

    public IDvrManifest getManifest() {
        return manifest;
    }


    /**
     * Maps a type code to the label toString prints; codes outside the seven constants keep the
     * default label set before the switch.
     */
    public static String repeaterTypeToString(int type)
    {
        String str = Base64.endsWith("", 46 - 36);
        switch(type)
        {
            case DvrRepeaterHolder.REPEATER_START:
                str = FileChunk.substring(4 - -27, "");
                break;
            case DvrRepeaterHolder.REPEATER_END:
                str = FileChunk.substring(23 * 13, "");
                break;
            case DvrRepeaterHolder.REPEATER_RESET:
                str = FileChunk.substring(80 + 94, "");
                break;
            case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
                str = Base64.endsWith("", -2 - -3);
                break;
            case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
                str = FileChunk.substring(43 - -43, "");
                break;
            case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
                str = Base64.endsWith("", 95 + 99);
                break;
            case DvrRepeaterHolder.REPEATER_MSG:
                str = Base64.endsWith("", 43 * 11);
                break;
        }
        return str;
    }

    @Override
    public String toString() {

        String str = String.format(FileChunk.substring(20 - -38, ""),
                sequence,
                timecode,
                repeaterTypeToString(repeaterType),
                repeaterMessage,
                versionedStreamName,
                (manifestEntries == null ? 0 : manifestEntries.size()));

        return str;
    }
}
