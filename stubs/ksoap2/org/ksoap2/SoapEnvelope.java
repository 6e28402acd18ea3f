/*
 * Stand-in for ksoap2-android's SoapEnvelope, which no registry reachable here serves.
 * Written from this app's calls: only the version constant the screens pass.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;

    /**
     * ksoap2's SoapEnvelope keeps the version in a field and picks its namespace URIs from it.
     */
    public SoapEnvelope(int version) {
        // Only SOAP 1.1 is spoken, so the version needs no keeping.
    }
}
