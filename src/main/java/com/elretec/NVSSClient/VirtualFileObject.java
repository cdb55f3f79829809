/*
 * Holds one recorded file's date, begin and end time of day, mode, index and size. The constructor
 * converts the begin and end times to seconds since midnight, and getTimeLength is derived from
 * those.
 */
package com.elretec.NVSSClient;

/****************************************************************************************/
// To describe file on server
/****************************************************************************************/
public class VirtualFileObject {
    private int year, month, day;
    private int beginHour, beginMinute, beginSecond;
    private int endHour, endMinute, endSecond;
    private int mode, index, size;

    /**
     * Seconds since midnight, derived once in the constructor.
     */
    private int beginTimeSecond, endTimeSecond;

    public VirtualFileObject(int year, int month, int day,
                             int beginHour, int beginMinute, int beginSecond,
                             int endHour, int endMinute, int endSecond,
                             int mode, int index, int size) {
        this.year = year;
        this.month = month;
        this.day = day;

        this.beginHour = beginHour;
        this.beginMinute = beginMinute;
        this.beginSecond = beginSecond;

        this.endHour = endHour;
        this.endMinute = endMinute;
        this.endSecond = endSecond;

        this.mode = mode;
        this.index = index;
        this.size = size;

        // For example, 01:02:03 gives 3600 + 120 + 3 = 3723.
        this.beginTimeSecond = this.beginHour * 60 * 60 + this.beginMinute * 60 + this.beginSecond;
        this.endTimeSecond = this.endHour * 60 * 60 + this.endMinute * 60 + this.endSecond;
        // A begin later than the end, such as 23:50:00 (85800) to 00:10:00 (600), sets begin to 0,
        // so the length is 600 and never negative.
        if (this.beginTimeSecond > this.endTimeSecond) {
            beginTimeSecond = 0;
        }
    }

    public int getBeginTimeSecond() {
        return beginTimeSecond;
    }

    public int getEndTimeSecond() {
        return endTimeSecond;
    }

    /**
     * Duration in seconds, relying on begin never exceeding end.
     */
    public int getTimeLength() {
        return endTimeSecond - beginTimeSecond;
    }

    public int getIndex() {
        return index;
    }

    public int getMode() {
        return mode;
    }

    public int getSize() {
        return size;
    }
}
