// Stand-in for the taxi service the app talks to; not the real service. It answers the app's
// configuration and media downloads and the Google Directions call on a plain-http listener that
// the app reaches as an http proxy (absolute-form requests), and the app's commands on an HTTPS
// gateway with a self-signed certificate. State lives in memory, seeded from seed.json; the files
// it reads (seed.json, gateway.p12, splash*.png) are looked up in the directory named by the
// system property taxiserver.dir (default stubs/server).
package taxiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxiServer {
    private static final double CENTRE_LAT = 40.852933, CENTRE_LNG = 14.272908;
    private static final double COVERED_KM = 12, PARTLY_COVERED_KM = 40;
    private static final int DISCARD_MAX_SECONDS = 60;
    private static final char[] KEYSTORE_PASSWORD = "taxiserver".toCharArray();
    // Host sets of ConfigBase: the name the config reply puts in the gateway URL, then its hosts.
    private static final String[][] HOST_SETS = {
        {"production", "service.alpha.example", "service.beta.example"},
        {"test", "servicetest.alpha.example", "servicetest.beta.example"},
        {"dev1", "service.alpha-dev.example", "service.beta-dev.example"},
        {"dev2", "servicedev.alpha.example", "servicedev.beta.example"}};
    // Record layouts as key/default pairs; a default's type is the type sent to the app.
    private static final Object[] PROFILE = {
        "var_utentenome", "", "var_utentecognome", "", "var_utenterecapitoemail", "",
        "var_utenterecapitocellulareprefisso", "", "var_utenterecapitocellulare", "",
        "int_utenteconfermaemail", 0, "int_utenteconfermacellulare", 0,
        "int_utentepuntofissoid", 0, "var_utenteragionesociale", "",
        "int_utenteconvenzioneid", 0, "var_utenteconvenzionetipo", ""};
    private static final Object[] ADDRESS = {
        "int_indirizzoid", 0, "var_indirizzostrada", "", "var_indirizzonumero", "", "var_indirizzocomune", "",
        "var_indirizzonote", "", "dbl_indirizzolatitudine", 0.0, "dbl_indirizzolongitudine", 0.0,
        "int_indirizzodata", 0L};
    private static final Object[] RATING = {
        "flt_richiestavalutazionecorsa", 0.0, "flt_richiestavalutazionetassista", 0.0,
        "flt_richiestavalutazioneservizio", 0.0, "int_richiestatassistasgradito", 0,
        "var_richiestavalutazionetxt", ""};
    private static final Object[] RIDE = concat(new Object[] {
        "int_richiestaid", 0, "var_richiestatipo", "R", "var_richiestaindirizzostrada", "",
        "var_richiestaindirizzonumero", "", "var_richiestaindirizzocomune", "", "var_richiestaindirizzonote", "",
        "dbl_richiestaindirizzolatitudine", 0.0, "dbl_richiestaindirizzolongitudine", 0.0,
        "int_richiestadata", 0L, "int_richiestadatarisposta", 0L, "var_richiestanominativo", "",
        "int_richiestapuntofissoid", 0, "var_richiestatelefono", "", "var_richiestaemail", "",
        "var_richiestaopzioni", "[]", "var_richiestatariffa", "", "var_richiestacorsaid", "",
        "var_richiestasiglataxi", "", "var_richiestasiglataxiannullata", "", "int_richiestatempoarrivo", 0,
        "int_richiestacancellazione", 0, "var_richiestaesito", "", "int_richiestapagata", 0}, RATING);
    private static final Object[] PAYMENT = {
        "int_pagamentoid", 0, "var_pagamentosiglataxi", "", "dbl_pagamentoimporto", 0.0,
        "int_pagamentoinviato", 0, "int_pagamentoesitato", 0, "int_pagamentoaccettato", 0,
        "var_pagamentoaccettatodescrizione", "", "int_pagamentoaccettatodata", 0L,
        "int_pagamentocompletato", 0, "var_pagamentocompletatodescrizione", "", "int_pagamentocompletatodata", 0L};

    private final HttpServer http;
    private final HttpsServer https;
    private final String cer;
    private final byte[][] splash = new byte[2][];
    private final String[] splashCrc = new String[2];
    private final JSONObject seed;
    // Users are the seed's user objects, kept up to date. Besides the PROFILE keys they hold
    // "password", "addresses", "rides", "payments", and where they apply "balance", "tariffs",
    // "fixedpoint"; keys starting with '_' are the service's own (PIN, push token, messages).
    private final List<JSONObject> users = new ArrayList<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, Integer> calls = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1001;

    private TaxiServer(int httpPort, int httpsPort) throws Exception {
        Path dir = Path.of(System.getProperty("taxiserver.dir", "stubs/server"));
        seed = new JSONObject(Files.readString(dir.resolve("seed.json")));
        JSONArray seedUsers = seed.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            addUser(seedUsers.getJSONObject(i));
        }
        String[] names = {"splash.png", "splash_960.png"};
        for (int i = 0; i < 2; i++) {
            splash[i] = Files.readAllBytes(dir.resolve(names[i]));
            CRC32 crc = new CRC32();
            crc.update(splash[i]);
            splashCrc[i] = String.format(Locale.ROOT, "%08x", crc.getValue());
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("gateway.p12").toFile())) {
            keys.load(in, KEYSTORE_PASSWORD);
        }
        cer = Base64.getEncoder().encodeToString(keys.getCertificate(keys.aliases().nextElement()).getEncoded());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEYSTORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/gateway/", this::gateway);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::plain);
        https.start();
        http.start();
    }

    public static TaxiServer start(int httpPort, int httpsPort) throws Exception {
        return new TaxiServer(httpPort, httpsPort);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    public static void main(String[] args) throws Exception {
        TaxiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
            args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        System.out.printf("TaxiServer: http proxy on 127.0.0.1:%d, gateway on https://127.0.0.1:%d%n",
            server.httpPort(), server.httpsPort());
        synchronized (server) {
            for (JSONObject u : server.users) {
                System.out.printf("  login %s or %s%s, password %s%s%n", u.getString("var_utenterecapitoemail"),
                    u.getString("var_utenterecapitocellulareprefisso"), u.getString("var_utenterecapitocellulare"),
                    u.getString("password"), kind(u));
            }
        }
    }

    private static String kind(JSONObject u) throws JSONException {
        return u.getInt("int_utentepuntofissoid") > 0 ? " (fixed point " + u.getString("var_utenteragionesociale") + ")"
            : u.getInt("int_utenteconvenzioneid") > 0 ? " (affiliated, balance " + u.getDouble("balance") + ")"
            : u.getInt("int_utenteconfermacellulare") != 1 ? " (phone not confirmed)" : "";
    }

    // ---- Read access for tests: copies, as plain maps and lists -------------------------------

    /** The profile of the user with this e-mail or phone (dial code + number), or null. */
    public Map<String, Object> user(String login) {
        return read(() -> find(login) == null ? null : toMap(pick(find(login), PROFILE)));
    }

    /** The newest PIN sent to the user by "SMS", or null once used or if none. */
    public String lastPin(String login) {
        return read(() -> stored(login).optString("_pin", null));
    }

    /** The push token the app last sent for the user, or null. */
    public String pushToken(String login) {
        return read(() -> stored(login).optString("_token", null));
    }

    public List<Map<String, Object>> addresses(String login) {
        return read(() -> toList(stored(login).optJSONArray("addresses"), ADDRESS));
    }

    /** The user's rides as the history items the app receives. */
    public List<Map<String, Object>> rides(String login) {
        return read(() -> toList(stored(login).optJSONArray("rides"), RIDE));
    }

    /** The user's payments as the history items the app receives (also those not yet decided). */
    public List<Map<String, Object>> payments(String login) {
        return read(() -> toList(stored(login).optJSONArray("payments"), PAYMENT));
    }

    public double balance(String login) {
        return read(() -> stored(login).optDouble("balance", 0));
    }

    /** How many times the gateway has been sent this command. */
    public int calls(String command) {
        return read(() -> calls.getOrDefault(command, 0));
    }

    /**
     * Queues a message for the user's next "messages" call. Each link becomes an action opening
     * it; a last action closes the dialog, or the app when blocking.
     */
    public void addMessage(String login, String text, boolean blocking, String... links) {
        read(() -> {
            JSONArray actions = new JSONArray();
            for (String link : links) {
                actions.put(new JSONObject().put("text", "Apri").put("type", "OK").put("args", new JSONArray().put(link)));
            }
            actions.put(new JSONObject().put("text", blocking ? "Chiudi" : "OK").put("type", blocking ? "KO" : "OK")
                .put("args", new JSONArray()));
            JSONArray queue = find(login).optJSONArray("_messages");
            return find(login).put("_messages", (queue == null ? new JSONArray() : queue).put(new JSONObject()
                .put("message", text).put("dismiss", blocking ? "KO" : "OK").put("actions", actions)));
        });
    }

    private interface JsonRead<T> {
        T get() throws JSONException;
    }

    private synchronized <T> T read(JsonRead<T> read) {
        try {
            return read.get();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject stored(String login) throws JSONException {
        JSONObject u = find(login);
        return u == null ? new JSONObject() : u;
    }

    private static List<Map<String, Object>> toList(JSONArray items, Object[] layout) throws JSONException {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            list.add(toMap(pick(items.optJSONObject(i), layout)));
        }
        return list;
    }

    private static Map<String, Object> toMap(JSONObject o) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, o.opt(key));
        }
        return map;
    }

    // ---- Plain http: configuration, media, directions -----------------------------------------

    private void plain(HttpExchange ex) throws IOException {
        try {
            ex.getRequestBody().readAllBytes();
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost()
                : String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
            String hostSet = null;
            for (String[] set : HOST_SETS) {
                if (host.equalsIgnoreCase(set[1]) || host.equalsIgnoreCase(set[2])) {
                    hostSet = set[0];
                }
            }
            JSONObject reply;
            if (hostSet != null && uri.getPath().equals("/config/start")) {
                reply = envelope(true, new JSONObject().put("url", "https://127.0.0.1:" + httpsPort() + "/gateway/" + hostSet)
                    .put("cer", cer).put("menu", seed.getJSONArray("menu")));
            } else if (hostSet != null && uri.getPath().equals("/config/media")) {
                JSONObject data = new JSONObject();
                String[] keys = {"splash", "splash_960"}, params = {"crc32", "crc32_960"};
                for (int i = 0; i < 2; i++) {
                    boolean current = splashCrc[i].equals(query.get(params[i]));
                    data.put(keys[i], current ? "" : Base64.getEncoder().encodeToString(splash[i]));
                    data.put(keys[i] + "_crc32", current ? "" : splashCrc[i]);
                }
                reply = envelope(true, data);
            } else if (host.equals("maps.googleapis.com") && uri.getPath().equals("/maps/api/directions/json")) {
                reply = directions(query.get("origin"), query.get("destination"));
            } else {
                send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A straight route of a few points, as Google's encoded polyline (1e5 scale). */
    private static JSONObject directions(String origin, String destination) throws JSONException {
        try {
            // Origin and destination must be "lat,lng" pairs here. The Directions API also accepts
            // addresses and place IDs, and this stub answers those, or a missing parameter, with
            // INVALID_REQUEST.
            String[] from = origin.split(","), to = destination.split(",");
            double lat0 = Double.parseDouble(from[0]), lng0 = Double.parseDouble(from[1]);
            double lat1 = Double.parseDouble(to[0]), lng1 = Double.parseDouble(to[1]);
            StringBuilder points = new StringBuilder();
            long lastLat = 0, lastLng = 0;
            // The route is a straight line cut into nine evenly spaced points, not the road path
            // the real API returns.
            for (int i = 0; i <= 8; i++) {
                long lat = Math.round((lat0 + (lat1 - lat0) * i / 8) * 1e5), lng = Math.round((lng0 + (lng1 - lng0) * i / 8) * 1e5);
                encode(points, lat - lastLat);
                encode(points, lng - lastLng);
                lastLat = lat;
                lastLng = lng;
            }
            // The reply holds only status and routes[0].overview_polyline.points, while the real
            // Directions response also has legs, bounds, summary and geocoded_waypoints. Every
            // query parameter except origin and destination is ignored, including key, mode and
            // waypoints, which the real API requires or honours.
            return new JSONObject().put("status", "OK").put("routes", new JSONArray()
                .put(new JSONObject().put("overview_polyline", new JSONObject().put("points", points.toString()))));
        } catch (RuntimeException e) {
            return new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray());
        }
    }

    private static void encode(StringBuilder out, long value) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        for (; v >= 0x20; v >>= 5) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
        }
        out.append((char) (v + 63));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=UTF-8" : "text/plain");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static JSONObject envelope(boolean ok, JSONObject data) {
        try {
            return new JSONObject().put("r", ok ? "OK" : "KO").put("data", data).put("timestamp", now());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- HTTPS gateway --------------------------------------------------------------------------

    /** Body a=<command>&data=<base64 JSON, not URL-encoded>. Always 200; refusals are r=KO. */
    private void gateway(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String command = form.getOrDefault("a", "");
        JSONObject data = new JSONObject();
        boolean ok;
        try {
            JSONObject in = new JSONObject(new String(Base64.getMimeDecoder().decode(form.getOrDefault("data", "")), StandardCharsets.UTF_8));
            synchronized (this) {
                calls.merge(command, 1, Integer::sum);
                ok = command(command, in, data);
            }
        } catch (RuntimeException | JSONException e) {
            e.printStackTrace();
            ok = false;
        }
        System.out.println("TaxiServer: " + command + " -> " + (ok ? "OK" : "KO"));
        send(ex, 200, envelope(ok, ok ? data : new JSONObject()).toString().getBytes(StandardCharsets.UTF_8));
    }

    private boolean command(String command, JSONObject in, JSONObject out) throws JSONException {
        JSONObject user = sessions.get(in.optString("PHPSESSID"));
        switch (command) {
            case "login": {
                JSONObject u = find(in.optString("user"));
                if (u == null || !u.getString("password").equals(in.optString("pass"))) {
                    return false;
                }
                out.put("PHPSESSID", newSession(u));
                return true;
            }
            case "subscription":
                return subscribe(in.optJSONObject("taxi_utenti"), out);
            case "password": {
                JSONObject u = find(text(in, "region") + text(in, "mobile"));
                if (u == null || u.getInt("int_utenteconfermacellulare") != 1) {
                    return false;
                }
                sms(u, "la tua password e' " + u.getString("password"));
                return true;
            }
            case "coverage":
                return coverage(in.optJSONObject("address"), out);
            case "privacy":
            case "terms":
                out.put(command, seed.getString(command));
                return true;
            case "messages":
                JSONArray queue = user == null ? null : (JSONArray) user.remove("_messages");
                out.put("messages", queue == null ? new JSONArray() : queue);
                return true;
            default:
                return user != null && userCommand(command, user, in, out);
        }
    }

    private boolean userCommand(String command, JSONObject u, JSONObject in, JSONObject out) throws JSONException {
        switch (command) {
            case "session":
                return true;
            case "logout":
                sessions.remove(in.getString("PHPSESSID"));
                if (in.has("gcmtoken") && in.getString("gcmtoken").equals(u.optString("_token"))) {
                    u.remove("_token");
                }
                return true;
            case "sync":
                return sync(u, in, out);
            case "cancel": {
                JSONObject ride = ride(u, in.optInt("int_richiestaid"));
                if (ride == null || !ride.getString("var_richiestasiglataxiannullata").isEmpty()
                    || (!ride.getString("var_richiestasiglataxi").isEmpty()
                        && now() - ride.getLong("int_richiestadatarisposta") > DISCARD_MAX_SECONDS)) {
                    return false;
                }
                ride.put("var_richiestasiglataxiannullata", "ANNULLATA").put("int_richiestacancellazione", 1)
                    .put("var_richiestaesito", "Annullata dal cliente");
                return true;
            }
            case "pincode":
                if (in.optInt("mask") == 1) {
                    String pin = text(in, "var_utenteconfermapin").trim();
                    if (pin.isEmpty() || !pin.equals(u.optString("_pin"))) {
                        return false;
                    }
                    u.remove("_pin");
                    u.put("int_utenteconfermacellulare", 1);
                    return true;
                }
                if (in.optInt("mask") == 32 && u.getInt("int_utenteconfermacellulare") != 1) {
                    sendPin(u);
                    return true;
                }
                return false;
            case "taxigps": {
                // The taxi starts about 2 km off and comes 30% closer with every call.
                JSONObject ride = ride(u, in.optInt("int_richiestaid"));
                if (ride == null || ride.getString("var_richiestasiglataxi").isEmpty()
                    || !ride.getString("var_richiestasiglataxiannullata").isEmpty()) {
                    return false;
                }
                int calls = ride.optInt("_gps");
                ride.put("_gps", calls + 1);
                double offset = 0.015 * Math.pow(0.7, calls);
                out.put("taxigps", new JSONObject()
                    .put("dbl_richiestaindirizzolatitudine", ride.getDouble("dbl_richiestaindirizzolatitudine") + offset)
                    .put("dbl_richiestaindirizzolongitudine", ride.getDouble("dbl_richiestaindirizzolongitudine") - offset));
                return true;
            }
            case "closeaccount":
                if (!u.getString("password").equals(in.optString("pass"))) {
                    return false;
                }
                users.remove(u);
                sessions.values().removeIf(s -> s == u);
                return true;
            default:
                return false;
        }
    }

    private boolean sync(JSONObject u, JSONObject in, JSONObject out) throws JSONException {
        switch (in.optInt("mask")) {
            case 1:
                if (in.optJSONObject("taxi_utenti") != null && !updateProfile(u, in.getJSONObject("taxi_utenti"))) {
                    return false;
                }
                out.put("taxi_utenti", pick(u, PROFILE));
                return true;
            case 2: {
                // An upload is the app's whole list: it replaces the saved one, keeping known ids.
                JSONArray upload = in.optJSONArray("taxi_indirizzi");
                if (upload != null) {
                    JSONArray saved = new JSONArray();
                    for (int i = 0; i < upload.length(); i++) {
                        JSONObject address = pick(upload.getJSONObject(i), ADDRESS);
                        if (find(u.getJSONArray("addresses"), "int_indirizzoid", address.getInt("int_indirizzoid")) == null) {
                            address.put("int_indirizzoid", nextId++);
                        }
                        saved.put(address);
                    }
                    u.put("addresses", saved);
                }
                out.put("taxi_indirizzi", u.getJSONArray("addresses"));
                return true;
            }
            case 4: {
                JSONArray requests = in.optJSONArray("taxi_richieste");
                if (requests != null) {
                    JSONArray ids = new JSONArray();
                    for (int i = 0; i < requests.length(); i++) {
                        JSONObject ride = newRide(u, requests.getJSONObject(i));
                        if (ride == null) {
                            return false;
                        }
                        ids.put(new JSONObject().put("int_richiestastoricoid", ride.getInt("int_richiestaid")));
                    }
                    out.put("taxi_richieste", ids);
                    return ids.length() > 0;
                }
                out.put("taxi_richiestestorico", history(u, true, in.optInt("int_richiestaid")));
                return true;
            }
            case 8: {
                JSONArray ratings = in.optJSONArray("taxi_richieste"), ids = new JSONArray();
                for (int i = 0; ratings != null && i < ratings.length(); i++) {
                    JSONObject rating = pick(ratings.getJSONObject(i), RATING);
                    JSONObject ride = ride(u, ratings.getJSONObject(i).optInt("int_richiestaid"));
                    if (ride == null || ride.getString("var_richiestasiglataxi").isEmpty()
                        || !ride.getString("var_richiestasiglataxiannullata").isEmpty() || rated(ride)) {
                        return false;
                    }
                    for (Iterator<String> it = rating.keys(); it.hasNext(); ) {
                        String key = it.next();
                        ride.put(key, rating.get(key));
                    }
                    ids.put(new JSONObject().put("int_richiestaid", ride.getInt("int_richiestaid")));
                }
                out.put("taxi_richieste", ids);
                return ids.length() > 0;
            }
            case 16: {
                JSONArray requests = in.optJSONArray("taxi_pagamenti");
                if (requests == null) {
                    out.put("taxi_pagamentistorico", history(u, false, in.optInt("int_pagamentoid")));
                    return true;
                }
                JSONArray ids = new JSONArray();
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject payment = pick(requests.getJSONObject(i), PAYMENT);
                    String taxi = payment.getString("var_pagamentosiglataxi").toUpperCase(Locale.ROOT);
                    if (u.getInt("int_utenteconvenzioneid") <= 0 || !taxi.matches("[A-Z]+\\d+")
                        || !(payment.getDouble("dbl_pagamentoimporto") > 0)) {
                        return false;
                    }
                    payment.put("int_pagamentoid", nextId++).put("var_pagamentosiglataxi", taxi);
                    u.getJSONArray("payments").put(payment);
                    ids.put(new JSONObject().put("int_pagamentostoricoid", payment.getInt("int_pagamentoid")));
                }
                out.put("taxi_pagamenti", ids);
                return ids.length() > 0;
            }
            case 1024:
                out.put("Ret_ListGroupsOptionsAll", seed.getJSONArray("options"));
                return true;
            case 2048:
                out.put("Ret_ListConcordate", u.optJSONArray("tariffs"));
                return u.getInt("int_utentepuntofissoid") > 0 && u.has("tariffs");
            case 4096:
                out.put("AppCall_SaldoConvenzionatoResult", new JSONObject().put("MNImporto", u.optDouble("balance", 0)));
                return u.getInt("int_utenteconvenzioneid") > 0;
            default:
                return false;
        }
    }

    /**
     * The user's rides or payments with the given id (0: all). A poll for one id answers with the
     * item's current state and then moves it one step on. A payment is listed only once it has
     * an outcome: the app has no state for "sent, not yet decided".
     */
    private JSONArray history(JSONObject u, boolean rides, int id) throws JSONException {
        JSONArray items = u.getJSONArray(rides ? "rides" : "payments"), list = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (id == 0 || item.getInt(rides ? "int_richiestaid" : "int_pagamentoid") == id) {
                if (rides || item.optInt("_step") > 0) {
                    list.put(pick(item, rides ? RIDE : PAYMENT));
                }
                if (id != 0 && rides) {
                    advanceRide(item);
                } else if (id != 0) {
                    advancePayment(u, item);
                }
            }
        }
        return list;
    }

    /** processing -> accepted (ride code) -> taxi assigned (requests only; reservations stay accepted). */
    private void advanceRide(JSONObject ride) throws JSONException {
        if (!ride.getString("var_richiestasiglataxiannullata").isEmpty()) {
            return;
        }
        int id = ride.getInt("int_richiestaid");
        if (ride.getString("var_richiestacorsaid").isEmpty()) {
            ride.put("var_richiestacorsaid", ride.getString("var_richiestatipo") + id);
        } else if (ride.getString("var_richiestasiglataxi").isEmpty() && ride.getString("var_richiestatipo").equals("R")) {
            ride.put("var_richiestasiglataxi", "NA" + (100 + id % 900)).put("int_richiestatempoarrivo", 3 + id % 5)
                .put("int_richiestadatarisposta", now());
        }
    }

    /** sent -> accepted or refused (amount over the balance) -> completed (balance charged) or refused. */
    private void advancePayment(JSONObject u, JSONObject payment) throws JSONException {
        double amount = payment.getDouble("dbl_pagamentoimporto"), balance = u.optDouble("balance", 0);
        String taxi = payment.getString("var_pagamentosiglataxi");
        int step = payment.optInt("_step");
        if (step == 0 && amount <= balance) {
            payment.put("int_pagamentoinviato", 1).put("int_pagamentoaccettato", 1).put("int_pagamentoaccettatodata", now())
                .put("var_pagamentoaccettatodescrizione", String.format(Locale.US, "pagamento di € %.2f al taxi %s accettato.", amount, taxi));
            payment.put("_step", 1);
        } else if (step == 0) {
            payment.put("int_pagamentoinviato", 1).put("_step", 2).put("var_pagamentoaccettatodescrizione",
                String.format(Locale.US, "saldo insufficiente (disponibili € %.2f).", balance));
        } else if (step == 1) {
            payment.put("int_pagamentoesitato", 1).put("_step", 2);
            if (amount <= balance) {
                u.put("balance", Math.round((balance - amount) * 100) / 100.0);
                payment.put("int_pagamentocompletato", 1).put("int_pagamentocompletatodata", now())
                    .put("var_pagamentocompletatodescrizione", String.format(Locale.US,
                        "pagamento di € %.2f al taxi %s completato. Saldo residuo € %.2f.", amount, taxi, u.getDouble("balance")));
            } else {
                payment.put("var_pagamentocompletatodescrizione", "saldo insufficiente al momento dell'addebito.");
            }
        }
    }

    private JSONObject newRide(JSONObject u, JSONObject request) throws JSONException {
        JSONObject ride = pick(request, RIDE);
        String type = ride.getString("var_richiestatipo");
        JSONObject fixedPoint = u.optJSONObject("fixedpoint");
        if (ride.getInt("int_richiestapuntofissoid") > 0 && fixedPoint != null) {
            for (Iterator<String> it = fixedPoint.keys(); it.hasNext(); ) {
                String key = it.next();
                ride.put(key, fixedPoint.get(key));
            }
        }
        if (!type.equals("R") && !type.equals("P") || ride.getDouble("dbl_richiestaindirizzolatitudine") == 0) {
            return null;
        }
        ride.put("int_richiestaid", nextId++);
        if (ride.getLong("int_richiestadata") == 0) {
            ride.put("int_richiestadata", now());
        }
        u.getJSONArray("rides").put(ride);
        if (request.optInt("int_richiestaindirizzopreferito") == 1) {
            u.getJSONArray("addresses").put(new JSONObject().put("int_indirizzoid", nextId++)
                .put("var_indirizzostrada", ride.get("var_richiestaindirizzostrada"))
                .put("var_indirizzonumero", ride.get("var_richiestaindirizzonumero"))
                .put("var_indirizzocomune", ride.get("var_richiestaindirizzocomune"))
                .put("var_indirizzonote", ride.get("var_richiestaindirizzonote"))
                .put("dbl_indirizzolatitudine", ride.get("dbl_richiestaindirizzolatitudine"))
                .put("dbl_indirizzolongitudine", ride.get("dbl_richiestaindirizzolongitudine"))
                .put("int_indirizzodata", now()));
        }
        return ride;
    }

    private static boolean rated(JSONObject ride) throws JSONException {
        return ride.getDouble("flt_richiestavalutazionecorsa") > 0 || ride.getDouble("flt_richiestavalutazionetassista") > 0
            || ride.getDouble("flt_richiestavalutazioneservizio") > 0;
    }

    private JSONObject ride(JSONObject u, int id) throws JSONException {
        return find(u.getJSONArray("rides"), "int_richiestaid", id);
    }

    private static JSONObject find(JSONArray items, String idKey, int id) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt(idKey) == id) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** Covered near the centre of Naples, partly covered (taxi from a nearby town) further out. */
    private static boolean coverage(JSONObject address, JSONObject out) throws JSONException {
        if (address == null) {
            return false;
        }
        double lat = address.optDouble("latitude", 0), lng = address.optDouble("longitude", 0);
        double north = (lat - CENTRE_LAT) * 111.2, east = (lng - CENTRE_LNG) * 111.2 * Math.cos(Math.toRadians(CENTRE_LAT));
        double km = Math.hypot(north, east);
        String zone = Math.abs(east) > Math.abs(north) ? (east < 0 ? "Pozzuoli" : "Nola") : (north > 0 ? "Aversa" : "Torre del Greco");
        out.put("coverage", km <= COVERED_KM ? 2 : km <= PARTLY_COVERED_KM ? 1 : 0);
        out.put("zone", km > COVERED_KM && km <= PARTLY_COVERED_KM ? zone : "");
        return true;
    }

    // ---- Users ----------------------------------------------------------------------------------

    private boolean subscribe(JSONObject form, JSONObject out) throws JSONException {
        if (form == null) {
            return false;
        }
        JSONObject u = pick(form, PROFILE).put("password", text(form, "var_utentepassword"));
        if (u.getString("var_utenterecapitoemail").isEmpty() || u.getString("var_utenterecapitocellulare").isEmpty()
            || u.getString("password").isEmpty() || find(u.getString("var_utenterecapitoemail")) != null || find(phone(u)) != null) {
            return false;
        }
        addUser(u.put("int_utenteconfermaemail", 0).put("int_utenteconfermacellulare", 0)
            .put("int_utentepuntofissoid", 0).put("int_utenteconvenzioneid", 0));
        out.put("PHPSESSID", newSession(u));
        return true;
    }

    /** Seed users and new subscribers: fills the defaults, ids and dates ("days" from now). */
    private void addUser(JSONObject u) throws JSONException {
        JSONObject profile = pick(u, PROFILE);
        for (Iterator<String> it = profile.keys(); it.hasNext(); ) {
            String key = it.next();
            u.put(key, profile.get(key));
        }
        JSONArray rides = u.optJSONArray("rides") == null ? new JSONArray() : u.getJSONArray("rides");
        JSONArray addresses = u.optJSONArray("addresses") == null ? new JSONArray() : u.getJSONArray("addresses");
        for (int i = 0; i < rides.length(); i++) {
            JSONObject ride = pick(rides.getJSONObject(i), RIDE);
            long date = now() + rides.getJSONObject(i).optLong("days") * 86400;
            ride.put("int_richiestaid", nextId++).put("int_richiestadata", date)
                .put("int_richiestadatarisposta", ride.getString("var_richiestasiglataxi").isEmpty() ? 0 : date + 180)
                .put("var_richiestanominativo", u.getString("var_utentenome") + " " + u.getString("var_utentecognome"))
                .put("var_richiestatelefono", phone(u)).put("var_richiestaemail", u.getString("var_utenterecapitoemail"));
            rides.put(i, ride);
        }
        for (int i = 0; i < addresses.length(); i++) {
            long date = now() + addresses.getJSONObject(i).optLong("days") * 86400;
            addresses.put(i, pick(addresses.getJSONObject(i), ADDRESS).put("int_indirizzoid", nextId++).put("int_indirizzodata", date));
        }
        u.put("rides", rides).put("addresses", addresses).put("payments", new JSONArray());
        users.add(u);
        if (u.getInt("int_utenteconfermacellulare") != 1) {
            sendPin(u);
        }
    }

    /** Profile upload (whole row) or push token (var_gcmtoken alone). A new phone must be confirmed again. */
    private boolean updateProfile(JSONObject u, JSONObject upload) throws JSONException {
        if (upload.has("var_gcmtoken")) {
            u.put("_token", text(upload, "var_gcmtoken"));
        }
        JSONObject next = pick(u, PROFILE);
        String[] editable = {"var_utentenome", "var_utentecognome", "var_utenterecapitoemail",
            "var_utenterecapitocellulareprefisso", "var_utenterecapitocellulare"};
        for (String key : editable) {
            if (upload.has(key)) {
                next.put(key, text(upload, key));
            }
        }
        JSONObject byEmail = find(next.getString("var_utenterecapitoemail")), byPhone = find(phone(next));
        if (byEmail != null && byEmail != u || byPhone != null && byPhone != u) {
            return false;
        }
        boolean newEmail = !next.getString("var_utenterecapitoemail").equalsIgnoreCase(u.getString("var_utenterecapitoemail"));
        boolean newPhone = !digits(phone(next)).equals(digits(phone(u)));
        for (String key : editable) {
            u.put(key, next.get(key));
        }
        if (newEmail) {
            u.put("int_utenteconfermaemail", 0);
        }
        if (newPhone) {
            u.put("int_utenteconfermacellulare", 0);
            sendPin(u);
        }
        return true;
    }

    /** The user with this e-mail, or with this phone (dial code + number, digits compared). */
    private JSONObject find(String login) throws JSONException {
        String key = login == null ? "" : login.trim();
        for (JSONObject u : users) {
            if (key.contains("@") ? key.equalsIgnoreCase(u.getString("var_utenterecapitoemail"))
                : !digits(key).isEmpty() && digits(key).equals(digits(phone(u)))) {
                return u;
            }
        }
        return null;
    }

    private String newSession(JSONObject u) {
        String id = new java.math.BigInteger(130, random).toString(32);
        sessions.put(id, u);
        return id;
    }

    private void sendPin(JSONObject u) throws JSONException {
        String pin = String.format(Locale.ROOT, "%05d", random.nextInt(100000));
        u.put("_pin", pin);
        sms(u, "il tuo PIN di conferma e' " + pin);
    }

    private static void sms(JSONObject u, String text) throws JSONException {
        System.out.println("TaxiServer SMS to " + phone(u) + ": " + text);
    }

    private static String phone(JSONObject u) throws JSONException {
        return u.getString("var_utenterecapitocellulareprefisso") + u.getString("var_utenterecapitocellulare");
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    // ---- JSON helpers ---------------------------------------------------------------------------

    /** A string value; JSON null and absent keys give "". */
    private static String text(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key);
    }

    /** A new object with exactly the layout's keys, values converted to the defaults' types. */
    private static JSONObject pick(JSONObject src, Object[] layout) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < layout.length; i += 2) {
            String key = (String) layout[i];
            Object def = layout[i + 1];
            o.put(key, src.isNull(key) ? def : def instanceof Integer ? src.optInt(key) : def instanceof Long ? src.optLong(key)
                : def instanceof Double ? src.optDouble(key, 0) : text(src, key));
        }
        return o;
    }

    private static Object[] concat(Object[] a, Object[] b) {
        Object[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
