/*
 * An immutable page of AbilitySecurity records, with its current page number, page size and total
 * count, compared by value. equals is true for the same instance, or for another PageResult with
 * an equal list and matching ints. hashCode folds the same four fields, so equal pages get equal
 * hashes. toString prints them under the label Page.
 */
package com.zenlavan.container.security;

import com.zenlavan.container.HashHelpers;
import java.util.List;

public final class PageResult {

    public final List<AbilitySecurity> records;
    public final int current;
    public final int size;
    public final int total;

    public PageResult(List<AbilitySecurity> records, int current, int size, int total) {
        this.records = records;
        this.current = current;
        this.size = size;
        this.total = total;
    }


    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof PageResult) {
                PageResult dataClassObj = (PageResult) obj;
                // List equality checks elements in order, so the same records in a different order
                // make two pages unequal; a null records list makes both equals and hashCode
                // throw.
                if (this.records.equals(dataClassObj.records) &&
                        this.current == dataClassObj.current &&
                        this.size == dataClassObj.size &&
                        this.total == dataClassObj.total) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each step multiplies by 31 and adds the next field, following the same field order that
        // equals compares.
        int hashCode = records.hashCode() * 31;
        int hashCodeReceiver = HashHelpers.addInt(current, hashCode, 31);
        int hashCodeReceiver2 = HashHelpers.addInt(size, hashCodeReceiver, 31);
        return Integer.hashCode(total) + hashCodeReceiver2;
    }

    @Override
    public final String toString() {
        return "Page(records=" + this.records + ", current=" + this.current + ", size=" + this.size + ", total=" + this.total + ")";
    }
}
