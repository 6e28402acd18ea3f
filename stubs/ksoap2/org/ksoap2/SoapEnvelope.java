/*
 * Stand-in for ksoap2-android's SoapEnvelope, which no registry reachable here serves.
 * Written from this app's calls: only the version constant the screens pass.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;

    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
