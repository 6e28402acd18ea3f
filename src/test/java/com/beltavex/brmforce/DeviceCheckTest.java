/*
 * Drives each device-check screen end to end. From the logged-in DeviceCheckActivity, a button
 * opens a screen, and the test starts that screen from the very intent. It then fills in the
 * address and, where asked, the port, presses the check button and waits for the answer in
 * lblMessage.
 */
package com.beltavex.brmforce;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DeviceCheckTest extends AppTestBase {
    private DeviceCheckActivity deviceCheck;

    @Before
    public void setUp() {
        loggedIn();
        // The account preferences must be stored before the screen is created, so every test
        // starts from a logged-in device check screen.
        deviceCheck = start(DeviceCheckActivity.class);
    }

    /** Opens a device screen from its DeviceCheckActivity button and runs its check. */
    private Activity check(int button, String ip, String port) throws Exception {
        click(deviceCheck, button);
        Intent opened = nextStarted(deviceCheck);
        // The class comes from the intent's component name, so the test follows whatever screen
        // the button really opens.
        Activity screen = start(Class.forName(opened.getComponent().getClassName())
                .asSubclass(Activity.class), opened);
        type(screen, R.id.txtIPAddress, ip);
        if (port != null) {
            type(screen, R.id.txtPort, port);
        }
        // Each screen has either btnPing or btnCheckPortAvailabiliry, and whichever exists is
        // pressed.
        click(screen, screen.findViewById(R.id.btnPing) != null ? R.id.btnPing : R.id.btnCheckPortAvailabiliry);
        return screen;
    }

    private static void answers(Activity screen, String answer) throws InterruptedException {
        // Waits, with the base timeout, for an exact match; a different answer fails only by
        // timing out.
        waitFor(() -> text(screen, R.id.lblMessage).equals(answer));
    }

    @Test
    public void checksEveryKindOfDevice() throws Exception {
        answers(check(R.id.btnPingDevice, "192.0.2.22", null), "Reply from 192.0.2.22: device is up");
        answers(check(R.id.btnPortStatusCheck, "192.0.2.21", "2"), "Port 2 on 192.0.2.21 is DOWN");
        answers(check(R.id.btnFiberPowerCheck, "192.0.2.10", "1"), "Fiber power on 192.0.2.10 port 1: -18.5 dBm");
        answers(check(R.id.btnFXPortAvailability, "192.0.2.10", null), "2 of 3 ports free on 192.0.2.10");
        answers(check(R.id.btnCXPortAvailability, "192.0.2.21", null), "1 of 3 ports free on 192.0.2.21");
        answers(check(R.id.btnSplicingPortWiseCheck, "192.0.2.21", "2"), "Splicing on 192.0.2.21 port 2: FAULTY");
        answers(check(R.id.btnSplicingFXCheck, "192.0.2.10", null), "Splicing on FX 192.0.2.10: 2 of 3 ports spliced");
    }

    @Test
    public void unknownOrUnreachableDevicesSaySo() throws Exception {
        answers(check(R.id.btnPingDevice, "192.0.2.99", null), "Unknown device 192.0.2.99");
        answers(check(R.id.btnPortStatusCheck, "192.0.2.21", "9"), "Unknown port 9 on 192.0.2.21");
        answers(check(R.id.btnFXPortAvailability, "192.0.2.11", null), "192.0.2.11 is not reachable");
        answers(check(R.id.btnCXPortAvailability, "192.0.2.10", null), "192.0.2.10 is not an CX");
        answers(check(R.id.btnSplicingFXCheck, "192.0.2.31", null), "Unknown device 192.0.2.31 in branch B01");
    }

    @Test
    public void addressAndPortAreRequired() throws Exception {
        for (int button : new int[] {R.id.btnPingDevice, R.id.btnFXPortAvailability, R.id.btnCXPortAvailability,
                R.id.btnSplicingFXCheck}) {
            // Reset so the assertion sees this button's toast, not one left from the previous
            // pass.
            ShadowToast.reset();
            check(button, "", null);
            // No wait is needed: the missing-field toast appears on the click itself, before any
            // worker thread runs.
            assertEquals("IP Address required.", ShadowToast.getTextOfLatestToast());
        }
        for (int button : new int[] {R.id.btnPortStatusCheck, R.id.btnFiberPowerCheck,
                R.id.btnSplicingPortWiseCheck}) {
            // An address is given so that validation passes it and stops at the empty port.
            check(button, "192.0.2.21", "");
            assertEquals("Port required.", ShadowToast.getTextOfLatestToast());
        }
    }
}
