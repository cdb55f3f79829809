package com.elretec.NVSSClient;

interface CallbackInterface {
    /**
     * Reports which days of the given year and month have recordings: bit (day - 1) of days is
     * set for a day with data, and a negative days is the query's error code.
     */
    void haveRecordDataInYearAndMonth(int year, int month, int days);
}
