// Stand-in for Google User Messaging Platform's FormError (com.google.android.ump): the error a consent request or form reports.
package com.google.android.ump;

public class FormError {
    public static final int INTERNAL_ERROR = 1;
    public static final int INVALID_OPERATION = 3;

    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "FormError(" + errorCode + ", " + message + ")";
    }
}
