package com.rennenia.applib.a4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rennenia.applib.utils.WebUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class WebTransportTest {

    private HttpServer server;
    private String base;
    private volatile String received;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sync.php", exchange -> {
            received = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("User-Agent") + " "
                    + URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
            answer(exchange, 200, "{\"result\":{\"type\":1}}");
        });
        server.createContext("/broken.php", exchange -> answer(exchange, 200, "<html>maintenance</html>"));
        server.createContext("/imgs/pic20", exchange -> answer(exchange, 200, "PNG"));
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
    public void jsonParserPostsTheFormAndParsesTheAnswer() throws Exception {
        JSONObject json = new JSONParser().getJSONFromUrl(base + "/sync.php",
                new String[]{"appid", "ver", "versionName"}, new String[]{"20", "3 & more", null});
        assertEquals(1, json.getJSONObject("result").getInt("type"));
        assertEquals("POST APPLIB/APPS 4 YOU appid=20&ver=3 & more&versionName=", received);

        assertEquals(1, new JSONParser().getJSONFromUrl("   " + base + "/sync.php").getJSONObject("result").getInt("type"));
        assertTrue(received, received.startsWith("GET "));
    }

    @Test
    public void jsonParserAnswersNullForNoServerAndForABodyThatIsNotJson() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(new JSONParser().getJSONFromUrl("http://127.0.0.1:" + closedPort + "/sync.php", new String[]{"a"}, new String[]{"b"}));
        assertNull(new JSONParser().getJSONFromUrl(base + "/broken.php", new String[]{"a"}, new String[]{"b"}));
        assertNull(new JSONParser().getJSONFromUrl("not a url"));
    }

    @Test
    public void webUtilsGivesTheBodyOfAGetAndNullOnAnError() throws Exception {
        InputStream in = WebUtils.getGETStream(base + "/imgs/pic20");
        assertEquals("PNG", new Scanner(in, "UTF-8").next());
        in.close();
        assertNull(WebUtils.getGETStream(base + "/imgs/pic21"));
    }
}
