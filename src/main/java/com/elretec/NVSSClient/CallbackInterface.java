package com.elretec.NVSSClient;

interface CallbackInterface {
    /**
     * Reports whether recordings exist in the given year and month.
     */
    void haveRecordDataInYearAndMonth(int year, int month, int isHaveData);
}
