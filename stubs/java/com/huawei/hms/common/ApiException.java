// Stand-in for Huawei's HMS ApiException (not served by any registry).
package com.huawei.hms.common;

public class ApiException extends Exception {
    /**
     * Takes a plain message here; the HMS ApiException is built from a Status and reports its code
     * through getStatusCode, which this stub lacks.
     */
    public ApiException(String message) { super(message); }
}
