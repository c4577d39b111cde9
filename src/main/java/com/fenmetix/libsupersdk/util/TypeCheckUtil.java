package com.fenmetix.libsupersdk.util;

public class TypeCheckUtil {
    /**
     * True when the text is a whole number that fits in an int.
     */
    public static boolean checkIsInt(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
