/*
 * Holds one booking record whose status is stored as an integer code. The nested converter turns
 * that code back into the status enum and the enum into its code for Room, and rejects any unknown
 * code with an exception.
 */
package app.model;

import androidx.room.TypeConverter;

public class Booking {
    public String referenceId;
    public BookingStatus bookingStatus = BookingStatus.NOT_BOOK;
    public long timestamp;
    /**
     * Starts at -1 until a deadline is assigned.
     */
    public long deadline = -1;
    public String title;
    public String description;
    public int count = 0;
    public int limit = 0;

    public enum BookingStatus {
        @Deprecated
        BOOKED(1),
        @Deprecated
        NOT_BOOK(0);

        private int code;

        BookingStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public static class BookingConverter {
        @TypeConverter
        public static BookingStatus toStatus(int code) {
            // Code 0 maps to NOT_BOOK and 1 to BOOKED; any other stored value, such as 2, throws
            // instead of returning null.
            if(code == BookingStatus.NOT_BOOK.getCode()) {
                return BookingStatus.NOT_BOOK;
            }
            else if (code == BookingStatus.BOOKED.getCode()) {
                return BookingStatus.BOOKED;
            }
            else {
                throw new IllegalArgumentException("Could not recognize status");
            }
        }

        @TypeConverter
        public static int toCode(BookingStatus status) {
            // A null status throws NullPointerException at getCode.
            return status.getCode();
        }
    }
}
