/*
 * Checks that the JSON fetch and the GET stream helper return null rather than throw for four
 * failures: a refused connection, a 200 reply whose body is not JSON, a string that is not a URL,
 * and a path the local server has no handler for. A loopback HTTP server is started before each
 * test and stopped after it, and base holds its root URL.
 */
package com.rennenia.applib.a4u;

import static org.junit.Assert.assertNull;

import com.rennenia.applib.utils.WebUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class WebTransportTest {

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, and the real port is read back into base once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/broken.php", exchange -> answer(exchange, 200, "<html>maintenance</html>"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void transportAnswersNullForNoServerForABodyThatIsNotJsonAndForAnErrorStatus() throws Exception {
        int closedPort;
        // Binding a socket and closing it at once yields a port with no listener, so the first
        // call gets a refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(new JSONParser().getJSONFromUrl("http://127.0.0.1:" + closedPort + "/sync.php", new String[]{"a"}, new String[]{"b"}));
        assertNull(new JSONParser().getJSONFromUrl(base + "/broken.php", new String[]{"a"}, new String[]{"b"}));
        assertNull(new JSONParser().getJSONFromUrl("not a url"));
        // Only /broken.php has a context, so this path gets the server's 404 reply.
        assertNull(WebUtils.getGETStream(base + "/imgs/pic21"));
    }
}
