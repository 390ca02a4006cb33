/*
 * Table of uppercase hex digits, where DIGITS[n] is the digit for nibble n.
 */
package sdk.internal.core.util;

/**
 * Hex digits, indexed by nibble value.
 */
public class Hex {

    public static final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
}
