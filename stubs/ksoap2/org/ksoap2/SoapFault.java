/*
 * Stand-in for ksoap2-android's SoapFault: the service answered a SOAP Fault; the message is
 * its faultstring.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    /**
     * ksoap2's SoapFault also exposes faultstring as a public field, whereas here only getMessage
     * carries it.
     */
    public SoapFault(String faultstring) {
        super(faultstring);
    }
}
