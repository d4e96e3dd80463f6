/*
 * Declares a JNA binding to four native functions that read, write, write permissions for, and
 * free a per-path metadata record. It also declares the Structure that mirrors that record's C
 * layout. The write functions return a byte status.
 */
package com.renrilin.jna.mac;

import com.renrilin.jna.types.UnsignedPrimitives;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public interface MacMetadataLibrary extends Library {
    MacMetadataLibrary.c42_metadata_v4 c42_read_metadata(String path, boolean flag);

    byte c42_write_metadata(String path, MacMetadataLibrary.c42_metadata_v4 metadata);

    byte c42_write_permissions(String path, MacMetadataLibrary.c42_metadata_v4 metadata);

    void c42_metadata_v4_free(MacMetadataLibrary.c42_metadata_v4 metadata);

    public static class c42_metadata_v4 extends Structure {
        public long creationDate;
        public long contentModificationDate;
        public long attributeModificationDate;
        public byte isPackage;
        public byte isHidden;
        public byte hasHiddenExtension;
        public long labelNumber;
        /**
         * uid, gid and mode use unsigned wrapper types matching 32-bit and 16-bit native fields.
         */
        public UnsignedPrimitives.uint32_t uid;
        public UnsignedPrimitives.uint32_t gid;
        public UnsignedPrimitives.uint16_t mode;
        /**
         * A raw native pointer; JNA does not read the text it points to automatically.
         */
        public Pointer aclText;

        public c42_metadata_v4() {
        }

        /**
         * JNA lays out the fields in this order, so the list must match the native declaration; a
         * renamed or reordered field without a matching change here breaks the mapping.
         */
        protected List<String> getFieldOrder() {
            return Arrays.asList("creationDate", "contentModificationDate", "attributeModificationDate", "isPackage", "isHidden", "hasHiddenExtension", "labelNumber", "uid", "gid", "mode", "aclText");
        }

        /**
         * Maps the structure onto existing native memory at p instead of allocating new memory.
         */
        public c42_metadata_v4(Pointer p) {
            super(p);
        }

        protected MacMetadataLibrary.c42_metadata_v4.ByReference newByReference() {
            return new MacMetadataLibrary.c42_metadata_v4.ByReference();
        }

        protected MacMetadataLibrary.c42_metadata_v4.ByValue newByValue() {
            return new MacMetadataLibrary.c42_metadata_v4.ByValue();
        }

        /**
         * Marks the structure as passed by copying its contents inline in calls.
         */
        public static class ByValue extends MacMetadataLibrary.c42_metadata_v4 implements Structure.ByValue {
            public ByValue() {
            }
        }

        /**
         * Marks the structure as passed by pointer in calls.
         */
        public static class ByReference extends MacMetadataLibrary.c42_metadata_v4 implements Structure.ByReference {
            public ByReference() {
            }
        }
    }
}
