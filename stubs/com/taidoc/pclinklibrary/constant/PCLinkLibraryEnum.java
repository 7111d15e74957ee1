// Stand-in for TaiDoc PCLinkLibrary's PCLinkLibraryEnum (the Fora meter SDK is not served).
package com.taidoc.pclinklibrary.constant;

public final class PCLinkLibraryEnum {
    private PCLinkLibraryEnum() {
    }

    /** Whose memory on the meter a read addresses. */
    public enum User {
        CurrentUser
    }
}
