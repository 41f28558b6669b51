/*
 * Immutable value with seven fields, in constructor order top, bottom, left, right, width, height,
 * density. equals compares every field, and compares density through Float.compare, so two NaN
 * densities count as equal while 0.0f and -0.0f differ.
 */
package com.zenlavan.container.bridge;

import com.zenlavan.container.HashHelpers;
/** Safe-area insets together with the screen size and density. */
public final class SafeAreaInsets {
    public final int bottom;
    public final int height;
    public final int left;
    public final int right;
    public final int top;
    public final int width;
    public final float density;

    public SafeAreaInsets(int top, int bottom, int left, int right, int width, int height, float density) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    @Override
    public final int hashCode() {
        // Folds top through height, in that order, via HashHelpers.addInt with factor 31, then
        // adds the density hash.
        return Float.hashCode(this.density) + HashHelpers.addInt(this.height, HashHelpers.addInt(this.width, HashHelpers.addInt(this.right, HashHelpers.addInt(this.left, HashHelpers.addInt(this.bottom, Integer.hashCode(this.top) * 31, 31), 31), 31), 31), 31);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SafeAreaInsets)) {
            return false;
        }
        SafeAreaInsets that = (SafeAreaInsets) other;
        return this.top == that.top && this.bottom == that.bottom && this.left == that.left && this.right == that.right && this.width == that.width && this.height == that.height && Float.compare(this.density, that.density) == 0;
    }

    @Override
    public final String toString() {
        // Printed under the name SafeArea rather than the class name.
        return "SafeArea(top=" + top + ", bottom=" + bottom + ", left=" + left + ", right=" + right + ", width=" + width + ", height=" + height
                + ", density=" + density + ")";
    }
}
