// Stand-in for the TC string writer inside Google User Messaging Platform (com.google.android.ump): encodes an IAB TCF v2 core segment.
package com.google.android.ump;

import android.util.Base64;

import java.util.BitSet;
import java.util.Locale;
import java.util.SortedSet;

final class TCStringEncoder {
    static final int CMP_ID = 300;
    private static final int CMP_VERSION = 2;
    private static final int CONSENT_SCREEN = 1;
    /**
     * A fixed vendor list version, while real UMP writes the version of the Global Vendor List it
     * actually used.
     */
    private static final int VENDOR_LIST_VERSION = 100;
    private static final int TCF_POLICY_VERSION = 4;
    private static final int PURPOSE_COUNT = 24;

    private final BitSet bits = new BitSet();
    private int length;

    private TCStringEncoder() {
    }

    static String encode(
        long timeMillis,
        String language,
        SortedSet<Integer> purposeConsents,
        SortedSet<Integer> purposeLegitimateInterests,
        SortedSet<Integer> vendorConsents,
        SortedSet<Integer> vendorLegitimateInterests
    ) {
        TCStringEncoder encoder = new TCStringEncoder();
        long deciseconds = timeMillis / 100;
        encoder.write(2, 6);
        encoder.write(deciseconds, 36);
        encoder.write(deciseconds, 36);
        encoder.write(CMP_ID, 12);
        encoder.write(CMP_VERSION, 12);
        encoder.write(CONSENT_SCREEN, 6);
        encoder.writeLetters(language);
        encoder.write(VENDOR_LIST_VERSION, 12);
        encoder.write(TCF_POLICY_VERSION, 6);
        encoder.write(1, 1); // service specific
        encoder.write(0, 1); // standard texts
        encoder.write(0, 12); // no special feature opt-ins
        encoder.writeBitField(purposeConsents, PURPOSE_COUNT);
        encoder.writeBitField(purposeLegitimateInterests, PURPOSE_COUNT);
        encoder.write(0, 1); // purpose one treatment
        encoder.writeLetters("AA"); // publisher country unknown
        encoder.writeVendors(vendorConsents);
        encoder.writeVendors(vendorLegitimateInterests);
        encoder.write(0, 12); // no publisher restrictions
        return encoder.toBase64Url();
    }

    private void write(long value, int width) {
        for (int i = width - 1; i >= 0; i--) {
            bits.set(length++, ((value >>> i) & 1) == 1);
        }
    }

    private void writeLetters(String twoLetters) {
        String letters = twoLetters.toUpperCase(Locale.ROOT);
        if (letters.length() != 2 || !isLetter(letters.charAt(0)) || !isLetter(letters.charAt(1))) {
            letters = "EN";
        }
        write(letters.charAt(0) - 'A', 6);
        write(letters.charAt(1) - 'A', 6);
    }

    private static boolean isLetter(char c) {
        return c >= 'A' && c <= 'Z';
    }

    private void writeBitField(SortedSet<Integer> ids, int size) {
        for (int id = 1; id <= size; id++) {
            write(ids.contains(id) ? 1 : 0, 1);
        }
    }

    /** Vendor section in range encoding: max vendor id, then runs of consecutive ids. */
    private void writeVendors(SortedSet<Integer> ids) {
        write(ids.isEmpty() ? 0 : ids.last(), 16);
        write(1, 1);
        int entriesAt = length;
        write(0, 12);
        int entries = 0;
        Integer start = null;
        int end = 0;
        for (int id : ids) {
            if (start != null && id == end + 1) {
                end = id;
                continue;
            }
            if (start != null) {
                writeRange(start, end);
                entries++;
            }
            start = id;
            end = id;
        }
        if (start != null) {
            writeRange(start, end);
            entries++;
        }
        for (int i = 0; i < 12; i++) {
            bits.set(entriesAt + i, ((entries >>> (11 - i)) & 1) == 1);
        }
    }

    private void writeRange(int start, int end) {
        write(start == end ? 0 : 1, 1);
        write(start, 16);
        if (start != end) {
            write(end, 16);
        }
    }

    private String toBase64Url() {
        byte[] bytes = new byte[(length + 7) / 8];
        for (int i = bits.nextSetBit(0); i >= 0 && i < length; i = bits.nextSetBit(i + 1)) {
            bytes[i / 8] |= (byte) (0x80 >>> (i % 8));
        }
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
