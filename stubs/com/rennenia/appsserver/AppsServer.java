package com.rennenia.appsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the maker's apps server (https://api.a4u.example and https://service.example),
 * which can't be had: an HTTPS server on 127.0.0.1:443 with its own self-signed key (standin.p12)
 * that answers the A4U sync, its images, the action and recommendation reports and the
 * recommendation catalogue, computing each answer from the request and the apps in apps.json.
 * The app reaches it unchanged through JVM settings: the hosts file here maps both names to
 * 127.0.0.1 (-Djdk.net.hosts.file) and trust.p12 trusts its key (-Djavax.net.ssl.trustStore).
 * Started in a JVM where Robolectric installed Conscrypt, so its TLS context is Conscrypt's.
 */
public final class AppsServer {

    public static final File DIR = new File("stubs/com/rennenia/appsserver");
    private static final int FRONT_OFFSET = 4096;

    private final HttpsServer server;
    private final JSONObject data;
    private final long dataTime;
    private final Map<String, List<JSONObject>> received = new HashMap<String, List<JSONObject>>();

    private AppsServer() throws Exception {
        File file = new File(DIR, "apps.json");
        data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        dataTime = file.lastModified();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(new File(DIR, "standin.p12"));
        keys.load(in, "standin".toCharArray());
        in.close();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/mobile/sync.php", json(this::sync));
        server.createContext("/imgs/mtime.php", json(params -> mtime(params, 0)));
        server.createContext("/fa4u/mtime.php", json(params -> mtime(params, FRONT_OFFSET)));
        server.createContext("/imgs/pic", exchange -> picture(exchange, 0, 96, 96));
        server.createContext("/fa4u/pic", exchange -> picture(exchange, FRONT_OFFSET, 320, 480));
        server.createContext("/mobile/action_report.php", json(params -> keep("action_report.php", params)));
        server.createContext("/mobile/recom_report.php", json(params -> keep("recom_report.php", params)));
        server.createContext("/recom/update_exa_db.php", json(this::catalogue));
        server.createContext("/recom/get_concepts.php", json(this::concepts));
    }

    public static AppsServer start() throws Exception {
        AppsServer standIn = new AppsServer();
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    /** The reports received at an endpoint (action_report.php, recom_report.php), oldest first. */
    public synchronized List<JSONObject> received(String endpoint) {
        List<JSONObject> reports = received.get(endpoint);
        return reports == null ? Collections.<JSONObject>emptyList() : new ArrayList<JSONObject>(reports);
    }

    private interface Answer {
        JSONObject answer(Map<String, String> params) throws JSONException;
    }

    private HttpHandler json(final Answer answer) {
        return exchange -> {
            try {
                send(exchange, 200, answer.answer(params(exchange)).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                send(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    /** The form of a POST body and the query of a GET, as PHP's $_REQUEST. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + form).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject app(int appId) throws JSONException {
        JSONArray apps = data.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getInt("AppId") == appId) {
                return apps.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject app(String packageName) throws JSONException {
        JSONArray apps = data.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("Package").equals(packageName)) {
                return apps.getJSONObject(i);
            }
        }
        return null;
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * An app asks with its package (myself=1), another app by its id; both give the version they
     * hold. An older version gets the app's record and texts, and an app asking for itself also
     * its server features, timings and ad providers.
     */
    private JSONObject sync(Map<String, String> params) throws JSONException {
        boolean myself = "1".equals(params.get("myself"));
        JSONObject app = myself ? app(String.valueOf(params.get("Package"))) : app(number(params.get("appid")));
        JSONObject answer = new JSONObject();
        if (app == null || number(params.get("ver")) >= app.getInt("Version")) {
            return answer.put("result", new JSONObject().put("type", 0));
        }
        int appId = app.getInt("AppId");
        JSONObject record = new JSONObject().put("AppId", appId).put("Package", app.getString("Package"))
                .put("Version", app.getInt("Version"));
        if (myself) {
            for (String key : new String[]{"Feat", "AutoRecomTimeout", "UpdateDelay"}) {
                record.put(key, app.getLong(key));
            }
            answer.put("ads", app.getJSONArray("Ads"));
        }
        JSONArray trans = new JSONArray();
        JSONObject texts = app.getJSONObject("Texts");
        for (Iterator<String> langs = texts.keys(); langs.hasNext(); ) {
            String lang = langs.next();
            trans.put(new JSONObject().put("AppId", appId).put("Lang", lang).put("Title", texts.getJSONArray(lang).getString(0))
                    .put("Description", texts.getJSONArray(lang).getString(1)).put("AppList", app.optString("AppList")));
            trans.put(new JSONObject().put("AppId", appId + FRONT_OFFSET).put("Lang", lang).put("Title", "")
                    .put("Description", "market://details?id=" + app.getString("Package")).put("AppList", app.optString("FrontList")));
        }
        return answer.put("result", new JSONObject().put("type", 1)).put("app", record).put("trans", trans);
    }

    /** The pictures of the apps date from the data file. */
    private JSONObject mtime(Map<String, String> params, int offset) throws JSONException {
        JSONObject answer = new JSONObject();
        return app(number(params.get("AppId")) - offset) == null ? answer : answer.put("mtime", dataTime);
    }

    /** An app's picture: a plain image in its colour. */
    private void picture(HttpExchange exchange, int offset, int width, int height) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            JSONObject app = app(number(path.substring(path.lastIndexOf("pic") + 3)) - offset);
            if (app == null) {
                send(exchange, 404, new byte[0]);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                send(exchange, 200, png(width, height, Integer.parseInt(app.getString("Color"), 16)));
            }
        } catch (JSONException e) {
            send(exchange, 500, new byte[0]);
        }
    }

    private static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            pixels.write(0);
            for (int x = 0; x < width; x++) {
                pixels.write(rgb >> 16);
                pixels.write(rgb >> 8);
                pixels.write(rgb);
            }
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(deflated);
        deflater.write(pixels.toByteArray());
        deflater.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", deflated.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(typeBytes);
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private synchronized JSONObject keep(String endpoint, Map<String, String> params) throws JSONException {
        JSONObject report = new JSONObject(String.valueOf(params.get("report")));
        if (!received.containsKey(endpoint)) {
            received.put(endpoint, new ArrayList<JSONObject>());
        }
        received.get(endpoint).add(report);
        return new JSONObject().put("result", 1);
    }

    /** The catalogue apps above the last id the app holds: a row for each of their concepts. */
    private JSONObject catalogue(Map<String, String> params) throws JSONException {
        int lastId = number(params.get("last_id"));
        JSONArray rows = new JSONArray();
        JSONArray apps = data.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            JSONObject concepts = app.optJSONObject("Concepts");
            if (concepts == null || app.getInt("AppId") <= lastId) {
                continue;
            }
            for (Iterator<String> phrases = concepts.keys(); phrases.hasNext(); ) {
                String phrase = phrases.next();
                rows.put(new JSONObject().put("AppId", String.valueOf(app.getInt("AppId"))).put("AppPackage", app.getString("Package"))
                        .put("Phrase", phrase).put("Relevance", String.valueOf(concepts.getDouble(phrase))));
            }
        }
        return new JSONObject().put("con", rows);
    }

    /** The concepts of a package the server knows: a catalogue app or a known one. */
    private JSONObject concepts(Map<String, String> params) throws JSONException {
        String packageName = String.valueOf(params.get("Package"));
        JSONObject app = app(packageName);
        JSONObject concepts = app != null ? app.optJSONObject("Concepts") : data.getJSONObject("known").optJSONObject(packageName);
        if (concepts == null) {
            return new JSONObject().put("no_req", 1);
        }
        JSONArray rows = new JSONArray();
        for (Iterator<String> phrases = concepts.keys(); phrases.hasNext(); ) {
            String phrase = phrases.next();
            rows.put(new JSONObject().put("Phrase", phrase).put("Relevance", String.valueOf(concepts.getDouble(phrase))));
        }
        return new JSONObject().put("con", rows);
    }
}
