/*
 * Robolectric tests for the read-only ticket lists: search, score card and reopened lists, FX
 * dashboard, GART, ETR and customer-category lists. A final test checks that a progress dialog
 * does not outlive its screen. Every list is reduced by tickets to the ordered "rowid" values of
 * its adapter items, so the expectations are plain lists of ticket numbers. listed also checks the
 * screen title, which joins the list name with its row count, e.g. "ETR UPDATED TICKETS-2" for two
 * rows.
 */
package com.beltavex.brmforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class TicketListsTest extends AppTestBase {

    @Before
    public void setUp() {
        loggedIn();
    }

    /**
     * Each adapter item is read as a Map of column values, and "rowid" holds the ticket number. An
     * adapter holding anything else would fail with a ClassCastException.
     */
    private static List<String> tickets(ListAdapter rows) {
        List<String> tickets = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++) {
            tickets.add(((Map<?, ?>) rows.getItem(i)).get("rowid").toString());
        }
        return tickets;
    }

    /**
     * Starts a screen with no extras, collects its ticket numbers and asserts its title before
     * returning them.
     */
    private static List<String> listed(Class<? extends Activity> screen, String title) throws Exception {
        Activity activity = start(screen);
        List<String> tickets = tickets(rows(activity));
        assertEquals(title, text(activity, R.id.lblTitle));
        return tickets;
    }

    /**
     * Each search runs on a new SearchActivity so no radio choice carries over. An empty query
     * only toasts. Account C1001 gives three tickets in this order, with a "3 row(s) found" toast.
     * Phone 5550103 gives two. The byTicket search sets no radio, so ticket number is the default
     * criterion, and T2001 finds nothing.
     */
    @Test
    public void searchesByTicketAccountAndPhone() throws Exception {
        SearchActivity search = start(SearchActivity.class);
        click(search, R.id.btnSearch);
        waitForToast("Search criteria required");

        ((RadioButton) search.findViewById(R.id.rdoAccountNumber)).setChecked(true);
        type(search, R.id.txtSearch, "C1001");
        click(search, R.id.btnSearch);
        assertEquals(List.of("T1001", "T1003", "T1007"), tickets(rows(search)));
        waitForToast("3 row(s) found");

        SearchActivity byPhone = start(SearchActivity.class);
        ((RadioButton) byPhone.findViewById(R.id.rdoPhoneNumber)).setChecked(true);
        type(byPhone, R.id.txtSearch, "5550103");
        click(byPhone, R.id.btnSearch);
        assertEquals(List.of("T1004", "T1006"), tickets(rows(byPhone)));

        SearchActivity byTicket = start(SearchActivity.class);
        type(byTicket, R.id.txtSearch, "T2001");
        click(byTicket, R.id.btnSearch);
        waitForToast("No data found");
    }

    /**
     * On a screen 400dp wide, every field and button of the first row must be fully shown.
     * getGlobalVisibleRect returns true when any part is on screen, and the width check rules out
     * horizontal clipping.
     */
    @Test
    @Config(qualifiers = "w400dp-h720dp")
    public void ticketRowShowsEveryFieldAndButtonOnANarrowScreen() throws Exception {
        SearchActivity search = start(SearchActivity.class);
        type(search, R.id.txtSearch, "T1003");
        click(search, R.id.btnSearch);
        rows(search);
        ListView list = search.findViewById(R.id.listview);
        // Rows exist only after the ListView has been laid out, so the test waits for a first
        // child before reading it.
        waitFor(() -> list.getChildCount() > 0);
        for (int id : new int[] {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6,
                R.id.btnC, R.id.btnU, R.id.btnTTDetails, R.id.btnVOC, R.id.btnRemarks, R.id.btnP}) {
            View view = list.getChildAt(0).findViewById(id);
            Rect shown = new Rect();
            assertTrue(view.getGlobalVisibleRect(shown));
            assertEquals(view.getWidth(), shown.width());
        }
    }

    /**
     * The six counters come from the service's data. Each reopened label starts its list screen
     * when clicked, and the test starts that recorded Intent itself. The label's number must then
     * equal the list's row count, whatever the count is.
     */
    @Test
    public void scoreCardOpensReopenedLists() throws Exception {
        ScoreCardActivity card = start(ScoreCardActivity.class);
        waitFor(() -> text(card, R.id.lblOpen).length() > 0);
        assertEquals("6", text(card, R.id.lblOpen));
        assertEquals("2", text(card, R.id.lblInflow));
        assertEquals("2", text(card, R.id.lblClosed));
        assertEquals("3", text(card, R.id.lblOpenGart));
        assertEquals("1", text(card, R.id.lblClosedGart));
        assertEquals("6", text(card, R.id.lblOpening));

        card.findViewById(R.id.lblReopenFTD).performClick();
        ListAdapter ftd = rows(start(ReopenedFTDActivity.class, nextStarted(card)));
        assertEquals(text(card, R.id.lblReopenFTD), Integer.toString(ftd.getCount()));
        card.findViewById(R.id.lblReopenMTD).performClick();
        ListAdapter mtd = rows(start(ReopenedMTDActivity.class, nextStarted(card)));
        assertEquals(text(card, R.id.lblReopenMTD), Integer.toString(mtd.getCount()));
    }

    /**
     * The dashboard has two FX rows. Row 0's col_1 is "3", which matches the three tickets listed
     * for FX-NORTH and the title "FX-NORTH-3 Tickets" built from the fxname extra.
     */
    @Test
    public void fxDashboardOpensOneFxsTickets() throws Exception {
        FxDashboardActivity dashboard = start(FxDashboardActivity.class);
        ListAdapter fxs = rows(dashboard);
        assertEquals(2, fxs.getCount());
        assertEquals("3", ((Map<?, ?>) fxs.getItem(0)).get("col_1"));
        Intent north = clickRow(dashboard, 0, R.id.btnC);
        assertEquals("FX-NORTH", north.getStringExtra("fxname"));

        FxWiseTroubleTicketActivity tickets = start(FxWiseTroubleTicketActivity.class, north);
        assertEquals(List.of("T1001", "T1002", "T1005"), tickets(rows(tickets)));
        assertEquals("FX-NORTH-3 Tickets", text(tickets, R.id.lblTitle));
    }

    @Test
    public void listsGartTickets() throws Exception {
        assertEquals(List.of("T1001", "T1002", "T1005"),
                listed(GARTWiseTroubleTicketsActivity.class, "GART COMPLAINTS-3 Tickets"));
    }

    /**
     * The Intent btnETRUpdated starts is checked by class only. The six tickets split two each
     * into the updated, not-updated and crossed lists.
     */
    @Test
    public void listsEtrUpdatedNotUpdatedAndCrossed() throws Exception {
        ETRRelatedActivity related = start(ETRRelatedActivity.class);
        click(related, R.id.btnETRUpdated);
        assertEquals(ETRUpdatedTicketsActivity.class.getName(), nextStarted(related).getComponent().getClassName());
        assertEquals(List.of("T1003", "T1004"), listed(ETRUpdatedTicketsActivity.class, "ETR UPDATED TICKETS-2"));
        assertEquals(List.of("T1001", "T1002"), listed(ETRNotUpdatedTicketsActivity.class, "ETR NOT UPDATED TICKETS-2"));
        assertEquals(List.of("T1005", "T1006"), listed(ETRCrossedTicketsActivity.class, "ETR CROSSED TICKETS-2"));
    }

    /**
     * btnCXDwonComplaints starts the CX-down screen. Club Credence row 1 is T1002, whose symptom
     * is "No Dial Tone", the same symptom the ETR test passes for T1002.
     */
    @Test
    public void listsCustomerCategoryComplaints() throws Exception {
        CustomerCategoryWiseComplaintsActivity categories = start(CustomerCategoryWiseComplaintsActivity.class);
        click(categories, R.id.btnCXDwonComplaints);
        assertEquals(CXDownComplaintsActivity.class.getName(), nextStarted(categories).getComponent().getClassName());
        assertEquals(List.of("T1001", "T1002"),
                listed(ClubCredenceComplaintsActivity.class, "CLUB CREDENCE COMPLAINTS-2"));
        assertEquals(List.of("T1003", "T1004"), listed(P1ComplaintsActivity.class, "P1 COMPLAINTS-2"));
        assertEquals(List.of("T1005", "T1006"), listed(CXDownComplaintsActivity.class, "CX DOWN COMPLAINTS-2"));

        ClubCredenceComplaintsActivity clubCredence = start(ClubCredenceComplaintsActivity.class);
        rows(clubCredence);
        assertEquals("No Dial Tone", clickRow(clubCredence, 1, R.id.btnC).getStringExtra("symptom_name"));
    }

    /**
     * This screen's query returns no rows here, so it toasts "No data found" and never sets an
     * adapter.
     */
    @Test
    public void fxWiseTicketDetailsListsWhatItsQueryReturns() throws Exception {
        FXWiseTTDetailsActivity details = start(FXWiseTTDetailsActivity.class);
        waitForToast("No data found");
        assertNull(((ListView) details.findViewById(R.id.listview)).getAdapter());
    }

    /**
     * The server socket is bound to a free loopback port and never accepted from, so a connection
     * to it completes at TCP level but gets no reply. With https.proxyPort pointing at it, each
     * screen below is still loading, dialog up, when it is torn down.
     */
    @Test
    public void leavingAScreenWhileItLoadsClosesItsProgressDialog() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("https.proxyPort", Integer.toString(silent.getLocalPort()));
            for (Class<? extends Activity> screen : List.of(FXWiseTTDetailsActivity.class,
                    FxDashboardActivity.class, ClubCredenceComplaintsActivity.class, P1ComplaintsActivity.class,
                    ReopenedFTDActivity.class, FxWiseTroubleTicketActivity.class, ReopenedMTDActivity.class,
                    VOCActivity.class)) {
                // One Intent carries both ttno and fxname, so every screen in the list finds the
                // extra it reads.
                Intent intent = new Intent(context(), screen).putExtra("ttno", "T1003").putExtra("fxname", "FX-NORTH");
                // setup() runs create, start and resume. The dialog shown by the pending load is
                // then the latest one ShadowDialog knows of.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
                Dialog progress = ShadowDialog.getLatestDialog();
                assertTrue(progress.isShowing());
                // The screen is torn down while still loading, and its dialog must be dismissed by
                // destroy. The screen's name is the failure message, so the offending screen is
                // named.
                controller.pause().stop().destroy();
                assertFalse(screen.getSimpleName(), progress.isShowing());
            }
        }
    }
}
