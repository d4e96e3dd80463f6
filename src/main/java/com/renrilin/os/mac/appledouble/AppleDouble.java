/*
 * Builds and rewrites the ._ companion of a data file: a 26-byte header, a table of 12-byte entry
 * records, then each entry's bytes. Adding an entry parses any existing non-empty dot file into a
 * TreeSet keyed by entry id, swaps in the new entry, and writes the whole set again with fresh
 * offsets. Resource fork bytes are never buffered: the entry is written with only its length, and
 * the fork file is then streamed onto the end.
 */
package com.renrilin.os.mac.appledouble;

import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.TreeSet;

/**
 * Utility to read and write ._ AppleDouble files, which hold entries such as the Finder info and the resource fork of a
 * data file.
 */
public final class AppleDouble {

    private static final Logger log = LoggerFactory.getLogger(AppleDouble.class);

    public static final String DOT_UNDERSCORE_PREFIX = "._";
    /**
     * Header magic; readEntries rejects a file whose first int differs.
     */
    private static final int MAGIC_NUMBER = 333319; // = 0x00051607
    private static final int VERSION_NUMBER = 131072; // = 0x00020000
    /**
     * Written as-is into the header's 16 reserved bytes.
     */
    private static final byte[] FILLER = new byte[16]; // = 16 0 bytes
    /**
     * 4 magic + 4 version + 16 filler + 2 entry count = 26 bytes.
     */
    private static final int FILE_HEADER_LEN = 26;
    private static final int ENTRY_HEADER_LEN = 12;
    private static FileUtilityService fileUtilityService = new FileUtilityService();                           

    // @formatter:off
    /*
	ULONG      MagicNumber;
	ULONG      VersionNumber;
	BYTE       FilerString[16];
	USHORT     NumberOfEntries;
    ENT        data[];
	UC        DataFork[];
	UC        ResourceFork[];

    ENT:
    ULONG EntryID;
    ULONG Offset; // from the beginning of the file
    ULONG Length;
    */
    // @formatter:on

    public interface EntryId {
        /**
         * These values are written as each table record's id and also fix the order in which
         * entries are laid out.
         */
        public static final int DATA_FORK = 0x00000001;
        public static final int RESOURCE_FORK = 0x00000002;
        public static final int FILE_NAME = 0x00000003;
        public static final int COMMENT = 0x00000004;
        public static final int BW_ICON = 0x00000005;
        public static final int COLOR_ICON = 0x00000006;
        // note: no EntryId for 0x00000007
        public static final int FILE_DATES = 0x00000008;
        public static final int FINDER_INFO = 0x00000009;
        public static final int MAC_FILE_INFO = 0x0000000A;
        public static final int PRODOS_FILE_INFO = 0x0000000B;
        public static final int MSDOS_FILE_INFO = 0x0000000C;
        public static final int AFP_SHORT_NAME = 0x0000000D;
        public static final int AFP_FILE_INFO = 0x0000000E;
        public static final int AFP_DIR_ID = 0x0000000F;
    }

    public static File addEntry(File dataFile, int entryId, byte[] entryData) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("addEntry for dataFile=" + dataFile + ",  entryId=" + entryId + ", entryData.length=" + entryData.length);
        }
        // With assertions on, Finder info must be exactly 32 bytes. The -1 length is ignored
        // because the data supplies the length.
        assert (entryId == EntryId.FINDER_INFO) ? (entryData.length == 32) : true;
        return addEntry(dataFile, entryId, entryData, -1);
    }

    public static File addResouceData(File dataFile, File resourceData) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("addResouceData for dataFile=" + dataFile + ",  resourceData=" + resourceData + "; length="
                    + resourceData.length());
        }
        // Entry lengths are ints, so a larger fork cannot be described in the table and would
        // overflow the cast below.
        if (resourceData.length() > Integer.MAX_VALUE) {
            throw new RuntimeException("Resource data TOO LARGE resourceData.length()=" + resourceData.length() + "; "
                    + resourceData);
        }
        // Null data with an explicit length reserves the table slot and offset but adds no bytes,
        // so the written file ends where the fork should start.
        File dotFile = addEntry(dataFile, EntryId.RESOURCE_FORK, null, (int) resourceData.length());
        // This must follow addEntry, because write deletes and recreates the dot file, which would
        // drop bytes appended earlier.
        appendData(resourceData, dotFile);
        return dotFile;
    }

    private static File addEntry(File dataFile, int entryId, byte[] entryData, int length) throws IOException {
        assert (entryId == EntryId.FINDER_INFO) ? (entryData.length == 32) : true;
        TreeSet<Entry> entries = new TreeSet<Entry>();
        File dotFile = getDotUnderscoreFile(dataFile);
        // A missing or empty dot file starts from an empty set. A bad magic or version aborts with
        // a RuntimeException.
        if (dotFile.exists() && dotFile.length() > 0) {
            // read in this AppleDouble file in order to add a new entry to it
            entries = readEntries(dotFile);
        }

        Entry entry;
        if (entryData != null) {
            entry = new Entry(entryId, entryData);
        } else {
            entry = new Entry(entryId);
            entry.length = length;
        }
        // TreeSet.add keeps an existing equal element, so the old entry with this id is removed
        // first.
        entries.remove(entry);
        entries.add(entry);

        write(dotFile, entries);

        return dotFile;
    }

    private static void write(File dotFile, TreeSet<Entry> entries) throws IOException {

        ByteBuffer header = ByteBuffer.allocate(FILE_HEADER_LEN);
        ByteBuffer entryHeader = ByteBuffer.allocate(ENTRY_HEADER_LEN);
        // Example: Finder info of 32 bytes plus a data-less resource fork of length 100 gives 26 +
        // 2*12 + 32 = 82 bytes.
        int outputLength = getOutputLength(entries);
        ByteBuffer bytesToWrite = ByteBuffer.allocate(outputLength);
        int numEntries = entries.size();

        // write the file header
        header.putInt(MAGIC_NUMBER);
        header.putInt(VERSION_NUMBER);
        header.put(FILLER);
        header.putShort((short) numEntries);
        // flip limits the buffer to what was written, so put copies exactly the header bytes.
        header.flip();
        bytesToWrite.put(header);

        // write the entry table
        int offset = FILE_HEADER_LEN + (numEntries * ENTRY_HEADER_LEN);
        // Offsets are absolute and follow set order. In the example, Finder info (id 9) gets 26 +
        // 24 = 50 and the fork gets 82, where the appended bytes begin.
        for (Entry entry : entries) {
            entryHeader.clear();
            entry.offset = offset;
            entryHeader.putInt(entry.entryId).putInt(entry.offset).putInt(entry.length);
            entryHeader.flip();
            bytesToWrite.put(entryHeader);
            offset += entry.length;
        }

        // write the data
        for (Entry entry : entries) {
            // Entries without in-memory data, such as a resource fork about to be appended, add no
            // bytes here.
            if (entry.data != null) {
                bytesToWrite.put(entry.data);
            }
        }

        bytesToWrite.flip();
        // The old content is already held in entries, so the file is removed before the new bytes
        // are written.
        dotFile.delete();
        fileUtilityService.writeBytes(dotFile.getAbsolutePath(), bytesToWrite);
    }

    private static void appendData(File inputFile, File outputFile) throws IOException {
        try (FileInputStream fis = fileUtilityService.newFileInputStream(inputFile); RandomAccessFile raf =
                fileUtilityService.newRandomAccessFile(outputFile, "rw"); FileChannel in = fis.getChannel(); FileChannel out =
                raf.getChannel();) {
            // append to the end of the file
            out.position(out.size());
            // Copies the input from its start onto the end of the dot file. The returned count is
            // only logged.
            long numBytes = in.transferTo(0, inputFile.length(), out);
            log.trace("Transferred numBytes={} from {} to {}", numBytes, inputFile, outputFile);
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * Throws if the magic or version differs. Every entry's data is read, the resource fork's too,
     * so that a rewrite keeps it.
     */
    private static TreeSet<Entry> readEntries(File dotFile) throws IOException {
        byte[] bytes = fileUtilityService.readBytes(dotFile.getAbsolutePath());
        ByteBuffer buf = ByteBuffer.wrap(bytes);

        // read in the header
        int readMagicNumber = buf.getInt();
        if (readMagicNumber != MAGIC_NUMBER) {
            throw new RuntimeException("Invalid magicNumber!");
        }
        int readVersionNumber = buf.getInt();
        if (readVersionNumber != VERSION_NUMBER) {
            throw new RuntimeException("Invalid versionNumber!");
        }
        buf.position(buf.position() + FILLER.length);
        int numEntries = buf.getShort();

        // read in the entry headers
        TreeSet<Entry> entries = new TreeSet<Entry>();
        for (int i = 0; i < numEntries; i++) {
            int entryId = buf.getInt();
            int offset = buf.getInt();
            int length = buf.getInt();
            Entry entry = new Entry(entryId, offset, length);
            entries.add(entry);
        }

        // fill in the data
        for (Entry entry : entries) {
            buf.position(entry.offset);
            byte[] data = new byte[entry.length];
            buf.get(data);
            entry.data = data;
        }

        return entries;
    }

    private static int getOutputLength(TreeSet<Entry> entries) {
        int outputLength = FILE_HEADER_LEN;
        outputLength += entries.size() * ENTRY_HEADER_LEN;
        for (Entry entry : entries) {
            if (entry.data != null) {
                outputLength += entry.data.length;
            }
        }
        return outputLength;
    }

    public static File getDotUnderscoreFile(File dataFile) {
        // The dot file name is built by FileUtilityService.prepend with the ._ prefix.
        return fileUtilityService.newFile(fileUtilityService.prepend(dataFile, DOT_UNDERSCORE_PREFIX));
    }

    /**
     * One AppleDouble entry: its id, its offset and length in the file, and its bytes when held in
     * memory.
     */
    private static class Entry implements Comparable<Entry> {
        int entryId;
        int offset, length;
        byte[] data;

        public Entry(int entryId) {
            this.entryId = entryId;
        }

        /**
         * Length comes from the data, so the table record matches the bytes written.
         */
        public Entry(int entryId, byte[] data) {
            this.entryId = entryId;
            this.data = data;
            this.length = data.length;
        }

        public Entry(int entryId, int offset, int length) {
            this.entryId = entryId;
            this.offset = offset;
            this.length = length;
        }

        /**
         * This reverses numeric order, so the set runs from highest id to lowest; for example,
         * comparing 9 with 2 gives -1. Equality by id alone is what lets addEntry replace an
         * entry.
         */
        @Override
        public int compareTo(Entry o) {
            int first = entryId, second = o.entryId;
            return (second < first) ? -1 : (second == first) ? 0 : 1;
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append(getClass().getSimpleName()).append('@').append(hashCode()).append("[ ");
            buffer.append("entryId = ").append(entryId).append(", offset = ").append(offset).append(", length = ")
            .append(length).append(", data = ").append(ByteArray.toString(data));
            buffer.append("]");
            return buffer.toString();
        }

    }
}
