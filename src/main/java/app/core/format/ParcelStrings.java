/*
 * Writes and reads strings that may be null in a Parcel, putting a one-byte flag before each; any
 * flag other than 1 reads back as null.
 */
package app.core.format;

import android.os.Parcel;

public final class ParcelStrings {
    public static void writeNullableString(Parcel out, String str) {
        if (str == null) {
            out.writeByte((byte) 0x00);
        } else {
            out.writeByte((byte) 0x01);
            out.writeString(str);
        }
    }

    public static String readNullableString(Parcel in) {
        byte b = in.readByte();
        return b == 0x01 ? in.readString() : null;
    }
}
