package com.soltador.utilities;

/**
 * Parses numbers typed by the user without throwing.
 */
public final class SafeConverter {

    private SafeConverter() {
    }

    /**
     * Parses text as a float. Both '.' and ',' are accepted as decimal separator, so "1,5" and
     * "1.5" both give 1.5. Null, empty or unparsable text, such as "-" or ".", gives 0.
     */
    public static float safeStringToFloat(String text) {
        if (text == null) {
            return 0f;
        }
        String normalized = text.trim().replace(',', '.');
        if (normalized.isEmpty()) {
            return 0f;
        }
        try {
            return Float.parseFloat(normalized);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }
}
