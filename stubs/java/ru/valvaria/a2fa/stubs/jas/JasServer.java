// Stand-in for the JAS authentication server, not the real one: a small working replacement, written
// from what http/HttpClient sends and reads. It keeps its state in memory and serves plain HTTP on
// 127.0.0.1 only (HTTPS when a test hands it a TLS key, for the app's trust checks). Start:
// JasServer <port> (0 = any free port); then type "help" for its commands.
package ru.valvaria.a2fa.stubs.jas;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

public class JasServer implements AutoCloseable {
    /** Next-poll delay sent by /updateTokens, in milliseconds (the app clamps it to 300..10000). */
    public static final int DEFAULT_POLL_TIMEOUT = 3000;
    /** Seconds a login waits for an answer when no timeout is given. */
    public static final int DEFAULT_LOGIN_TIMEOUT = 60;
    static final String ISSUER = "JAS";
    static final int TOTP_PERIOD = 30;
    static final int TOTP_DIGITS = 6;

    /** An activation ticket: jasticket://reqID?address=..&key=..&pinLen=.. */
    public static class Ticket {
        public final String reqID;
        public final String login;
        public final int pinLen;
        public final String pin;
        /** AES key for the /register answer, or null for a plain answer. */
        public final byte[] key;
        public final String url;
        String sentPin = null;
        boolean used = false;

        Ticket(String reqID, String login, int pinLen, String pin, byte[] key, String url) {
            this.reqID = reqID;
            this.login = login;
            this.pinLen = pinLen;
            this.pin = pin;
            this.key = key;
            this.url = url;
        }
    }

    /** A login waiting on the device: reported by /updateTokens until answered or lapsed. */
    public static class Session {
        public final String tokenUID;
        public final String sessionID;
        public final String jassessionid;
        public final String metadata;
        /** Start, in epoch seconds. */
        public final long time;
        /** Seconds to answer. */
        public final int timeout;
        boolean answered = false;
        boolean expiryReported = false;

        Session(String tokenUID, String sessionID, String jassessionid, String metadata, long time, int timeout) {
            this.tokenUID = tokenUID;
            this.sessionID = sessionID;
            this.jassessionid = jassessionid;
            this.metadata = metadata;
            this.time = time;
            this.timeout = timeout;
        }

        boolean lapsed(long nowSec) {
            return nowSec >= time + timeout;
        }
    }

    /** What /acceptToken did with one answer. */
    public static class Answer {
        public static final String CONFIRMED = "confirmed";
        public static final String REJECTED = "rejected";
        public static final String REFUSED = "refused";

        public final String tokenUID;
        public final String sessionID;
        public final String result;
        /** The refusal's message, null otherwise. */
        public final String reason;

        Answer(String tokenUID, String sessionID, String result, String reason) {
            this.tokenUID = tokenUID;
            this.sessionID = sessionID;
            this.result = result;
            this.reason = reason;
        }

        @Override
        public String toString() {
            return result + " " + sessionID + " (token " + tokenUID + ")" + (reason != null ? ": " + reason : "");
        }
    }

    /** One entry of /updateMobileLogs, as the app sends it. */
    public static class MobileLog {
        public String messageType;
        public String tokenUID;
        public String jassessionid;
        public String sessionID;
        public String mobileOs;
        public String mobileVersion;
        public String mobileMessageLocalTime;
        public String mobileLocalTime;

        @Override
        public String toString() {
            return messageType + " token " + tokenUID + " session " + sessionID + " jassessionid " + jassessionid
                    + " at " + mobileMessageLocalTime + " (" + mobileOs + ", " + mobileVersion + ", sent " + mobileLocalTime + ")";
        }
    }

    static class Token {
        final String tokenUID;
        final String login;
        final byte[] secret;
        final String authkey;
        final List<Session> sessions = new ArrayList<>();
        long lastUsedStep = -1;
        boolean removed = false;
        String notificationDeviceID = null;

        Token(String tokenUID, String login, byte[] secret, String authkey) {
            this.tokenUID = tokenUID;
            this.login = login;
            this.secret = secret;
            this.authkey = authkey;
        }
    }

    /** A refusal that the server explains: answered 500 with {"message": ...}. */
    static class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    private final HttpServer m_server;
    private final ExecutorService m_executor;
    private final String m_baseUrl;
    private final SecureRandom m_random = new SecureRandom();
    private final Gson m_gson = new Gson();
    private final Map<String, Ticket> m_tickets = new LinkedHashMap<>();
    private final Map<String, Token> m_tokens = new LinkedHashMap<>();
    private final List<Answer> m_answers = new ArrayList<>();
    private final List<MobileLog> m_logs = new ArrayList<>();
    private int m_pollTimeout = DEFAULT_POLL_TIMEOUT;
    private int m_loginCount = 0;

    /** Binds 127.0.0.1:port (0 = any free port) and starts serving. */
    public JasServer(int port) throws IOException {
        this(port, null);
    }

    /** The same, serving HTTPS with the key and certificate chain of tls when it is not null. */
    public JasServer(int port, SSLContext tls) throws IOException {
        final InetSocketAddress address = new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port);
        if (tls != null) {
            final HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            m_server = https;
        } else {
            m_server = HttpServer.create(address, 0);
        }
        m_server.createContext("/", this::handle);
        m_executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "jas-stand-in");
            t.setDaemon(true);
            return t;
        });
        m_server.setExecutor(m_executor);
        m_server.start();
        m_baseUrl = (tls != null ? "https" : "http") + "://127.0.0.1:" + m_server.getAddress().getPort();
    }

    public String baseUrl() {
        return m_baseUrl;
    }

    public int port() {
        return m_server.getAddress().getPort();
    }

    @Override
    public void close() {
        m_server.stop(0);
        m_executor.shutdownNow();
    }

    // ---------------------------------------------------------------------------------------------
    // for the person testing, and tests
    // ---------------------------------------------------------------------------------------------

    /**
     * Makes a ticket with a PIN of pinLen digits (0 = no PIN) and, when withKey, an AES key that
     * encrypts the /register answer. Prints and returns it; ticket.url is its jasticket URL.
     */
    public synchronized Ticket createTicket(int pinLen, boolean withKey) {
        final String reqID = randomHex(8);
        final String login = "user" + (m_tickets.size() + 1);
        final StringBuilder pin = new StringBuilder();
        for (int i = 0; i < pinLen; i++)
            pin.append(m_random.nextInt(10));
        final byte[] key = withKey ? randomBytes(16) : null;
        final String url = "jasticket://" + reqID + "?address=" + m_baseUrl
                + (key != null ? "&key=" + base32(key) : "")
                + "&pinLen=" + pinLen;
        final Ticket ticket = new Ticket(reqID, login, pinLen, pin.toString(), key, url);
        m_tickets.put(reqID, ticket);
        log("ticket for " + login + ": " + url);
        return ticket;
    }

    /** The PIN that /sendPINBySMS sent for this ticket, or null while none was asked for. */
    public synchronized String sentPin(String reqID) {
        final Ticket ticket = m_tickets.get(reqID);
        return ticket != null ? ticket.sentPin : null;
    }

    /** tokenUIDs made by /register, oldest first, removed ones included. */
    public synchronized List<String> tokenUIDs() {
        return new ArrayList<>(m_tokens.keySet());
    }

    /** The notificationDeviceID that /updateTokens accepted for the token, or null. */
    public synchronized String notificationDeviceID(String tokenUID) {
        final Token token = m_tokens.get(tokenUID);
        return token != null ? token.notificationDeviceID : null;
    }

    /** Starts a login for the token: /updateTokens reports it until answered or timeoutSec passes. */
    public synchronized Session startLogin(String tokenUID, String metadata, int timeoutSec) {
        final Token token = m_tokens.get(tokenUID);
        if (token == null || token.removed)
            throw new IllegalArgumentException("No such token: " + tokenUID);
        ++m_loginCount;
        final Session session = new Session(tokenUID, randomHex(16), randomHex(16),
                metadata != null ? metadata : "Login " + m_loginCount + " from 127.0.0.1",
                Instant.now().getEpochSecond(), timeoutSec > 0 ? timeoutSec : DEFAULT_LOGIN_TIMEOUT);
        token.sessions.add(session);
        log("login " + session.sessionID + " for token " + tokenUID + " (" + token.login + "), "
                + session.timeout + " s: " + session.metadata);
        return session;
    }

    /** Removes the token: it gets no more logins and /getRemovedTokens lists it. */
    public synchronized void removeToken(String tokenUID) {
        final Token token = m_tokens.get(tokenUID);
        if (token == null)
            throw new IllegalArgumentException("No such token: " + tokenUID);
        token.removed = true;
        log("token " + tokenUID + " (" + token.login + ") removed");
    }

    /** Every /acceptToken answer, oldest first. */
    public synchronized List<Answer> answers() {
        return new ArrayList<>(m_answers);
    }

    /** Every log entry received by /updateMobileLogs, oldest first. */
    public synchronized List<MobileLog> mobileLogs() {
        return new ArrayList<>(m_logs);
    }

    /** Sets the next-poll delay that /updateTokens gives, in milliseconds. */
    public synchronized void setPollTimeout(int millis) {
        m_pollTimeout = millis;
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        String answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
                answer = null;
            } else {
                final JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                final JsonObject res;
                synchronized (this) {
                    switch (exchange.getRequestURI().getPath()) {
                        case "/sendPINBySMS": res = sendPINBySMS(body); break;
                        case "/register": res = register(body); break;
                        case "/updateTokens": res = updateTokens(body); break;
                        case "/acceptToken": res = acceptToken(body); break;
                        case "/getRemovedTokens": res = getRemovedTokens(body); break;
                        case "/updateMobileLogs": res = updateMobileLogs(body); break;
                        default: res = null;
                    }
                }
                code = res != null ? 200 : 404;
                answer = res != null ? res.toString() : null;
            }
        } catch (Refusal e) {
            final JsonObject message = new JsonObject();
            message.addProperty("message", e.getMessage());
            code = 500;
            answer = message.toString();
        } catch (RuntimeException e) {
            code = 400;
            answer = null;
        }
        if (code != 200)
            log(exchange.getRequestURI().getPath() + " -> " + code + (answer != null ? " " + answer : ""));
        final byte[] bytes = answer != null ? answer.getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
        if (bytes.length > 0) {
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
        exchange.close();
    }

    private JsonObject sendPINBySMS(JsonObject body) throws Refusal {
        final Ticket ticket = openTicket(string(body, "reqID"));
        if (ticket.pinLen == 0)
            throw new Refusal("This ticket needs no PIN");
        ticket.sentPin = ticket.pin;
        log("SMS for ticket " + ticket.reqID + " (" + ticket.login + "): PIN " + ticket.pin);
        return new JsonObject();
    }

    private JsonObject register(JsonObject body) throws Refusal {
        final Ticket ticket = openTicket(string(body, "reqID"));
        if (ticket.pinLen > 0) {
            final String pin = string(body, "pin");
            if (!ticket.pin.equals(pin))
                throw new Refusal("Wrong PIN");
        }
        ticket.used = true;
        final Token token = new Token(randomHex(16), ticket.login, randomBytes(20), randomHex(32));
        m_tokens.put(token.tokenUID, token);
        final JsonObject auth = new JsonObject();
        auth.addProperty("tokenUID", token.tokenUID);
        auth.addProperty("otp", "otpauth://totp/" + ISSUER + ":" + token.login + "?secret=" + base32(token.secret)
                + "&issuer=" + ISSUER + "&algorithm=SHA1&digits=" + TOTP_DIGITS + "&period=" + TOTP_PERIOD);
        auth.addProperty("authkey", token.authkey);
        final JsonObject res = new JsonObject();
        if (ticket.key != null)
            res.addProperty("mobileauth", encrypt(ticket.key, auth.toString()));
        else
            res.add("mobileauth", auth);
        log("ticket " + ticket.reqID + " registered: token " + token.tokenUID + " (" + token.login + ")"
                + (ticket.key != null ? ", answer encrypted" : ""));
        return res;
    }

    private JsonObject updateTokens(JsonObject body) {
        final long now = Instant.now().getEpochSecond();
        final JsonArray available = new JsonArray();
        final JsonArray expired = new JsonArray();
        for (String tokenUID : strings(body, "availableTokens")) {
            final Token token = m_tokens.get(tokenUID);
            if (token == null || token.removed)
                continue;
            for (Session session : token.sessions) {
                if (session.answered)
                    continue;
                if (!session.lapsed(now)) {
                    available.add(sessionJson(session));
                } else if (!session.expiryReported) {
                    session.expiryReported = true;
                    expired.add(sessionJson(session));
                    log("login " + session.sessionID + " for token " + tokenUID + " lapsed unanswered");
                }
            }
        }
        final JsonArray acknowledged = new JsonArray();
        final JsonElement deviceTokens = body.get("notificationDeviceTokens");
        if (deviceTokens != null && deviceTokens.isJsonArray()) {
            for (JsonElement element : deviceTokens.getAsJsonArray()) {
                final JsonObject dt = element.getAsJsonObject();
                final String tokenUID = string(dt, "tokenUID");
                final Token token = tokenUID != null ? m_tokens.get(tokenUID) : null;
                final JsonElement offset = dt.get("timeZoneOffset");
                if (token == null || token.removed || !hmac(token.authkey, tokenUID, string(dt, "notificationDeviceID"),
                        string(dt, "os"), string(dt, "language"), offset != null ? offset.getAsString() : null,
                        string(dt, "version")).equals(string(dt, "hmac"))) {
                    log("notification device token for " + tokenUID + " refused: bad token or hmac");
                    continue;
                }
                token.notificationDeviceID = string(dt, "notificationDeviceID");
                acknowledged.add(tokenUID);
                log("token " + tokenUID + " notifies " + string(dt, "os") + " device " + token.notificationDeviceID);
            }
        }
        final JsonObject res = new JsonObject();
        res.add("availableTokens", available);
        res.add("expiredTokens", expired);
        res.add("notificationDeviceTokens", acknowledged);
        res.addProperty("timeout", m_pollTimeout);
        return res;
    }

    private JsonObject acceptToken(JsonObject body) throws Refusal {
        final String tokenUID = string(body, "tokenUID");
        final String sessionID = string(body, "sessionID");
        final String valueotp = string(body, "valueotp");
        final JsonElement acceptedJson = body.get("accepted");
        final boolean accepted = acceptedJson != null && acceptedJson.getAsBoolean();
        try {
            final Token token = tokenUID != null ? m_tokens.get(tokenUID) : null;
            if (token == null || token.removed)
                throw new Refusal("Unknown token");
            final String expected = accepted
                    ? hmac(token.authkey, tokenUID, sessionID, "true", valueotp)
                    : hmac(token.authkey, tokenUID, sessionID, "false");
            if (!expected.equals(string(body, "hmac")))
                throw new Refusal("Signature check failed");
            Session session = null;
            for (Session s : token.sessions)
                if (s.sessionID.equals(sessionID))
                    session = s;
            if (session == null || !session.jassessionid.equals(string(body, "jassessionid")))
                throw new Refusal("Unknown login session");
            if (session.answered)
                throw new Refusal("The login was already answered");
            final long now = Instant.now().getEpochSecond();
            if (session.lapsed(now))
                throw new Refusal("The login has expired");
            if (accepted) {
                final long step = matchingStep(token.secret, valueotp, now);
                if (step < 0)
                    throw new Refusal("Wrong one-time code");
                if (step <= token.lastUsedStep)
                    throw new Refusal("The one-time code was already used");
                token.lastUsedStep = step;
            }
            session.answered = true;
            record(new Answer(tokenUID, sessionID, accepted ? Answer.CONFIRMED : Answer.REJECTED, null));
            return new JsonObject();
        } catch (Refusal e) {
            record(new Answer(tokenUID, sessionID, Answer.REFUSED, e.getMessage()));
            throw e;
        }
    }

    private JsonObject getRemovedTokens(JsonObject body) {
        final JsonArray removed = new JsonArray();
        for (String tokenUID : strings(body, "tokenUIDs")) {
            final Token token = m_tokens.get(tokenUID);
            if (token != null && token.removed) {
                final JsonObject t = new JsonObject();
                t.addProperty("tokenUID", tokenUID);
                removed.add(t);
            }
        }
        final JsonObject res = new JsonObject();
        res.add("tokens", removed);
        return res;
    }

    private JsonObject updateMobileLogs(JsonObject body) {
        final JsonElement logs = body.get("logs");
        if (logs != null && logs.isJsonArray()) {
            for (JsonElement element : logs.getAsJsonArray()) {
                final MobileLog entry = m_gson.fromJson(element, MobileLog.class);
                m_logs.add(entry);
                log("mobile log: " + entry);
            }
        }
        return new JsonObject();
    }

    // ---------------------------------------------------------------------------------------------
    // helpers
    // ---------------------------------------------------------------------------------------------

    private Ticket openTicket(String reqID) throws Refusal {
        final Ticket ticket = reqID != null ? m_tickets.get(reqID) : null;
        if (ticket == null)
            throw new Refusal("Unknown ticket");
        if (ticket.used)
            throw new Refusal("The ticket was already used");
        return ticket;
    }

    private void record(Answer answer) {
        m_answers.add(answer);
        log("acceptToken: " + answer);
    }

    private static JsonObject sessionJson(Session session) {
        final JsonObject t = new JsonObject();
        t.addProperty("tokenUID", session.tokenUID);
        t.addProperty("sessionID", session.sessionID);
        t.addProperty("jassessionid", session.jassessionid);
        t.addProperty("metadata", session.metadata);
        t.addProperty("timeout", session.timeout);
        t.addProperty("time", session.time);
        return t;
    }

    private static String string(JsonObject o, String name) {
        final JsonElement e = o.get(name);
        return (e == null || e.isJsonNull()) ? null : e.getAsString();
    }

    private static List<String> strings(JsonObject o, String name) {
        final JsonElement e = o.get(name);
        if (e == null || !e.isJsonArray())
            return Collections.emptyList();
        final List<String> list = new ArrayList<>();
        for (JsonElement item : e.getAsJsonArray())
            list.add(item.getAsString());
        return list;
    }

    /** HMAC-SHA256 over the args joined by ':', keyed by the UTF-8 authkey, as Base64. */
    static String hmac(String authkey, String... args) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(authkey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(String.join(":", args).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 6238 code (HMAC-SHA1, 6 digits) for one 30 s step. */
    static String totp(byte[] secret, long step) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            final byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
            final int o = h[h.length - 1] & 0x0F;
            final int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%0" + TOTP_DIGITS + "d", bin % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The step (this one or the one before, for the way over the network) whose code this is, or -1. */
    private static long matchingStep(byte[] secret, String code, long nowSec) {
        if (code == null)
            return -1;
        final long step = nowSec / TOTP_PERIOD;
        for (long s = step; s >= step - 1; s--)
            if (MessageDigest.isEqual(totp(secret, s).getBytes(StandardCharsets.UTF_8), code.getBytes(StandardCharsets.UTF_8)))
                return s;
        return -1;
    }

    /** AES-GCM, 12-byte nonce, 128-bit tag: base64url(nonce).base64url(cipher).base64url(tag), unpadded. */
    private String encrypt(byte[] key, String plain) {
        try {
            final byte[] nonce = randomBytes(12);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            final byte[] out = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            final int textLen = out.length - 16;
            final Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            return b64.encodeToString(nonce) + "."
                    + b64.encodeToString(java.util.Arrays.copyOfRange(out, 0, textLen)) + "."
                    + b64.encodeToString(java.util.Arrays.copyOfRange(out, textLen, out.length));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 4648 base32, unpadded, as otpauth secrets are written. */
    static String base32(byte[] data) {
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        final StringBuilder sb = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                sb.append(alphabet.charAt((buffer >> bits) & 0x1f));
            }
        }
        if (bits > 0)
            sb.append(alphabet.charAt((buffer << (5 - bits)) & 0x1f));
        return sb.toString();
    }

    private byte[] randomBytes(int n) {
        final byte[] b = new byte[n];
        m_random.nextBytes(b);
        return b;
    }

    private String randomHex(int bytes) {
        final StringBuilder sb = new StringBuilder();
        for (byte b : randomBytes(bytes))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static void log(String line) {
        System.out.println("[JAS] " + line);
    }

    // ---------------------------------------------------------------------------------------------
    // for a person: JasServer <port>, then commands on stdin
    // ---------------------------------------------------------------------------------------------

    public static void main(String[] args) throws IOException {
        final JasServer server = new JasServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("JAS stand-in listening on " + server.baseUrl());
        final String help = "commands: ticket <pinLen> [key]   login <tokenUID> [timeoutSec] [metadata...]"
                + "   remove <tokenUID>   tokens   quit";
        System.out.println(help);
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            final String[] w = line.trim().split("\\s+", 4);
            try {
                switch (w[0]) {
                    case "":
                        break;
                    case "ticket":
                        server.createTicket(w.length > 1 ? Integer.parseInt(w[1]) : 0, w.length > 2 && "key".equals(w[2]));
                        break;
                    case "login":
                        server.startLogin(w[1], w.length > 3 ? w[3] : null, w.length > 2 ? Integer.parseInt(w[2]) : 0);
                        break;
                    case "remove":
                        server.removeToken(w[1]);
                        break;
                    case "tokens":
                        synchronized (server) {
                            for (Token t : server.m_tokens.values())
                                System.out.println(t.tokenUID + " " + t.login + (t.removed ? " (removed)" : ""));
                        }
                        break;
                    case "quit":
                        server.close();
                        return;
                    default:
                        System.out.println(help);
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage() + "\n" + help);
            }
        }
        // stdin closed (started in the background): keep serving until the process is stopped
    }
}
