/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope: carries the request out and the
 * parsed reply (or the service's fault) back.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** Set by every caller, as .NET ASMX services expect; this stand-in always writes that form. */
    public boolean dotNet;
    public Object bodyOut;
    /** The response element, or a SoapFault when the service answered one. */
    public Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first child of the response element: the operation's Result. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject response = (SoapObject) bodyIn;
        return response == null || response.getPropertyCount() == 0 ? null : response.getProperty(0);
    }
}
