/*
 * Escapes a string one character at a time, with each subclass giving a replacement array or null
 * for each char. escape scans for the first char that needs a replacement and returns the input
 * unchanged if there is none. Otherwise escapeSlow builds a copy from that index, copying
 * unescaped runs in bulk and growing its buffer as needed.
 */
package com.fenmevio.common.escape;

public abstract class CharEscaper extends Escaper {

    /**
     * escapeSlow receives the index of the first escapable char. It starts with charsSkipped at 0,
     * so the scanned prefix is copied as the first unescaped run.
     */
    public String escape(String str) {
        int i = 0;
        for (int size = str.length(); i < size; ++i) {
            char c = str.charAt(i);
            char[] replacement = escape(c);
            if (replacement != null) {
                return escapeSlow(str, i);
            }
        }

        return str;
    }

    /**
     * Returning null keeps the char unchanged. An empty array deletes it.
     */
    protected abstract char[] escape(char c);

    protected final String escapeSlow(String s, int index) {
        int sSize = s.length();
        char[] dest = Platform.charBufferFromThreadLocal();
        int destSize = dest.length;
        int charsSkipped = 0;
        int destIndex = 0;

        for (int srcIndex = index; srcIndex < sSize; ++srcIndex) {
            char c = s.charAt(srcIndex);
            char[] replacement = escape(c);
            if (replacement != null) {
                int replaceSize = replacement.length;
                // charsSplit is the length of the unescaped run since the last replacement. For "a
                // b" with space escaped, at srcIndex 1 it is 1.
                int charsSplit = srcIndex - charsSkipped;
                int spaceNeeded = destIndex + charsSplit + replaceSize;
                if (destSize < spaceNeeded) {
                    // Grows with headroom of two slots per remaining source char. For example,
                    // with sSize 10, srcIndex 4 and spaceNeeded 8, destSize becomes 8 + 12 = 20.
                    destSize = spaceNeeded + 2 * (sSize - srcIndex);
                    dest = growBuffer(dest, destIndex, destSize);
                }

                if (charsSplit > 0) {
                    s.getChars(charsSkipped, srcIndex, dest, destIndex);
                    destIndex += charsSplit;
                }

                if (replaceSize > 0) {
                    System.arraycopy(replacement, 0, dest, destIndex, replaceSize);
                    destIndex += replaceSize;
                }

                charsSkipped = srcIndex + 1;
            }
        }

        // Copies the tail after the last replacement, which the loop never copies.
        int charsLeft = sSize - charsSkipped;
        if (charsLeft > 0) {
            int spaceNeeded = destIndex + charsLeft;
            if (destSize < spaceNeeded) {
                dest = growBuffer(dest, destIndex, spaceNeeded);
            }

            s.getChars(charsSkipped, sSize, dest, destIndex);
            destIndex = spaceNeeded;
        }

        return new String(dest, 0, destIndex);
    }

    /**
     * Only the first index chars are already filled, so only those are copied into the larger
     * array.
     */
    private static char[] growBuffer(char[] dest, int index, int size) {
        char[] copy = new char[size];
        if (index > 0) {
            System.arraycopy(dest, 0, copy, 0, index);
        }

        return copy;
    }

    protected CharEscaper() {
    }
}
