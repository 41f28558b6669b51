/*
 * Locates a zip's end-of-central-directory (EOCD) record, then checks and reads the signing block
 * that must sit directly before the central directory. parseLayout calls findEocdOffset to get the
 * EOCD position and reads the central directory's offset and size from it. It then checks the
 * block's trailing magic and its two matching size fields, and walks the block's length-prefixed
 * pairs to pull out the CAPS signer bytes. readUInt32LE and toIntChecked are the low-level readers
 * both methods share, and every malformed input ends in a BundleException.
 */
package com.zenlavan.bundlekit;

import kotlin.collections.ArraysKt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Finds the capsule signing block right in front of a zip's central directory and extracts its CAPS signer. */
public abstract class ZipEocdParser {
    /**
     * Compared against the 16 bytes that end exactly at the central directory offset.
     */
    public static final byte[] MAGIC = "Cap Sig Block 42".getBytes(StandardCharsets.UTF_8);

    public static int findEocdOffset(byte[] zip) {
        if (zip.length < 22) throw new BundleException("not a zip");
        // The EOCD record may be followed by a comment of at most 0xFFFF bytes.
        int scanStart = Math.max(0, zip.length - 22 - 0xFFFF);
        // Each sig is a guessed comment length. A candidate is accepted only if its signature
        // matches and its own comment-length field equals that guess; e.g. a 100-byte file with no
        // comment is found at offset 78 with sig 0.
        for (int sig = 0; sig <= zip.length - 22; sig++) {
            int eocdOffset = zip.length - 22 - sig;
            if (eocdOffset < scanStart) break;
            if (readUInt32LE(zip, eocdOffset) == 0x06054b50L) {
                int commentLen = (zip[eocdOffset + 20] & 0xFF) | ((zip[eocdOffset + 21] & 0xFF) << 8);
                if (commentLen == sig) return eocdOffset;
            }
        }
        throw new BundleException("zip EOCD not found");
    }

    public static ZipLayout parseLayout(byte[] zip) {
        int eocdOffset = findEocdOffset(zip);
        int cdOffset = toIntChecked("cdOffset", readUInt32LE(zip, eocdOffset + 16));
        int cdSize = toIntChecked("cdSize", readUInt32LE(zip, eocdOffset + 12));
        if (cdOffset < 32) {
            throw new BundleException("missing capsule signing block (unzip/rezip?)");
        }
        // Throws if cdOffset lies past the end of the array, before any bytes are copied.
        ArraysKt.copyOfRangeToIndexCheck(cdOffset, zip.length);
        if (!Arrays.equals(Arrays.copyOfRange(zip, cdOffset - MAGIC.length, cdOffset), MAGIC)) {
            throw new BundleException("missing capsule signing block (unzip/rezip?)");
        }
        // The block footer is an 8-byte little-endian size at cdOffset-24, followed by the magic.
        // The size must be at least 24 and leave room for the leading 8-byte size copy; e.g.
        // cdOffset 1000 and size 100 give blockStart 892, with pairs spanning 900 to 976.
        long blockSize = readUInt32LE(zip, cdOffset - 24) | (readUInt32LE(zip, cdOffset - 20) << 32);
        if (blockSize < 24 || blockSize > cdOffset - 8L) throw new BundleException("signing block size invalid");
        int blockStart = toIntChecked("blockStart", cdOffset - 8L - blockSize);
        if ((readUInt32LE(zip, blockStart) | (readUInt32LE(zip, blockStart + 4) << 32)) != blockSize) throw new BundleException("signing block size mismatch");
        if (cdOffset + cdSize != eocdOffset) throw new BundleException("zip central directory must immediately precede EOCD");
        int p = blockStart + 8;
        int end = cdOffset - 24;
        byte[] signerDer = null;
        // Each pair is an 8-byte length, then a 4-byte ID and a value filling the rest of that
        // length; a later signer pair overwrites an earlier one.
        while (p + 12 <= end) {
            long pairLen = readUInt32LE(zip, p) | (readUInt32LE(zip, p + 4) << 32);
            if (pairLen < 4 || p + 8L + pairLen > end) throw new BundleException("signing block pair truncated");
            int id = toIntChecked("pairId", readUInt32LE(zip, p + 8));
            if (id == 0x53504143) {
                ArraysKt.copyOfRangeToIndexCheck((int) (p + 8 + pairLen), zip.length);
                signerDer = Arrays.copyOfRange(zip, p + 12, (int) (p + 8 + pairLen));
            }
            p += (int) (8 + pairLen);
        }
        // Leftover bytes fewer than a 12-byte pair header leave p short of end.
        if (p != end) throw new BundleException("signing block has trailing garbage");
        if (signerDer == null) throw new BundleException("no CAPS signer in signing block");
        return new ZipLayout(blockStart, cdOffset, cdSize, eocdOffset, signerDer);
    }

    /**
     * Rejects negative values as well as values above Integer.MAX_VALUE, reporting both as "too
     * large".
     */
    public static int toIntChecked(String name, long value) {
        if (value < 0L || value > 2147483647L) {
            throw new BundleException(name.concat(" too large"));
        }
        return (int) value;
    }

    /**
     * Each byte is masked into a long so the result stays unsigned, from 0 to 0xFFFFFFFF.
     */
    public static long readUInt32LE(byte[] bytes, int offset) {
        return ((long) bytes[offset] & 0xFF)
                | (((long) bytes[offset + 1] & 0xFF) << 8)
                | (((long) bytes[offset + 2] & 0xFF) << 16)
                | (((long) bytes[offset + 3] & 0xFF) << 24);
    }

}
