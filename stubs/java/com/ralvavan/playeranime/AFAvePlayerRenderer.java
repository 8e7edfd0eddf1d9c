/*
 * Stand-in: the OpenGL renderer of the animated comic player is not rebuilt. Only the colour
 * conversion that AFAveScene uses is here.
 */
package com.ralvavan.playeranime;

public class AFAvePlayerRenderer {

    /**
     * "#RRGGBB" or "#AARRGGBB" ("#" and "0x" optional) to {red, green, blue, alpha} in 0..1, e.g.
     * "#FF8000" gives {1, 0.502, 0, 1}. Null when the text is not such a colour.
     */
    public static float[] hexaTofloatColor(String hex) {
        if (hex == null) {
            return null;
        }
        String digits = hex.trim();
        if (digits.startsWith("#")) {
            digits = digits.substring(1);
        } else if (digits.startsWith("0x") || digits.startsWith("0X")) {
            digits = digits.substring(2);
        }
        if (digits.length() != 6 && digits.length() != 8) {
            return null;
        }
        long value;
        try {
            value = Long.parseLong(digits, 16);
        } catch (NumberFormatException e) {
            return null;
        }
        int alpha = digits.length() == 8 ? (int) ((value >> 24) & 0xFF) : 0xFF;
        return new float[] {
                ((value >> 16) & 0xFF) / 255f,
                ((value >> 8) & 0xFF) / 255f,
                (value & 0xFF) / 255f,
                alpha / 255f };
    }
}
