/*
 * A JDK HttpServer on a free loopback port answers each request path from the _answers map, with
 * 200 and the stored body or 500 when none is stored. post() sends a form POST with HTTPRequest as
 * the helper would, then hands the finished request to parseResponse, so each test sets an answer
 * and checks the ConnectionErrorType it yields. Other tests use ports with nothing listening, or a
 * listening socket whose backlog is filled, to get refused and timed-out connections.
 */
package com.ralvavan.dp.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.grupoasis.cevaturquia.R;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueImageType;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.exception.ConnectionHelperNotInitializedException;
import com.ralvavan.utils.web.AsyncHTTPRequest.HTTPRequestMethodType;
import com.ralvavan.utils.web.HTTPRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The portal connection without its licence (no certificate is ever made, here neither): the
 * helper stays uninitialised, and the answers of a server on 127.0.0.1 go through parseResponse.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionHelperTest {

    private HttpServer _server;
    /**
     * Body to send for each request path; a path with no entry gets an HTTP 500.
     */
    private final Map<String, String> _answers = new HashMap<String, String>();
    private Context _context;

    @Before
    public void setUp() throws Exception {
        _context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and only the loopback address accepts
        // connections.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", exchange -> {
            String body = _answers.get(exchange.getRequestURI().getPath());
            // The request body is read through before answering, whatever it holds.
            exchange.getRequestBody().readAllBytes();
            if (body == null) {
                // -1 as the length sends the status with no body.
                exchange.sendResponseHeaders(500, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        _server.start();
    }

    @After
    public void tearDown() {
        // stop(0) closes at once without waiting for open exchanges.
        _server.stop(0);
    }

    private String url(String path) {
        // The port is read from the running server, since it was chosen at bind time.
        return "http://127.0.0.1:" + _server.getAddress().getPort() + path;
    }

    /** Posts to the URL as the helper does, and parses the answer. */
    private ConnectionError post(String url) {
        HashMap<String, String> args = new HashMap<String, String>();
        // A dummy argument so that the POST carries a form body.
        args.put("data", "x");
        HTTPRequest request = new HTTPRequest(url, HTTPRequestMethodType.POST, args);
        request.connect();
        // parseResponse works on an uninitialised helper, so every error type here comes from the
        // answer alone.
        return ConnectionHelper.getInstance(_context).parseResponse(request).getConnectionError();
    }

    private ConnectionErrorType answer(String json) {
        _answers.put("/answer", json);
        return post(url("/answer")).getType();
    }

    private static int closedPort() throws Exception {
        // Binding and closing leaves a port with nothing listening, so a connection to it is
        // normally refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void withoutTheCertificateTheHelperStaysUninitialised() throws Exception {
        // Both a null path and a missing file give false.
        assertFalse(ConnectionHelper.canFindCertificate(null));
        assertFalse(ConnectionHelper.canFindCertificate("/no/such/certificat.aveapp"));

        ConnectionHelper helper = ConnectionHelper.getInstance(_context);
        final List<Boolean> told = new ArrayList<Boolean>();
        // as ZaveReaderController waits for it
        helper.setOnConnectionHelperInitializedListener(initialized -> told.add(initialized));
        helper.initialize("/no/such/certificat.aveapp", initialized -> told.add(initialized));
        // Runs the main looper for 500 ms so that any callback the failed initialize posts would
        // arrive.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertFalse(helper.isInitialized());
        assertTrue("nobody is told it is ready: " + told, told.isEmpty());
        try {
            // The not-initialised check comes before the null argument is used, since that
            // exception is the one thrown.
            helper.connect(null);
            fail("connected without a certificate");
        } catch (ConnectionHelperNotInitializedException e) {
            // expected
        }
    }

    @Test
    public void theImageUrlsAreRefusedWithoutTheCertificateToo() {
        ConnectionHelper helper = ConnectionHelper.getInstance(_context);
        assertThrows(ConnectionHelperNotInitializedException.class,
                () -> helper.getImageUrlForIssue(IssueImageType.AFDPConnectionIssueImageThumb, "issue1"));
        assertThrows(ConnectionHelperNotInitializedException.class, () -> helper.getImageUrlForTitle("title1"));
    }

    @Test
    public void theServersResultStatusGivesTheErrorType() {
        // Status 0 is success, and the status is read whether the JSON holds it as a number or as
        // the string "4".
        assertEquals(ConnectionErrorType.NoError, answer("{\"result\":{\"status\":0,\"message\":\"\"}}"));
        assertEquals(ConnectionErrorType.UserNotFoundError, answer("{\"result\":{\"status\":\"4\",\"message\":\"\"}}"));
        // An unknown status and a body that is not JSON both fall back to ServerError.
        assertEquals("an unknown status", ConnectionErrorType.ServerError, answer("{\"result\":{\"status\":99,\"message\":\"\"}}"));
        assertEquals("not JSON", ConnectionErrorType.ServerError, answer("<html>busy</html>"));

        _answers.put("/login", "{\"result\":{\"status\":6,\"message\":\"(account locked)\"}}");
        ConnectionError error = post(url("/login"));
        assertEquals(ConnectionErrorType.BadLoginError, error.getType());
        // The message is the localised bad-login text, a space, then the server's message.
        assertEquals(_context.getString(R.string.dpconnection_error_bad_login) + " (account locked)", error.getMessage());
    }

    @Test
    public void sealedDataCannotBeOpenedWithoutTheCertificate() {
        _answers.put("/data", "{\"result\":{\"status\":0,\"message\":\"\"},"
                + "\"data\":{\"crypt\":\"AAAA\",\"seal\":{\"crypted\":\"e30=\",\"envKey\":\"AAAA\"}}}");
        // No arguments: only the sealed answer matters here.
        HTTPRequest request = new HTTPRequest(url("/data"), HTTPRequestMethodType.POST, null);
        request.connect();

        ConnectionResponse response = ConnectionHelper.getInstance(_context).parseResponse(request);

        // The answer reports success but carries sealed data; with no certificate it cannot be
        // opened, so the error is DecodedResponseError and no data map is given.
        assertEquals(ConnectionErrorType.DecodedResponseError, response.getConnectionError().getType());
        assertNull(response.getDataMap());
    }

    @Test
    public void aFailedRequestIsABadParameterOrAServerError() throws Exception {
        // An HTTP 500 from a path with no answer is a ServerError.
        assertEquals("an HTTP error", ConnectionErrorType.ServerError, post(url("/missing")).getType());
        // The malformed scheme and the POST that cannot be sent are BadParameterError, while a GET
        // to a closed port below is ServerError.
        assertEquals("a malformed URL", ConnectionErrorType.BadParameterError, post("htp:/127.0.0.1/").getType());
        assertEquals("the post could not be sent", ConnectionErrorType.BadParameterError,
                post("http://127.0.0.1:" + closedPort() + "/").getType());

        HTTPRequest get = new HTTPRequest("http://127.0.0.1:" + closedPort() + "/", HTTPRequestMethodType.GET, null);
        get.connect();
        assertEquals("no connection", ConnectionErrorType.ServerError,
                ConnectionHelper.getInstance(_context).parseResponse(get).getConnectionError().getType());
    }

    @Test
    public void aServerThatDoesNotAcceptInTimeIsATimeOut() throws Exception {
        // a listening socket whose queue is full: further connections wait for the 20 s time-out
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            List<Socket> queued = new ArrayList<Socket>();
            try {
                // Connects until one times out after 300 ms, trying at most 10 times.
                while (queued.size() < 10) {
                    Socket socket = new Socket();
                    try {
                        socket.connect(new InetSocketAddress("127.0.0.1", full.getLocalPort()), 300);
                        queued.add(socket);
                    } catch (SocketTimeoutException e) {
                        socket.close();
                        break;
                    }
                }
                // Fewer than 10 sockets means the loop ended on a time-out, so the queue is full.
                assertTrue("the queue never filled", queued.size() < 10);

                assertEquals(ConnectionErrorType.TimeOutError, post("http://127.0.0.1:" + full.getLocalPort() + "/").getType());
            } finally {
                // The queued sockets are closed first; the try-with-resources closes the listening
                // socket last.
                for (Socket socket : queued) {
                    socket.close();
                }
            }
        }
    }
}
