/*
 * Value holder for the positions that ZipEocdParser.parseLayout reports for a bundle: where the
 * signing block starts, where the central directory begins and how long it is, where the EOCD
 * record sits, and the bytes BundleUnpacker parses as manifest JSON. unpack uses blockStart,
 * cdOffset, cdSize and eocdOffset to rebuild the zip's digest without the block.
 */
package com.zenlavan.bundlekit;

import com.zenlavan.container.HashHelpers;
import java.util.Arrays;

public final class ZipLayout {

    public final int blockStart;

    public final int cdOffset;

    public final int cdSize;

    public final int eocdOffset;

    /**
     * Compared by content: equals uses Arrays.equals and hashCode uses Arrays.hashCode, so two
     * layouts holding equal bytes in distinct arrays are equal.
     */
    public final byte[] value;

    public ZipLayout(int blockStart, int cdOffset, int cdSize, int eocdOffset, byte[] value) {
        super();
        this.blockStart = blockStart;
        this.cdOffset = cdOffset;
        this.cdSize = cdSize;
        this.eocdOffset = eocdOffset;
        this.value = value;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof ZipLayout) {
                ZipLayout other = (ZipLayout) o;
                if (this.blockStart == other.blockStart
                        && this.cdOffset == other.cdOffset
                        && this.cdSize == other.cdSize
                        && this.eocdOffset == other.eocdOffset
                        && Arrays.equals(this.value, other.value)) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        int result = Integer.hashCode(this.blockStart) * 31;
        result = HashHelpers.addInt(this.cdOffset, result, 31);
        result = HashHelpers.addInt(this.cdSize, result, 31);
        result = HashHelpers.addInt(this.eocdOffset, result, 31);
        return Arrays.hashCode(this.value) + result;
    }

    @Override
    public final String toString() {
        // Prints value as a list of signed decimal bytes through Arrays.toString, under the label
        // Layout.
        return "Layout(blockStart="
                + this.blockStart
                + ", cdOffset="
                + this.cdOffset
                + ", cdSize="
                + this.cdSize
                + ", eocdOffset="
                + this.eocdOffset
                + ", value="
                + Arrays.toString(this.value)
                + ")";
    }
}
