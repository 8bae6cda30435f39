/*
 * Paired static writers and readers for boolean, int, 2-D int and String arrays over Data streams.
 * A reader must be called in the same order and for the same type as its writer, because the
 * stream holds only counts and values and nothing that marks a type. readInts2D calls readInts
 * once per row, and writeInts2D calls writeInts once per row.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Array layouts of the save records (big-endian): int n (-1 = null array) then the elements;
 * 2-D = int rows then writeInts per row; strings = int n then per element boolean present
 * (+ writeUTF), so null elements survive.
 */
public final class StreamUtil {

    public static final void writeBooleans(DataOutputStream out, boolean[] values) throws IOException {
        if (values == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeBoolean(values[i]);
        }
    }

    public static final boolean[] readBooleans(DataInputStream in) throws IOException {
        int n = in.readInt();
        // Any negative count reads back as null, not only -1. A zero count gives an empty array,
        // so null and empty stay distinct after a round trip.
        if (n < 0) return null;
        // The array is sized from the stream's count. If the stream ends early, readBoolean throws
        // EOFException partway through, and no partial array is returned.
        boolean[] values = new boolean[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readBoolean();
        }
        return values;
    }

    public static final void writeInts(DataOutputStream out, int[] values) throws IOException {
        if (values == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    public static final int[] readInts(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) return null;
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    public static final void writeInts2D(DataOutputStream out, int[][] values) throws IOException {
        if (values == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            // Each row carries its own count prefix, so rows may differ in length and a null row
            // is written as -1. For example, {{1,2},null} writes 2, then 2,1,2, then -1.
            writeInts(out, values[i]);
        }
    }

    public static final int[][] readInts2D(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) return null;
        // Only the outer dimension is allocated here; readInts supplies each row, including any
        // null rows.
        int[][] values = new int[n][];
        for (int i = 0; i < n; i++) {
            values[i] = readInts(in);
        }
        return values;
    }

    public static final void writeStrings(DataOutputStream out, String[] values) throws IOException {
        if (values == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            // The presence flag comes before the text because writeUTF cannot write null. A null
            // element is written as a single false and nothing else.
            out.writeBoolean(values[i] != null);
            // writeUTF's modified UTF-8 form holds at most 65535 bytes; a longer string throws
            // UTFDataFormatException after the flag has already been written.
            if (values[i] != null) out.writeUTF(values[i]);
        }
    }

    public static final String[] readStrings(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) return null;
        String[] values = new String[n];
        for (int i = 0; i < n; i++) {
            // A false flag leaves the slot at its default null, and no string bytes are consumed.
            if (in.readBoolean()) values[i] = in.readUTF();
        }
        return values;
    }
}
