/*
 * Integer result codes for module commands, with ERR_SUCCESS (0) meaning success; Device
 * implements this interface and compares command results against these values unqualified.
 */
package com.elbelix.finger.print;

public interface ErrorCode {
    int ERR_SUCCESS = 0;
    int ERR_FAIL = 0x1;
    /**
     * captureImage stops polling on this code as it does on success.
     */
    int ERR_CONNECTION = 0x2;
    int ERR_VERIFY = 0x10;
    int ERR_IDENTIFY = 0x11;
    int ERR_TMPL_EMPTY = 0x12;
    int ERR_TMPL_NOT_EMPTY = 0x13;
    int ERR_ALL_TMPL_EMPTY = 0x14;
    int ERR_EMPTY_ID_NOEXIST = 0x15;
    int ERR_BROKEN_ID_NOEXIST = 0x16;
    int ERR_INVALID_TMPL_DATA = 0x17;
    int ERR_DUPLICATION_ID = 0x18;
    int ERR_BAD_QUALITY = 0x19;
    int ERR_MERGE_FAIL = 0x1A;
    int ERR_NOT_AUTHORIZED = 0x1B;
    int ERR_MEMORY = 0x1C;
    int ERR_INVALID_TMPL_NO = 0x1D;
    int ERR_INVALID_PARAM = 0x22;
    int ERR_TIME_OUT = 0x23;
    int ERR_GEN_COUNT = 0x25;
    int ERR_INVALID_BUFFER_ID = 0x26;
    int ERR_INVALID_OPERATION_MODE = 0x27;
    int ERR_FP_NOT_DETECTED = 0x28;
    /**
     * captureImage returns this once the cancelled flag is set.
     */
    int ERR_FP_CANCEL = 0x41;
}
