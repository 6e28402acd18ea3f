/*
 * Stand-in for the app's back-end SOAP 1.1 web service (.NET ASMX style, namespace
 * http://tempuri.org/), which can't be had here. It answers every operation the screens call
 * from its own data (seed.sql beside this file, loaded into an in-memory H2 database), whatever
 * the host and .asmx path of the request: the app reaches it over https through the JVM's proxy
 * settings https.proxyHost=127.0.0.1 and https.proxyPort=<port>, trusting the stand-in's own
 * self-signed certificate for *.example (made once by the JDK's keytool). The device operations
 * are a plain stand-in for network gear, answered from the device tables.
 */
package webservice;

import com.beltavex.brmforce.ConstantVariables;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each connection reaches the tunnel socket, is decrypted in relay and passed over loopback to the
 * HttpServer; handle parses the SOAP call, answer dispatches on the operation name, and write
 * renders the Result. Every query goes through rows or update on the one H2 connection that all
 * handler threads share.
 */
public class ServiceStandIn {
    /**
     * Six columns per ticket, with the WHERE left open for the caller to append a condition. A
     * missing cx_ip comes back as the text null, while a missing etr comes back as an empty
     * string.
     */
    private static final String TICKET_ROW = "SELECT ticket_no, customer, COALESCE(cx_ip, 'null'),"
            + " symptom, FORMATDATETIME(opened_at, 'yyyy-MM-dd HH:mm'),"
            + " COALESCE(FORMATDATETIME(etr, 'yyyy-MM-dd HH:mm'), '') FROM tickets WHERE ";
    /**
     * Turns a user name into that user's account, so the callers below match loginId as a user
     * name.
     */
    private static final String ACCOUNT_OF_USER = "(SELECT account_id FROM users WHERE user_name = ?)";
    /**
     * Midnight of the current day as a timestamp, so comparing it with a timestamp column means
     * from today onward.
     */
    private static final String TODAY = "CAST(CURRENT_DATE AS TIMESTAMP)";
    /**
     * Operation name to ticket condition for the list operations that answer already filtered by
     * account.
     */
    private static final Map<String, String> BY_ACCOUNT = new HashMap<String, String>();

    static {
        // The three ETR conditions split the open tickets: with no etr, etr still ahead, or etr
        // reached, so each open ticket is in exactly one of these three lists.
        BY_ACCOUNT.put("GetNoETRTickets", "status = 'OPEN' AND etr IS NULL");
        BY_ACCOUNT.put("GetETRUpdatedTickets", "status = 'OPEN' AND etr > LOCALTIMESTAMP");
        BY_ACCOUNT.put("GetETRCrossedTickets", "status = 'OPEN' AND etr <= LOCALTIMESTAMP");
        BY_ACCOUNT.put("GetClubCredenceTickets", "status = 'OPEN' AND category = 'CLUB_CREDENCE'");
        BY_ACCOUNT.put("GetP1Tickets", "status = 'OPEN' AND category = 'P1'");
        BY_ACCOUNT.put("GetCXDownTickets", "status = 'OPEN' AND category = 'CX_DOWN'");
        // Reopened since midnight today; the next entry counts from the first moment of the
        // current month.
        BY_ACCOUNT.put("GetReopenedFTDTickets", "reopened_at >= " + TODAY);
        BY_ACCOUNT.put("GetReopenedMTDTickets", "reopened_at >= DATE_TRUNC('MONTH', LOCALTIMESTAMP)");
    }

    /** A SOAP Fault: the request can't be answered as it stands. */
    static class Fault extends Exception {
        /**
         * The message becomes the faultstring of a 500 reply in handle. reachableDevice also
         * throws it, but portCheck and deviceCheck catch it and return the message as ordinary
         * Result text.
         */
        Fault(String message) {
            super(message);
        }
    }

    /**
     * Used as both the keystore password and the key password, both when keytool makes the file
     * and when it is loaded.
     */
    private static final String KEY_PASSWORD = "stand-in";
    /**
     * Static, so every instance in the JVM and trusting() share one certificate file, made on
     * first use.
     */
    private static File keyFile;

    /**
     * Bound to an ephemeral loopback port and reached only through relay, never by the app
     * directly.
     */
    private final HttpServer server;
    /**
     * The port the app's proxy setting points at; each connection on it gets its own relay thread.
     */
    private final ServerSocket tunnel;
    private final SSLContext tls;
    private final Connection db;

    public ServiceStandIn(int port) throws Exception {
        // The nanoTime suffix gives each instance its own in-memory database. DB_CLOSE_DELAY=-1
        // keeps it alive after the last connection closes, until stop.
        db = DriverManager.getConnection("jdbc:h2:mem:service" + System.nanoTime()
                + ";DB_CLOSE_DELAY=-1");
        // Seeded before the server starts, so the first request already sees the data.
        db.createStatement().execute("RUNSCRIPT FROM 'classpath:/webservice/seed.sql'");
        // Started before the tunnel opens, because relay needs server.getAddress() for the backend
        // port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys(), KEY_PASSWORD.toCharArray());
        tls = SSLContext.getInstance("TLS");
        // Server-side only: no trust managers are given, so clients are not asked for
        // certificates.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // A port of 0 picks a free one, which getPort then reports.
        tunnel = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accepting = new Thread(this::accept);
        accepting.setDaemon(true);
        accepting.start();
    }

    public int getPort() {
        return tunnel.getLocalPort();
    }

    /** The stand-in's key and self-signed certificate for *.example, made once by keytool. */
    private static synchronized KeyStore keys() throws Exception {
        if (keyFile == null) {
            // The temporary file is deleted straight away so keytool creates the keystore itself.
            // An existing empty file would make keytool try to load it as a keystore and fail.
            File file = File.createTempFile("service-stand-in", ".p12");
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(
                    Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "service", "-keyalg", "EC", "-dname", "CN=service.example",
                    "-ext", "SAN=dns:*.example", "-validity", "30", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", KEY_PASSWORD)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // keytool's output is discarded, so a failure shows only as this exception.
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make the stand-in's certificate");
            }
            keyFile = file;
        }
        // A fresh KeyStore is read from the file on every call, so callers never share one
        // instance.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keys.load(in, KEY_PASSWORD.toCharArray());
        }
        return keys;
    }

    /** Sockets for a client that trusts the stand-in's certificate, as the app's JVM must. */
    public static SSLSocketFactory trusting() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Built from the same keystore that the server side presents, so the certificate being
        // trusted is exactly the one the server shows.
        trust.init(keys());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    /** Takes each connection the app's proxy setting opens to the stand-in. */
    private void accept() {
        while (true) {
            Socket app;
            try {
                // stop closes the tunnel, which makes accept throw and ends this loop.
                app = tunnel.accept();
            } catch (IOException closed) {
                return;
            }
            Thread relaying = new Thread(() -> relay(app));
            relaying.setDaemon(true);
            relaying.start();
        }
    }

    /** Answers the proxy CONNECT, ends the app's TLS and relays its plain HTTP to the server. */
    private void relay(Socket app) {
        try (Socket backend = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = app.getInputStream();
            StringBuilder connect = new StringBuilder();
            // Reads the proxy's CONNECT request one byte at a time up to the blank line. Its
            // target host is never looked at, which is why any host and path reach this server; a
            // connection that closes first is dropped.
            while (connect.indexOf("\r\n\r\n") < 0) {
                int c = in.read();
                if (c < 0) {
                    return;
                }
                connect.append((char) c);
            }
            app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            // Wraps the already-connected socket in server-mode TLS. The final true makes closing
            // secure also close app.
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(app, null, app.getPort(), true)) {
                secure.setUseClientMode(false);
                Thread upstream = new Thread(() -> {
                    try {
                        // App-to-server direction on its own thread. Shutting down the backend's
                        // output afterwards tells the HttpServer the request stream has ended.
                        secure.getInputStream().transferTo(backend.getOutputStream());
                        backend.shutdownOutput();
                    } catch (IOException e) {
                        // the app or the server has closed the connection
                    }
                });
                upstream.setDaemon(true);
                upstream.start();
                // Server-to-app direction on this thread. When the server closes, this returns and
                // try-with-resources closes both sockets.
                backend.getInputStream().transferTo(secure.getOutputStream());
            }
        } catch (IOException e) {
            // the app or the server has closed the connection
        } finally {
            try {
                app.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** The service's data, for looking at what a call changed. */
    public Connection database() {
        return db;
    }

    public void stop() throws IOException, SQLException {
        tunnel.close();
        server.stop(0);
        db.close();
    }

    public static void main(String[] args) throws Exception {
        // Defaults to port 8080 when no argument is given, and the startup message prints the
        // proxy and trust-store settings the app must be started with.
        ServiceStandIn service = new ServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Service stand-in listening on 127.0.0.1:" + service.getPort()
                + "; start the app with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + service.getPort()
                + " -Djavax.net.ssl.trustStore=" + keyFile + " -Djavax.net.ssl.trustStorePassword="
                + KEY_PASSWORD);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        int status = 200;
        String op = null;
        try {
            Element request;
            try {
                // Namespace awareness is needed for getLocalName, which otherwise gives null, so
                // soap: prefixes and the tempuri namespace are ignored when matching names.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody())
                        .getDocumentElement();
                // Envelope, then its first element child (the Body), then that element's first
                // element child, whose local name is the operation.
                request = firstChild(firstChild(envelope));
            } catch (Exception e) {
                throw new Fault("Unreadable SOAP request");
            }
            op = request.getLocalName();
            Map<String, String> params = new HashMap<String, String>();
            // Each child element becomes a parameter keyed by local name, with its text as the
            // value. Whitespace text nodes are skipped, and a repeated name keeps the last value.
            for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    params.put(n.getLocalName(), n.getTextContent());
                }
            }
            Object result = answer(op, params);
            StringBuilder body = new StringBuilder();
            write(body, result);
            reply = "<" + op + "Response xmlns=\"http://tempuri.org/\"><" + op + "Result>" + body
                    + "</" + op + "Result></" + op + "Response>";
        } catch (Fault | SQLException e) {
            // Both unknown requests and database errors become a SOAP 1.1 fault with HTTP status
            // 500.
            status = 500;
            reply = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                    + escape(e.getMessage()) + "</faultstring></soap:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + reply
                + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        // The length is taken from the UTF-8 bytes, not from the string, so multi-byte characters
        // are counted correctly.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A String is the Result's text; a list gives one child a item, a nested list a row. */
    @SuppressWarnings("unchecked")
    private static void write(StringBuilder out, Object value) {
        // Recursive: [["T1","X"]] gives <Row><string>T1</string><string>X</string></Row>. A null
        // item, such as an SQL NULL, is written as empty text.
        if (value instanceof List) {
            for (Object item : (List<Object>) value) {
                String tag = item instanceof List ? "Row" : "string";
                out.append('<').append(tag).append('>');
                write(out, item);
                out.append("</").append(tag).append('>');
            }
        } else {
            out.append(escape(value == null ? "" : value.toString()));
        }
    }

    private Object answer(String op, Map<String, String> params) throws Fault, SQLException {
        if (BY_ACCOUNT.containsKey(op)) {
            // Here loginId is bound straight to account_id, unlike GetFxDashboard and the others
            // below, which resolve it as a user name through ACCOUNT_OF_USER.
            return rows(TICKET_ROW + BY_ACCOUNT.get(op) + " AND account_id = ? ORDER BY ticket_no",
                    param(params, "loginId"));
        }
        switch (op) {
            case "Login":
                return login(param(params, "opCode"), param(params, "userName"),
                        param(params, "password"), param(params, "IMEI"));
            case "ChangePassword":
                // Exactly one row changes only when both the user name and the old password match.
                // The answer is a one-item list, so the Result holds a single string element.
                return update("UPDATE users SET password = ? WHERE user_name = ? AND password = ?",
                        param(params, "newPassword"), param(params, "userName"),
                        param(params, "oldPassword")) == 1
                        ? List.of("success") : List.of("Old password is incorrect");
            case "GetSearchResult":
                return search(param(params, "branchId"), param(params, "accountNo"),
                        param(params, "phoneNo"), param(params, "ticketNo"));
            case "GetFxDashboard":
                return rows(TICKET_ROW + "status = 'OPEN' AND fx_name = ? AND account_id = "
                        + ACCOUNT_OF_USER + " ORDER BY ticket_no", param(params, "fxName"),
                        param(params, "loginId"));
            case "GetGartWiseComplaints":
                return rows(TICKET_ROW + "status = 'OPEN' AND gart AND account_id = " + ACCOUNT_OF_USER
                        + " ORDER BY ticket_no", param(params, "loginId"));
            case "GetNWEngDashboard":
                // An aggregate with no GROUP BY always yields one row, so get(0) is safe. The
                // eight counts, in order, are: open, opened today, closed today, open gart, gart
                // closed today, carried in (opened before today and still open or closed today),
                // reopened today, and reopened this month. They are sent as eight string elements,
                // not a Row.
                return rows("SELECT COUNT(CASE WHEN status = 'OPEN' THEN 1 END),"
                        + " COUNT(CASE WHEN opened_at >= " + TODAY + " THEN 1 END),"
                        + " COUNT(CASE WHEN status = 'CLOSED' AND closed_at >= " + TODAY + " THEN 1 END),"
                        + " COUNT(CASE WHEN status = 'OPEN' AND gart THEN 1 END),"
                        + " COUNT(CASE WHEN status = 'CLOSED' AND gart AND closed_at >= " + TODAY + " THEN 1 END),"
                        + " COUNT(CASE WHEN opened_at < " + TODAY + " AND (status = 'OPEN' OR closed_at >= "
                        + TODAY + ") THEN 1 END),"
                        + " COUNT(CASE WHEN reopened_at >= " + TODAY + " THEN 1 END),"
                        + " COUNT(CASE WHEN reopened_at >= DATE_TRUNC('MONTH', LOCALTIMESTAMP) THEN 1 END)"
                        + " FROM tickets WHERE account_id = " + ACCOUNT_OF_USER, param(params, "loginId")).get(0);
            case "GetNWFxDashboard":
                // One Row per fx_name: the name, its open count and its count closed today.
                return rows("SELECT fx_name, COUNT(CASE WHEN status = 'OPEN' THEN 1 END),"
                        + " COUNT(CASE WHEN status = 'CLOSED' AND closed_at >= " + TODAY + " THEN 1 END)"
                        + " FROM tickets WHERE account_id = " + ACCOUNT_OF_USER
                        + " GROUP BY fx_name ORDER BY fx_name", param(params, "loginId"));
            case "GetCustomerAddressAndPhone":
                return rows("SELECT c.account_no, c.name, c.address, c.phone, t.ticket_no, t.fx_name"
                        + " FROM tickets t JOIN customers c ON c.account_no = t.customer"
                        + " WHERE t.ticket_no = ?", param(params, "ticketNo"));
            case "GetCustomerLastComplaints":
                return rows("SELECT ticket_no, FORMATDATETIME(opened_at, 'yyyy-MM-dd HH:mm'), symptom,"
                        + " status, COALESCE(FORMATDATETIME(closed_at, 'yyyy-MM-dd HH:mm'), '')"
                        + " FROM tickets WHERE customer = ? ORDER BY opened_at DESC",
                        param(params, "accountNo"));
            case "GetTicketVOC":
                // Only the first voc is returned, as the Result's plain text, or an empty string
                // when the ticket does not exist.
                return column("SELECT voc FROM tickets WHERE ticket_no = ?",
                        param(params, "ticketNo")).stream().findFirst().orElse("");
            case "GetTicketRemarks":
                // Each remark is one string element of the form "yyyy-MM-dd HH:mm text", oldest
                // first by id.
                return column("SELECT FORMATDATETIME(added_at, 'yyyy-MM-dd HH:mm') || ' ' || remark"
                        + " FROM remarks WHERE ticket_no = ? ORDER BY id", param(params, "ticketNo"));
            case "GetResolutions":
                return rows("SELECT symptom, resolution, code FROM resolutions ORDER BY code");
            case "GetComments":
                return rows("SELECT symptom, reason, code FROM etr_reasons ORDER BY code");
            case "GetMaterials":
                return column("SELECT name FROM materials WHERE branch_code = ? ORDER BY name",
                        param(params, "brandId"));
            case "InsertTTClosure":
                return closeTicket(params);
            case "UpdateETR":
                return updateETR(params);
            case "GetCXIPResponse":
                return ping(param(params, "cxip"));
            case "GetPortStatus":
            case "GetFiberPowerStatus":
            case "GetSplicingPortWiseCheck":
                // The three port operations share the device checks and differ only in which
                // column portCheck reports.
                return portCheck(op, param(params, "ipAddress"), param(params, "port"),
                        param(params, "brandId"));
            case "GetFXPortAvailability":
            case "GetCXPortAvailability":
            case "GetSplicingFXCheck":
                return deviceCheck(op, param(params, "ipAddress"), param(params, "brandId"));
            default:
                throw new Fault("Unknown operation " + op);
        }
    }

    private List<String> login(String opCode, String userName, String password, String imei)
            throws SQLException {
        // A wrong opCode is answered as an ordinary Result, not a fault. The same holds for
        // closeTicket and updateETR.
        if (!ConstantVariables.LOGIN_ID.equals(opCode)) {
            return List.of("code_error");
        }
        List<List<String>> users = rows("SELECT password, imei, account_id, branch_code FROM users"
                + " WHERE user_name = ?", userName);
        // An unknown user and a wrong password give the same answer.
        if (users.isEmpty() || !users.get(0).get(0).equals(password)) {
            return List.of("failed", "Invalid user name or password");
        }
        List<String> user = users.get(0);
        // A user with no stored imei may log in from any device; once one is stored, only that
        // IMEI is accepted.
        if (user.get(1) != null && !user.get(1).equals(imei)) {
            return List.of("unknown");
        }
        // On success the Result lists three strings: success, the account_id and the branch_code.
        return List.of("success", user.get(2), user.get(3));
    }

    private List<List<String>> search(String branchId, String accountNo, String phoneNo, String ticketNo)
            throws SQLException {
        String criterion;
        String value;
        // Precedence is ticket number, then account number, then phone, and the first non-empty
        // one alone is used. param never returns null, so length() is safe. With all three empty
        // the Result is empty, and every search is limited to branchId.
        if (ticketNo.length() > 0) {
            criterion = "ticket_no = ?";
            value = ticketNo;
        } else if (accountNo.length() > 0) {
            criterion = "customer = ?";
            value = accountNo;
        } else if (phoneNo.length() > 0) {
            criterion = "customer IN (SELECT account_no FROM customers WHERE phone = ?)";
            value = phoneNo;
        } else {
            return new ArrayList<List<String>>();
        }
        return rows(TICKET_ROW + "branch_code = ? AND " + criterion + " ORDER BY ticket_no", branchId, value);
    }

    private List<String> closeTicket(Map<String, String> params) throws Fault, SQLException {
        if (!ConstantVariables.CLOSE_TICKET.equals(param(params, "opCode"))) {
            return List.of("Invalid opcode");
        }
        String ticketNo = param(params, "ticketNo");
        // The status = 'OPEN' condition makes a second close of the same ticket change 0 rows, and
        // it is answered as not open.
        int closed = update("UPDATE tickets SET status = 'CLOSED', closed_at = LOCALTIMESTAMP,"
                + " resolution_code = ?, closure_remarks = ?, materials = ?, latitude = ?, longitude = ?,"
                + " is_customer_location = ?, is_cx_location = ? WHERE ticket_no = ? AND status = 'OPEN'",
                param(params, "resolutionCode"), param(params, "remakrs"), param(params, "materialValue"),
                param(params, "latitude"), param(params, "longitude"), param(params, "isCustomerLocation"),
                param(params, "isCXLocation"), ticketNo);
        return closed == 1 ? List.of("success") : List.of("Ticket " + ticketNo + " is not open");
    }

    private List<String> updateETR(Map<String, String> params) throws Fault, SQLException {
        if (!ConstantVariables.ETR_UPDATE.equals(param(params, "opCode"))) {
            return List.of("Invalid opcode");
        }
        String ticketNo = param(params, "ticketNo");
        String etr = param(params, "etr");
        LocalDateTime time;
        try {
            // The etr must match yyyy-MM-dd HH:mm exactly; anything else is answered as Invalid
            // ETR rather than as a fault.
            time = LocalDateTime.parse(etr, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        } catch (DateTimeParseException e) {
            return List.of("Invalid ETR " + etr);
        }
        // The etr is set before the remark is written, so a ticket that is not open gets no
        // remark.
        if (update("UPDATE tickets SET etr = ? WHERE ticket_no = ? AND status = 'OPEN'", time, ticketNo) != 1) {
            return List.of("Ticket " + ticketNo + " is not open");
        }
        String reasonCode = param(params, "reasonCode");
        // An unknown reason code is written into the remark as the code itself.
        String reason = column("SELECT reason FROM etr_reasons WHERE code = ?", reasonCode).stream()
                .findFirst().orElse(reasonCode);
        update("INSERT INTO remarks (ticket_no, added_at, remark) VALUES (?, LOCALTIMESTAMP, ?)", ticketNo,
                "ETR " + etr + ", " + reason + ": " + param(params, "comments"));
        return List.of("success");
    }

    private String ping(String ip) throws SQLException {
        List<List<String>> device = rows("SELECT reachable FROM devices WHERE ip = ?", ip);
        if (device.isEmpty()) {
            return "Unknown device " + ip;
        }
        // Boolean.parseBoolean ignores case, so H2's TRUE counts as true, and a NULL reachable
        // counts as not reachable.
        return Boolean.parseBoolean(device.get(0).get(0)) ? "Reply from " + ip + ": device is up"
                : "Request timed out: " + ip + " is not reachable";
    }

    /** The device's kind, or why it can't be checked: unknown branch or device, or unreachable. */
    private String reachableDevice(String ip, String branchId) throws SQLException, Fault {
        // The checks run in order: the branch has any device, then the device is in that branch,
        // then it is reachable. The first to fail gives the message.
        if (column("SELECT ip FROM devices WHERE branch_code = ?", branchId).isEmpty()) {
            throw new Fault("Unknown branch " + branchId);
        }
        List<List<String>> device = rows("SELECT kind, reachable FROM devices WHERE ip = ? AND branch_code = ?",
                ip, branchId);
        if (device.isEmpty()) {
            throw new Fault("Unknown device " + ip + " in branch " + branchId);
        }
        if (!Boolean.parseBoolean(device.get(0).get(1))) {
            throw new Fault(ip + " is not reachable");
        }
        return device.get(0).get(0);
    }

    private String portCheck(String op, String ip, String port, String branchId) throws SQLException {
        try {
            reachableDevice(ip, branchId);
        } catch (Fault answer) {
            return answer.getMessage();
        }
        // The port is looked up by ip and port alone; the branch was already checked in
        // reachableDevice.
        List<List<String>> found = rows("SELECT status, fiber_power, splicing FROM device_ports"
                + " WHERE ip = ? AND port = ?", ip, port);
        if (found.isEmpty()) {
            return "Unknown port " + port + " on " + ip;
        }
        List<String> row = found.get(0);
        if (op.equals("GetPortStatus")) {
            return "Port " + port + " on " + ip + " is " + row.get(0);
        } else if (op.equals("GetFiberPowerStatus")) {
            return row.get(1) == null ? "No fiber power on " + ip + " port " + port
                    : "Fiber power on " + ip + " port " + port + ": " + row.get(1) + " dBm";
        }
        // Reached only by GetSplicingPortWiseCheck, the third operation answer sends here.
        return "Splicing on " + ip + " port " + port + ": " + row.get(2);
    }

    private String deviceCheck(String op, String ip, String branchId) throws SQLException {
        // Only GetCXPortAvailability checks for a CX; GetFXPortAvailability and GetSplicingFXCheck
        // both expect an FX.
        String kind = op.equals("GetCXPortAvailability") ? "CX" : "FX";
        try {
            if (!reachableDevice(ip, branchId).equals(kind)) {
                return ip + " is not an " + kind;
            }
        } catch (Fault answer) {
            return answer.getMessage();
        }
        // Always exactly one row, with all counts 0 when the device has no ports. Columns are
        // total, FREE and spliced; for example, 8 ports with 3 FREE gives "3 of 8 ports free on"
        // the ip.
        List<String> counts = rows("SELECT COUNT(*), COUNT(CASE WHEN status = 'FREE' THEN 1 END),"
                + " COUNT(CASE WHEN splicing = 'OK' THEN 1 END) FROM device_ports WHERE ip = ?", ip).get(0);
        if (op.equals("GetSplicingFXCheck")) {
            return "Splicing on FX " + ip + ": " + counts.get(2) + " of " + counts.get(0) + " ports spliced";
        }
        return counts.get(1) + " of " + counts.get(0) + " ports free on " + ip;
    }

    private static String param(Map<String, String> params, String name) throws Fault {
        String value = params.get(name);
        // Only a missing element is a fault; an element that is present but empty gives an empty
        // string.
        if (value == null) {
            throw new Fault("Missing parameter " + name);
        }
        return value;
    }

    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement statement = db.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // JDBC parameters start at 1. setObject lets both Strings and the LocalDateTime in
            // updateETR bind.
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    /**
     * Synchronized, like update, so statements on the single shared connection never interleave
     * across handler threads. column goes through here and gets the same lock.
     */
    private synchronized List<List<String>> rows(String sql, Object... values) throws SQLException {
        List<List<String>> rows = new ArrayList<List<String>>();
        try (PreparedStatement statement = prepare(sql, values); ResultSet rs = statement.executeQuery()) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                String[] row = new String[columns];
                for (int i = 0; i < columns; i++) {
                    // getString gives null for SQL NULL, and write later renders that as empty
                    // text.
                    row[i] = rs.getString(i + 1);
                }
                rows.add(Arrays.asList(row));
            }
        }
        return rows;
    }

    private List<String> column(String sql, Object... values) throws SQLException {
        List<String> column = new ArrayList<String>();
        for (List<String> row : rows(sql, values)) {
            column.add(row.get(0));
        }
        return column;
    }

    private synchronized int update(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(sql, values)) {
            // Returns the number of rows changed, which the callers compare with 1.
            return statement.executeUpdate();
        }
    }

    private static Element firstChild(Element element) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        // Null when the element has no element children, as with an empty Body.
        return null;
    }

    private static String escape(String text) {
        // The ampersand is replaced first, so the entities added next are not escaped again. For
        // example, "a<b&c" becomes "a&lt;b&amp;c", whereas replacing < first would turn &lt; into
        // &amp;lt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
