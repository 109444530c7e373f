/*
 * Tests that every bit of flag is set in value: hasFlag(6, 2) is true, hasFlag(6, 3) false.
 */
package me.freecall.callindia.util;

public class FlagUtils {
    public static final boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }
}
