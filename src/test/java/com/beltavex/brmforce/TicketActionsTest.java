/*
 * Robolectric tests that drive the ticket-action screens from the user's side: closing a ticket,
 * picking materials, updating an ETR, and viewing customer, VOC, remarks and CX-ping details.
 * setUp logs in before every test. Tests that need reference lists first fetch them through
 * download. Each screen is started explicitly with an Intent, because Robolectric only records the
 * activities an app starts. Widgets are then filled in, and the test checks the toasts, the list
 * counts and, for a closed ticket, the tickets table itself. GlobalClass holds static material
 * state that passes the material picker's outcome to the close screen, so picking tests clear it
 * first.
 */
package com.beltavex.brmforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.sql.ResultSet;

import org.junit.Before;
import org.junit.Test;

public class TicketActionsTest extends AppTestBase {

    @Before
    public void setUp() {
        loggedIn();
    }

    /**
     * Enables GPS on the shadow LocationManager and then pushes one fix at latitude 12.5 and
     * longitude 77.25. The close screen is expected to show it as "12.5, 77.25", and the closing
     * test asserts 12.5 as the stored latitude. The fix carries the current time, not zero.
     */
    private static void located() {
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.5);
        here.setLongitude(77.25);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(here);
    }

    /**
     * Opens UtilitiesActivity, presses one download button and blocks until that button's success
     * toast appears. Tests call this before starting a screen whose spinners are filled from the
     * downloaded list (resolutions, materials or comments).
     */
    private void download(int button, String done) throws Exception {
        UtilitiesActivity utilities = start(UtilitiesActivity.class);
        click(utilities, button);
        waitForToast(done);
    }


    /**
     * Walks the whole happy path for T1001: find it by ticket number, open its close screen from
     * the row's C button, pick two materials, answer every field and save. The test then reads the
     * stored row straight from the service's database.
     */
    @Test
    public void closesATicketWithTwoMaterials() throws Exception {
        located();
        download(R.id.btnGetResolutions, "Resolution downloaded successfully");
        download(R.id.btnGetMaterials, "Materials downloaded successfully");
        SearchActivity search = start(SearchActivity.class);
        type(search, R.id.txtSearch, "T1001");
        click(search, R.id.btnSearch);
        rows(search);
        // clickRow hands back the Intent that the row button started. The symptom extra is checked
        // here, and the same Intent then starts CloseTicketActivity, since Robolectric never
        // launches it by itself.
        Intent closing = clickRow(search, 0, R.id.btnC);
        assertEquals("Slow Internet", closing.getStringExtra("symptom_name"));

        CloseTicketActivity close = start(CloseTicketActivity.class, closing);
        // Waits until the simulated fix reaches the label, so nothing is saved before the screen
        // has coordinates.
        waitFor(() -> ((TextView) close.findViewById(R.id.lblGeocoordinates)).getText().toString()
                .equals("12.5, 77.25"));
        click(close, R.id.btnMaterial);
        MaterialActivity material = start(MaterialActivity.class);
        // Spinner positions 1 and 3 turn out to be Drop wire and Router, as the materials
        // assertions below show: quantity 2 for the first and 1 for the second.
        addMaterial(material, 1, "2");
        addMaterial(material, 3, "1");
        click(material, R.id.btnApply);
        // Answers the close screen's pending material request with result code 2, the code
        // MaterialActivity sets on Apply (see picksMaterials). The Intent is empty, yet both
        // materials are saved, so they reach the close screen through the GlobalClass state and
        // not through this result.
        shadowOf(close).receiveResult(shadowOf(close).getNextStartedActivity(), 2, new Intent());

        ((Spinner) close.findViewById(R.id.cboResolution)).setSelection(2);
        type(close, R.id.txtRemarks, "Router swapped");
        ((Spinner) close.findViewById(R.id.cboIsCustomerLocation)).setSelection(1);
        ((Spinner) close.findViewById(R.id.cboIsCXLocation)).setSelection(2);
        // The choices above are checked after the save: resolution position 2 is stored as code
        // R01, and CX-location position 2 is stored as "No".
        click(close, R.id.btnSave);
        waitForToast("Ticket closed successfully.");

        // Plain JDBC over the service's database, so the test checks what was actually written and
        // not only what the screen claims.
        ResultSet ticket = service.database().createStatement().executeQuery("SELECT status,"
                + " resolution_code, materials, latitude, is_cx_location FROM tickets WHERE ticket_no = 'T1001'");
        // The return value of next() is not asserted. If T1001 were missing, getString would throw
        // an SQLException instead of failing an assertion.
        ticket.next();
        assertEquals("CLOSED", ticket.getString(1));
        assertEquals("R01", ticket.getString(2));
        // Materials are stored as name@@quantity entries. contains() keeps the check independent
        // of their order and of the separator between entries.
        assertTrue(ticket.getString(3).contains("Drop wire@@2"));
        assertTrue(ticket.getString(3).contains("Router@@1"));
        assertEquals("12.5", ticket.getString(4));
        assertEquals("No", ticket.getString(5));
        assertTrue(close.isFinishing());
    }

    /**
     * Spinner reports a selection through a posted message, so the main looper is idled before the
     * quantity is typed. That way the screen already knows the material when Add is pressed.
     */
    private static void addMaterial(MaterialActivity material, int position, String quantity) {
        Spinner spinner = material.findViewById(R.id.cboMaterial);
        spinner.setSelection(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        type(material, R.id.etxQty, quantity);
        click(material, R.id.btnAdd);
    }

    /**
     * Builds an explicit Intent with one string extra, so a screen can be opened for a given
     * ticket number without going through the search list.
     */
    private static Intent ticket(Class<?> screen, String extra, String value) {
        return new Intent(context(), screen).putExtra(extra, value);
    }

    /**
     * Save is pressed after each missing answer, and the toasts show the fixed order of checks:
     * resolution, remarks, customer location, CX location, then materials. Each message appears
     * only once every earlier field is filled. After all of these pass, the save is still refused
     * because T1007 is not open.
     */
    @Test
    public void closeTicketRequiresEachAnswerInTurn() throws Exception {
        located();
        download(R.id.btnGetResolutions, "Resolution downloaded successfully");
        CloseTicketActivity close = start(CloseTicketActivity.class,
                ticket(CloseTicketActivity.class, "ttno", "T1007").putExtra("symptom_name", "Slow Internet"));
        // Any coordinates will do here. The wait only keeps a missing position from being the
        // first thing the Save press reports.
        waitFor(() -> text(close, R.id.lblGeocoordinates).length() > 0);
        click(close, R.id.btnSave);
        waitForToast("Resolution required");
        ((Spinner) close.findViewById(R.id.cboResolution)).setSelection(1);
        click(close, R.id.btnSave);
        waitForToast("Remarks required");
        type(close, R.id.txtRemarks, "Done");
        click(close, R.id.btnSave);
        waitForToast("Is this Customer Location required");
        ((Spinner) close.findViewById(R.id.cboIsCustomerLocation)).setSelection(1);
        click(close, R.id.btnSave);
        waitForToast("Is this CX Location required");
        ((Spinner) close.findViewById(R.id.cboIsCXLocation)).setSelection(1);
        click(close, R.id.btnSave);
        waitForToast("No Material you have selected.");

        click(close, R.id.btnMaterial);
        // Sets the material flag directly, without running MaterialActivity, and then returns
        // result code 2 as that screen would. Only the open-ticket check is left to fail.
        GlobalClass.setMaterialStatus(true);
        shadowOf(close).receiveResult(nextStarted(close), 2, new Intent());
        click(close, R.id.btnSave);
        waitForToast("Ticket T1007 is not open");
    }

    /**
     * Without located the screen cannot get a position. It shows the location toast but stays
     * open, and a fix that arrives later still fills the label.
     */
    @Test
    public void closeTicketWaitsForAPosition() throws Exception {
        CloseTicketActivity close = start(CloseTicketActivity.class,
                ticket(CloseTicketActivity.class, "ttno", "T1001").putExtra("symptom_name", "Slow Internet"));
        waitForToast("Couldn't get the location. Make sure location is enabled on the device");
        assertFalse(close.isFinishing());
        located();
        waitFor(() -> text(close, R.id.lblGeocoordinates).equals("12.5, 77.25"));
    }

    @Test
    public void picksMaterials() throws Exception {
        download(R.id.btnGetMaterials, "Materials downloaded successfully");
        // GlobalClass keeps its material table in static state, so it is cleared first. The counts
        // below then start from an empty list.
        GlobalClass.setHashTable(null);
        MaterialActivity material = start(MaterialActivity.class);
        addMaterial(material, 1, "2");
        addMaterial(material, 2, "5");
        ListView list = material.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        // getView builds a fresh row with its own delete button, so the row can be removed without
        // the ListView being laid out. The count drops from 2 to 1.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete).performClick();
        assertEquals(1, list.getAdapter().getCount());
        click(material, R.id.btnApply);

        // Only the material at position 2 (quantity 5) is left after the delete. Apply sets the
        // status flag and result code 2, which is the code the close tests feed to receiveResult.
        assertEquals(1, GlobalClass.getHashTable().size());
        assertTrue(GlobalClass.getMaterialStatus());
        assertEquals(2, shadowOf(material).getResultCode());
    }

    @Test
    public void materialNeedsASelectionAndAQuantity() throws Exception {
        download(R.id.btnGetMaterials, "Materials downloaded successfully");
        GlobalClass.setHashTable(null);
        MaterialActivity material = start(MaterialActivity.class);
        // Pressing Add with nothing chosen gives the selection toast. A quantity of "0" counts as
        // missing, so nothing reaches the list.
        click(material, R.id.btnAdd);
        waitForToast("Material selection required");
        addMaterial(material, 1, "0");
        waitForToast("Quantity required");
        assertEquals(0, ((ListView) material.findViewById(R.id.listview)).getCount());

        ((CheckBox) material.findViewById(R.id.chkNoMaterialUsed)).setChecked(true);
        // With "no material used" checked, Apply succeeds on an empty list and still sets the
        // material status.
        click(material, R.id.btnApply);
        assertTrue(GlobalClass.getMaterialStatus());
    }

    /**
     * T1001 is the first ETR-not-updated row. Before the save, the updated and not-updated lists
     * hold 2 each (see TicketListsTest) and T1001 has 2 remarks (see showsVocAndRemarks). After
     * the save, the updated list holds 3, the not-updated list 1, and the remarks 3, with the
     * newest remark reading "reason: notes".
     */
    @Test
    public void updatesTheETROfAPendingTicket() throws Exception {
        download(R.id.btnGetComments, "Comments downloaded successfully");
        ETRNotUpdatedTicketsActivity pending = start(ETRNotUpdatedTicketsActivity.class);
        rows(pending);
        PendingTicketActivity update = start(PendingTicketActivity.class, clickRow(pending, 0, R.id.btnU));
        assertEquals("T1001", text(update, R.id.txtTTNumber));

        ((Spinner) update.findViewById(R.id.cboReason)).setSelection(1);
        type(update, R.id.txtCommentNotes, "Router on its way");
        ((Spinner) update.findViewById(R.id.cboInterval)).setSelection(2);
        // Choosing an interval fills txtETR. The wait keeps Save from running before an ETR
        // exists, which would give the "ETR required" toast instead.
        waitFor(() -> text(update, R.id.txtETR).length() > 0);
        click(update, R.id.btnSave);
        waitForToast("ETR updated successfully.");
        assertTrue(update.isFinishing());

        assertEquals(3, rows(start(ETRUpdatedTicketsActivity.class)).getCount());
        assertEquals(1, rows(start(ETRNotUpdatedTicketsActivity.class)).getCount());
        ListAdapter remarks = rows(start(RemarksActivity.class, ticket(RemarksActivity.class, "ttno", "T1001")));
        assertEquals(3, remarks.getCount());
        assertTrue(remarks.getItem(2).toString().contains("Awaiting router: Router on its way"));
    }

    /**
     * Save checks reason, then comment, then ETR. No interval is ever chosen, so the last press
     * stops at "ETR required".
     */
    @Test
    public void etrNeedsReasonCommentAndTime() throws Exception {
        download(R.id.btnGetComments, "Comments downloaded successfully");
        PendingTicketActivity update = start(PendingTicketActivity.class,
                ticket(PendingTicketActivity.class, "ttno", "T1002").putExtra("symptom_name", "No Dial Tone"));
        click(update, R.id.btnSave);
        waitForToast("Reason required");
        ((Spinner) update.findViewById(R.id.cboReason)).setSelection(2);
        click(update, R.id.btnSave);
        waitForToast("Comment required");
        type(update, R.id.txtCommentNotes, "Cable cut on the road");
        click(update, R.id.btnSave);
        waitForToast("ETR required");
    }

    /**
     * T1003's customer row shows the name in item2 and the phone in item4. Its complaints screen
     * lists account C1001 with 3 tickets, the same three tickets that an account search for C1001
     * returns in TicketListsTest.
     */
    @Test
    public void showsTheCustomerAndTheirLastComplaints() throws Exception {
        CustomerAddressActivity address = start(CustomerAddressActivity.class,
                ticket(CustomerAddressActivity.class, "ttno", "T1003"));
        // The row view comes straight from the adapter, so its text can be read even before the
        // ListView lays out any children.
        android.view.View row = rows(address).getView(0, null, address.findViewById(R.id.listview));
        assertEquals("Asha Rao", ((TextView) row.findViewById(R.id.item2)).getText().toString());
        assertEquals("5550101", ((TextView) row.findViewById(R.id.item4)).getText().toString());

        TTDetailsActivity complaints = start(TTDetailsActivity.class, clickRow(address, 0, R.id.btnComplaints));
        assertEquals("ACCOUNT NO : C1001", text(complaints, R.id.lblAccountNo));
        assertEquals(3, rows(complaints).getCount());
    }

    /**
     * The VOC label fills in after the screen starts, so the test waits for it. T1001 has 2
     * remarks here because no ETR update has run in this test.
     */
    @Test
    public void showsVocAndRemarks() throws Exception {
        VOCActivity voc = start(VOCActivity.class, ticket(VOCActivity.class, "ttno", "T1002"));
        waitFor(() -> text(voc, R.id.lblVOC).equals("Phone dead since morning"));
        RemarksActivity remarks = start(RemarksActivity.class, ticket(RemarksActivity.class, "ttno", "T1001"));
        assertEquals(2, rows(remarks).getCount());
        assertEquals("REMARKS - T1001", text(remarks, R.id.lblTitle));
    }

    /**
     * Searching by phone 5550102 gives at least two rows. Row 1's CX answers the ping, while row 0
     * has no CX data; that message is already shown when start returns, so no wait is needed.
     */
    @Test
    public void pingsTheTicketsCx() throws Exception {
        SearchActivity search = start(SearchActivity.class);
        ((android.widget.RadioButton) search.findViewById(R.id.rdoPhoneNumber)).setChecked(true);
        type(search, R.id.txtSearch, "5550102");
        click(search, R.id.btnSearch);
        rows(search);
        CXStatusActivity ping = start(CXStatusActivity.class, clickRow(search, 1, R.id.btnP));
        waitFor(() -> text(ping, R.id.lblResponse).equals("Reply from 192.0.2.21: device is up"));

        CXStatusActivity none = start(CXStatusActivity.class, clickRow(search, 0, R.id.btnP));
        assertEquals("No data found", text(none, R.id.lblResponse));
    }
}
