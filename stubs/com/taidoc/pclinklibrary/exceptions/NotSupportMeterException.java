// Stand-in for TaiDoc PCLinkLibrary's NotSupportMeterException (the Fora meter SDK is not served): no
// supported meter answered on the connection.
package com.taidoc.pclinklibrary.exceptions;

public class NotSupportMeterException extends Exception {
    public NotSupportMeterException(String message) {
        super(message);
    }
}
