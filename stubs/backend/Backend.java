package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend, which can't be had here: a small working server on the JDK's
 * HTTP server, listening on this machine at the address that url_base names. Its data (users by
 * session cookie, their cards, the entrance's beacon and QR code, the configuration it serves)
 * come from backend-data.json beside it, and every answer is computed from that state.
 */
public class Backend {

    public static final String SESSION_COOKIE = "SessioneUtente";
    static final int NOT_LOGGED_IN = 101;
    static final int ACCESS_DENIED = 103;

    public static class Card {
        public String id;
        public String descrizione;
        public Date scadenza;
        public Date ultimoIngresso;
        public Integer ingressiPrevisti;
        public int ingressiEffettuati;
    }

    public static class Device {
        public String Token;
        public String DeviceId;
        public int Type;
    }

    public static class User {
        public String nominativo;
        public List<Card> tessere = new ArrayList<>();
        public List<Device> dispositivi = new ArrayList<>();
    }

    public static class Entrance {
        public String codiceBeacon;
        public int maggioreBeacon;
        public int minoreBeacon;
        public String qr;
    }

    public static class Data {
        public Map<String, User> utenti;
        public Entrance ingresso;
        public JsonObject configurazione;
    }

    static class AccessRequest {
        String id;
        String codice;
        String qr;
    }

    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
    private final HttpServer server;
    public final Data data;

    private Backend(int port, String basePath) throws IOException {
        try (Reader reader = new InputStreamReader(
                Backend.class.getResourceAsStream("backend-data.json"), StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        createContext(basePath + "api/linkInterni", exchange -> data.configurazione);
        createContext(basePath + "api/accessoVirtuale/header", this::header);
        createContext(basePath + "api/accessoVirtuale/beacon", exchange -> {
            AccessRequest request = body(exchange, AccessRequest.class);
            return register(user(exchange), request.id,
                    request.codice != null && request.codice.equalsIgnoreCase(data.ingresso.codiceBeacon));
        });
        createContext(basePath + "api/accessoVirtuale/qrcode", exchange -> {
            AccessRequest request = body(exchange, AccessRequest.class);
            return register(user(exchange), request.id, data.ingresso.qr.equals(request.qr));
        });
        createContext(basePath + "api/registrazioneDevice", this::registerDevice);
    }

    /** Starts the server at the port and path of baseUrl, e.g. http://localhost:18080/. */
    public static Backend start(String baseUrl) throws IOException {
        URI base = URI.create(baseUrl);
        Backend backend = new Backend(base.getPort(), base.getPath());
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    private interface Endpoint {
        Object answer(HttpExchange exchange) throws IOException;
    }

    private void createContext(String path, Endpoint endpoint) {
        server.createContext(path, exchange -> {
            byte[] body;
            synchronized (this) {
                body = gson.toJson(endpoint.answer(exchange)).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private <T> T body(HttpExchange exchange, Class<T> type) throws IOException {
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            T request = gson.fromJson(reader, type);
            return request != null ? request : gson.fromJson("{}", type);
        }
    }

    private User user(HttpExchange exchange) {
        for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                    return data.utenti.get(pair[1]);
                }
            }
        }
        return null;
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", false);
        answer.put("errorCode", code);
        answer.put("errorMessage", message);
        return answer;
    }

    private Object header(HttpExchange exchange) {
        User user = user(exchange);
        if (user == null) {
            return error(NOT_LOGGED_IN, "Sessione non valida");
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        answer.put("qr", data.ingresso.qr);
        answer.put("codiceBeacon", data.ingresso.codiceBeacon);
        answer.put("maggioreBeacon", data.ingresso.maggioreBeacon);
        answer.put("minoreBeacon", data.ingresso.minoreBeacon);
        answer.put("nominativo", user.nominativo);
        answer.put("tessere", user.tessere);
        return answer;
    }

    private Object register(User user, String cardId, boolean codeMatches) {
        if (user == null) {
            return error(NOT_LOGGED_IN, "Sessione non valida");
        }
        Card card = user.tessere.stream().filter(c -> c.id.equals(cardId)).findFirst().orElse(null);
        Date now = new Date();
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        String refusal = card == null ? "Tessera non trovata"
                : !codeMatches ? "Codice dell'ingresso non valido"
                : card.scadenza != null && card.scadenza.before(now) ? "Tessera scaduta"
                : card.ingressiPrevisti != null && card.ingressiEffettuati >= card.ingressiPrevisti ? "Ingressi esauriti"
                : card.ultimoIngresso != null && day.format(card.ultimoIngresso).equals(day.format(now))
                        ? "Ingresso già effettuato oggi" : null;
        if (refusal != null) {
            return error(ACCESS_DENIED, refusal);
        }
        card.ultimoIngresso = now;
        card.ingressiEffettuati += 1;
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        return answer;
    }

    private Object registerDevice(HttpExchange exchange) throws IOException {
        Device device = body(exchange, Device.class);
        User user = user(exchange);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("successo", user != null && device.Token != null);
        if (user == null) {
            answer.put("messaggioErrore", "Sessione non valida");
        } else if (device.Token == null) {
            answer.put("messaggioErrore", "Token mancante");
        } else {
            user.dispositivi.removeIf(d -> d.DeviceId != null && d.DeviceId.equals(device.DeviceId));
            user.dispositivi.add(device);
        }
        return answer;
    }
}
