// Stand-in for TaiDoc PCLinkLibrary's CommunicationTimeoutException (the Fora meter SDK is not served):
// the meter did not answer in time.
package com.taidoc.pclinklibrary.exceptions;

public class CommunicationTimeoutException extends RuntimeException {
    public CommunicationTimeoutException() {
        super("The meter did not answer in time");
    }
}
