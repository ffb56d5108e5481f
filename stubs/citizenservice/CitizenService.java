package citizenservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the citizen service (the app's api_path) and for the e-santé terms document
 * (url_esante_customer_terms_doc), which can't be had here. It keeps its own state (citizens,
 * passwords, code sessions, tokens, terms and acceptances, activations, documents, sharing
 * authorizations) and answers each request from it over HTTP on 127.0.0.1. Codes "sent by SMS or
 * e-mail" are printed and kept for {@link #lastCode}; a test may also expire tokens and review an
 * activation.
 */
public final class CitizenService {

    /** The port of api_path and url_esante_customer_terms_doc. */
    public static final int PORT = 18089;
    public static final String CITIZEN_SSN = "1980010112345";
    public static final String CITIZEN_PASSWORD = "Secret-2026";
    public static final String NEWCOMER_SSN = "1991123100012";
    public static final String NEWCOMER_QR_CODE = "QR-1991123100012-7F3A";
    public static final String CNS_ID = "7008000";
    public static final String CNS_NAME = "Caisse nationale de santé";

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final class Citizen {
        String password;
        String qrCode;
        boolean metByTermsService;
        final Map<Integer, Date> cnsAcceptances = new HashMap<>();
        final Map<Integer, Date> esanteAcceptances = new HashMap<>();
        final List<Doc> documents = new ArrayList<>();
        boolean autoSubmitMH;
        String pushToken;
    }

    private static final class Doc {
        String id;
        String type;
        boolean paid;
        double amount;
        Date date;
        String title;
        String firstName;
        String lastName;
        final Map<String, Date> statuses = new LinkedHashMap<>();
        byte[] pdf;
    }

    private static final class Terms {
        final int id;
        final int version;
        final Date from;
        final Set<String> languages;

        Terms(int id, int version, Date from, String... languages) {
            this.id = id;
            this.version = version;
            this.from = from;
            this.languages = new HashSet<>(Arrays.asList(languages));
        }
    }

    private static final class Activation {
        final String id = UUID.randomUUID().toString();
        final String session = UUID.randomUUID().toString();
        String ssn;
        String deviceUuid;
        String status = "TO_BE_SEND";
        String rejectionReason;
        String rejectionReasonOther;
        String code;
        boolean codeConfirmed;
        boolean ended;
    }

    private static final class Session {
        String ssn;
        String method;
        String code;
    }

    private static final class Token {
        String ssn;
        long expiresAt;
    }

    /** An answer that ends a request with an error body. */
    private static final class Failure extends Exception {
        final int status;
        final String code;
        final Map<String, String> headers = new HashMap<>();

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final Map<String, Citizen> citizens = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Activation> activations = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final List<Terms> cnsTerms = new ArrayList<>();
    private final List<Terms> esanteTerms = new ArrayList<>();
    private final byte[] esanteTermsPdf = Pdf.of("eSante terms and conditions", "1. Use of the service", "2. Personal data");
    private HttpServer server;

    private CitizenService() {
        cnsTerms.add(new Terms(1, 3, date("2024-01-01 00:00:00"), "fr", "de"));
        cnsTerms.add(new Terms(1, 4, date("2026-01-01 00:00:00"), "fr", "de"));
        esanteTerms.add(new Terms(2, 7, date("2025-06-01 00:00:00"), "fr", "de", "en"));

        Citizen citizen = new Citizen();
        citizen.password = CITIZEN_PASSWORD;
        citizen.metByTermsService = true;
        citizen.cnsAcceptances.put(3, date("2024-02-03 10:00:00"));
        citizen.documents.add(doc("MH-1001", "MH", true, 57.0, "2026-11-20 09:30:00", "Docteur", "Anne", "Weber", null));
        citizen.documents.add(doc("MH-1002", "MH", true, 123.4, "2026-10-02 14:00:00", "Docteur", "Paul", "Muller", "2026-10-05 08:00:00"));
        citizen.documents.add(doc("MH-1003", "MH", true, 38.5, "2026-12-01 11:15:00", "Docteur", "Lea", "Schmit", null));
        citizen.documents.add(doc("MH-1004", "MH", false, 80.0, "2026-12-05 16:45:00", "Docteur", "Marc", "Thill", null));
        citizens.put(CITIZEN_SSN, citizen);

        Citizen newcomer = new Citizen();
        newcomer.qrCode = NEWCOMER_QR_CODE;
        citizens.put(NEWCOMER_SSN, newcomer);
    }

    /** Starts a service with the seed data on {@link #PORT}. */
    public static CitizenService start() throws IOException {
        return start(PORT);
    }

    public static CitizenService start(int port) throws IOException {
        CitizenService service = new CitizenService();
        service.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        service.server.createContext("/", service::handle);
        service.server.start();
        return service;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Stand-in citizen service on http://127.0.0.1:" + (args.length > 0 ? args[0] : PORT) + "/api/");
    }

    // What a test may read or do, as the person who gets the code, or as the service's operator.

    /** The last code sent to that citizen by SMS or e-mail. */
    public synchronized String lastCode(String ssn) {
        return lastCodes.get(ssn);
    }

    /** Makes every access token of that citizen expired. */
    public synchronized void expireTokens(String ssn) {
        accessTokens.values().stream().filter(t -> t.ssn.equals(ssn)).forEach(t -> t.expiresAt = 0);
    }

    /** As the reviewer: validates a pending activation, or rejects it with a reason. */
    public synchronized void review(String ssn, String rejectionReason, String rejectionReasonOther) {
        for (Activation activation : activations.values()) {
            if (activation.ssn.equals(ssn) && !activation.ended && "PENDING_VALIDATION".equals(activation.status)) {
                activation.status = rejectionReason == null ? "VALIDATED" : "REJECTED";
                activation.rejectionReason = rejectionReason;
                activation.rejectionReasonOther = rejectionReasonOther;
            }
        }
    }

    public synchronized String pushToken(String ssn) {
        return citizens.get(ssn).pushToken;
    }

    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            synchronized (this) {
                route(exchange, body);
            }
        } catch (Failure failure) {
            failure.headers.forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
            sendError(exchange, failure.status, failure.code, failure.getMessage());
        } catch (JSONException e) {
            sendError(exchange, 400, "BAD_REQUEST", String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, byte[] body) throws IOException, Failure, JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (path.equals("/esante/terms.pdf") && method.equals("GET")) {
            send(exchange, 200, "application/pdf", esanteTermsPdf);
            return;
        }
        if (!path.startsWith("/api/")) {
            throw new Failure(404, "NOT_FOUND", "No such resource");
        }
        String[] p = path.substring("/api/".length()).split("/");
        String route = shape(method, p);
        switch (route) {
            case "POST mfa/*/request":
                json(exchange, requestCodeSession(p[1], new JSONObject(text(body))));
                return;
            case "POST mfa/*/token":
                json(exchange, signIn(p[1], new JSONObject(text(body))));
                return;
            case "POST refresh":
                json(exchange, refresh(form(text(body))));
                return;
            case "GET citizens/*/cns-terms/current":
                json(exchange, currentCnsTerms(exchange, p[1], query.get("language")));
                return;
            case "GET rest/cns-terms/*/content":
                cnsTermsContent(exchange, Integer.parseInt(p[2]), query.get("language"));
                return;
            case "POST citizens/*/cns-terms/*":
                signedIn(exchange, p[1]).cnsAcceptances.put(acceptedVersion(p[3], body, cnsTerms), new Date());
                json(exchange, new JSONObject());
                return;
            case "GET citizens/*/esante-terms/current":
                json(exchange, termsArray(esanteTerms, citizenWithOptionalToken(exchange, p[1]).esanteAcceptances, query.get("language")));
                return;
            case "POST citizens/*/esante-terms/*":
                citizenWithOptionalToken(exchange, p[1]).esanteAcceptances.put(acceptedVersion(p[3], body, esanteTerms), new Date());
                json(exchange, new JSONObject());
                return;
            case "POST citizens/*/qr-activation":
                openActivation(exchange, p[1], new JSONObject(text(body)));
                return;
            case "POST citizens/*/activations/*/identity-documents":
                receiveIdentityDocuments(activation(exchange, p[1], p[3]), query, exchange, body);
                json(exchange, new JSONObject());
                return;
            case "GET citizens/*/activations/*/status": {
                // Found by its device rather than by the session, which this answer sets anew.
                Activation activation = activation(p[1], p[3], query.get("deviceUuid"));
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + activation.session + "; Path=/; HttpOnly");
                json(exchange, new JSONObject().put("status", activation.status)
                        .putOpt("rejectionReason", activation.rejectionReason)
                        .putOpt("rejectionReasonOther", activation.rejectionReasonOther));
                return;
            }
            case "GET citizens/*/activations/*/otp":
                sendActivationCode(activation(exchange, p[1], p[3]));
                json(exchange, new JSONObject());
                return;
            case "POST citizens/*/activations/*/otp":
                confirmActivationCode(activation(exchange, p[1], p[3]), new JSONObject(text(body)));
                json(exchange, new JSONObject());
                return;
            case "POST citizens/*/activations/*/password":
                createAccount(activation(exchange, p[1], p[3]), new JSONObject(text(body)));
                json(exchange, new JSONObject());
                return;
            case "POST citizens/*/push-token":
                citizenWithOptionalToken(exchange, p[1]).pushToken = new JSONObject(text(body)).getString("token");
                send(exchange, 204, null, new byte[0]);
                return;
            case "GET citizens/*/documents":
                json(exchange, documents(signedIn(exchange, p[1])));
                return;
            case "GET citizens/*/documents/*/content/*":
                send(exchange, 200, "application/pdf", document(signedIn(exchange, p[1]), p[3]).pdf);
                return;
            case "POST citizens/*/documents/*/third-party-entities/*":
                if (!CNS_ID.equals(p[5])) {
                    throw new Failure(404, "THIRD_PARTY_ENTITY_NOT_FOUND", "Unknown third party " + p[5]);
                }
                document(signedIn(exchange, p[1]), p[3]).statuses.put("SENT", new Date());
                json(exchange, new JSONObject());
                return;
            case "GET citizens/*/third-party-entities/sharing-authorizations":
                json(exchange, new JSONArray().put(new JSONObject()
                        .put("thirdPartyEntity", cnsEntity())
                        .put("availableDocumentTypes", new JSONObject().put("MH", signedIn(exchange, p[1]).autoSubmitMH)))
                        .put(new JSONObject().put("thirdPartyEntity", new JSONObject()
                                .put("externalId", "7009000").put("displayName", "Mutualité").put("entityType", "MUTUALITY"))));
                return;
            case "PUT citizens/*/third-party-entities/*/sharing-authorizations":
                if (!CNS_ID.equals(p[3])) {
                    throw new Failure(404, "THIRD_PARTY_ENTITY_NOT_FOUND", "Unknown third party " + p[3]);
                }
                signedIn(exchange, p[1]).autoSubmitMH = new JSONObject(text(body)).getJSONObject("availableDocumentTypes").getBoolean("MH");
                json(exchange, new JSONObject());
                return;
            default:
                throw new Failure(404, "NOT_FOUND", "No such resource: " + method + " " + path);
        }
    }

    private static final String[] ROUTES = {
            "POST mfa/*/request", "POST mfa/*/token", "POST refresh",
            "GET citizens/*/cns-terms/current", "GET rest/cns-terms/*/content", "POST citizens/*/cns-terms/*",
            "GET citizens/*/esante-terms/current", "POST citizens/*/esante-terms/*",
            "POST citizens/*/qr-activation", "POST citizens/*/activations/*/identity-documents",
            "GET citizens/*/activations/*/status", "GET citizens/*/activations/*/otp", "POST citizens/*/activations/*/otp",
            "POST citizens/*/activations/*/password", "POST citizens/*/push-token",
            "GET citizens/*/documents", "GET citizens/*/documents/*/content/*",
            "POST citizens/*/documents/*/third-party-entities/*",
            "GET citizens/*/third-party-entities/sharing-authorizations",
            "PUT citizens/*/third-party-entities/*/sharing-authorizations",
    };

    /** The first route that the request matches, "*" standing for any one segment; else "". */
    private static String shape(String method, String[] p) {
        for (String route : ROUTES) {
            String[] r = route.substring(route.indexOf(' ') + 1).split("/");
            boolean match = route.startsWith(method + " ") && r.length == p.length;
            for (int i = 0; match && i < r.length; i++) {
                match = r[i].equals("*") || r[i].equals(p[i]);
            }
            if (match) {
                return route;
            }
        }
        return "";
    }

    // Sign-in

    private JSONObject requestCodeSession(String method, JSONObject request) throws Failure, JSONException {
        Citizen citizen = citizens.get(request.getString("ottId"));
        if (citizen == null || citizen.password == null || !citizen.password.equals(request.getString("password"))) {
            throw new Failure(401, "INVALID_CREDENTIALS", "The matricule or the password is wrong");
        }
        Session session = new Session();
        session.ssn = request.getString("ottId");
        session.method = method;
        session.code = sendCode(session.ssn, method);
        String id = UUID.randomUUID().toString();
        sessions.put(id, session);
        return new JSONObject().put("ottSessionId", id);
    }

    private JSONObject signIn(String method, JSONObject request) throws Failure, JSONException {
        Session session = sessions.get(request.getString("ottSessionId"));
        if (session == null || !session.ssn.equals(request.getString("ottId")) || !session.method.equals(method)) {
            throw new Failure(401, "INVALID_SESSION", "The code session is unknown or has ended");
        }
        if (!session.code.equals(request.getString("ottCode"))) {
            throw new Failure(401, "INVALID_CODE", "The code is wrong");
        }
        sessions.remove(request.getString("ottSessionId"));
        return tokens(session.ssn);
    }

    private JSONObject refresh(Map<String, String> form) throws Failure, JSONException {
        String ssn = refreshTokens.remove(form.getOrDefault("refresh_token", ""));
        if (!"refresh_token".equals(form.get("grant_type")) || ssn == null) {
            throw new Failure(401, "INVALID_GRANT", "The refresh token is unknown");
        }
        return tokens(ssn);
    }

    private JSONObject tokens(String ssn) throws JSONException {
        Token token = new Token();
        token.ssn = ssn;
        token.expiresAt = System.currentTimeMillis() + 300_000L;
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, token);
        refreshTokens.put(refresh, ssn);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh)
                .put("token_type", "Bearer").put("expires_in", 300);
    }

    /** The citizen of the path, when the request carries a valid token of his; else 401. */
    private Citizen signedIn(HttpExchange exchange, String ssn) throws Failure {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Token token = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (token == null || token.expiresAt < System.currentTimeMillis() || !token.ssn.equals(ssn)) {
            throw new Failure(401, "UNAUTHORIZED", "The access token is missing, unknown or expired");
        }
        return citizens.get(ssn);
    }

    /** Calls made during activation carry no token; one that carries a token must carry a valid one. */
    private Citizen citizenWithOptionalToken(HttpExchange exchange, String ssn) throws Failure {
        if (exchange.getRequestHeaders().containsKey("Authorization")) {
            return signedIn(exchange, ssn);
        }
        Citizen citizen = citizens.get(ssn);
        if (citizen == null) {
            throw new Failure(404, "CITIZEN_NOT_FOUND", "Unknown matricule");
        }
        return citizen;
    }

    private String sendCode(String ssn, String method) {
        String code = String.format(Locale.US, "%06d", ThreadLocalRandom.current().nextInt(1_000_000));
        lastCodes.put(ssn, code);
        System.out.println("[citizen service] code " + code + " sent by " + method + " to " + ssn);
        return code;
    }

    // Terms

    private JSONArray currentCnsTerms(HttpExchange exchange, String ssn, String language) throws Failure, JSONException {
        Citizen citizen = signedIn(exchange, ssn);
        if (ssn.equals(exchange.getRequestHeaders().getFirst("X-CitizenIdentifier"))) {
            citizen.metByTermsService = true;
        } else if (!citizen.metByTermsService) {
            Failure failure = new Failure(401, "UNKNOWN_USER", "The terms service does not know this citizen");
            failure.headers.put("WWW-Authenticate", "Bearer error-code=UNKNOWN_USER");
            throw failure;
        }
        return termsArray(cnsTerms, citizen.cnsAcceptances, language);
    }

    private JSONArray termsArray(List<Terms> all, Map<Integer, Date> acceptances, String language) throws Failure, JSONException {
        JSONArray array = new JSONArray();
        for (Terms terms : all) {
            if (!terms.languages.contains(language)) {
                throw new Failure(404, "CUSTOMER_TERMS_LANGUAGE_NOT_FOUND", "No terms in language " + language);
            }
            Date accepted = acceptances.get(terms.version);
            array.put(new JSONObject()
                    .put("customerTermTitle", "Conditions générales " + terms.id)
                    .put("customerTermId", terms.id)
                    .put("customerTermVersionId", terms.version)
                    .put("language", language)
                    .put("dateFrom", format(terms.from))
                    .put("version", "1." + terms.version)
                    .put("accepted", accepted != null)
                    .put("acceptanceDate", accepted == null ? JSONObject.NULL : format(accepted))
                    .put("userType", "CITIZEN")
                    .put("htmlContent", ""));
        }
        return array;
    }

    private void cnsTermsContent(HttpExchange exchange, int version, String language) throws IOException, Failure {
        Terms terms = cnsTerms.stream().filter(t -> t.version == version).findFirst()
                .orElseThrow(() -> new Failure(404, "CUSTOMER_TERMS_NOT_FOUND", "No terms version " + version));
        if (!terms.languages.contains(language)) {
            throw new Failure(404, "CUSTOMER_TERMS_LANGUAGE_NOT_FOUND", "No terms in language " + language);
        }
        String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\"></head>"
                + "<body><h1>Conditions g\u00e9n\u00e9rales CNS</h1><p>Version 1." + version + " (" + language + ")</p>"
                + "<p>Article 1. Objet du service.</p><p>Article 2. Donn\u00e9es personnelles.</p></body></html>";
        send(exchange, 200, "text/html; charset=windows-1252", html.getBytes("windows-1252"));
    }

    private static int acceptedVersion(String version, byte[] body, List<Terms> all) throws Failure, JSONException {
        if (!"ACCEPT".equals(new JSONObject(text(body)).optString("customerTermsManagementAction"))) {
            throw new Failure(400, "UNKNOWN_ACTION", "Only ACCEPT is known");
        }
        int v = Integer.parseInt(version);
        if (all.stream().noneMatch(t -> t.version == v)) {
            throw new Failure(404, "CUSTOMER_TERMS_NOT_FOUND", "No terms version " + version);
        }
        return v;
    }

    // Activation

    private void openActivation(HttpExchange exchange, String ssn, JSONObject request) throws IOException, Failure, JSONException {
        Citizen citizen = citizens.get(ssn);
        if (citizen != null && citizen.password != null) {
            throw new Failure(409, "CITIZEN_ACCOUNT_ALREADY_ACTIVATED", "This citizen already has an account");
        }
        if (citizen == null || citizen.qrCode == null || !citizen.qrCode.equals(request.optString("qrCodeValue"))
                || !ssn.equals(request.optString("deviceOwnerSsn"))) {
            throw new Failure(400, "INVALID_QR_CODE", "This QR code was not issued to this matricule");
        }
        Activation activation = new Activation();
        activation.ssn = ssn;
        activation.deviceUuid = request.optString("deviceUuid");
        activations.put(activation.id, activation);
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + activation.session + "; Path=/; HttpOnly");
        json(exchange, new JSONObject().put("accountActivationProcessId", activation.id).put("citizenIdNumbers", ssn));
    }

    /** The open activation of the path, reached with its session cookie. */
    private Activation activation(HttpExchange exchange, String ssn, String id) throws Failure {
        String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        Activation activation = activations.get(id);
        return activation(ssn, id, activation != null
                && Arrays.asList(cookies.split(";\\s*")).contains("JSESSIONID=" + activation.session) ? activation.deviceUuid : null);
    }

    /** The open activation of the path, reached from the device that opened it. */
    private Activation activation(String ssn, String id, String deviceUuid) throws Failure {
        Activation activation = activations.get(id);
        if (activation == null || !activation.ssn.equals(ssn)) {
            throw new Failure(404, "ACCOUNT_ACTIVATION_NOT_FOUND", "No such activation");
        }
        if (!activation.deviceUuid.equals(deviceUuid)) {
            throw new Failure(401, "SESSION_EXPIRED", "The activation session is missing");
        }
        if (activation.ended) {
            throw new Failure(409, "CITIZEN_ACCOUNT_ALREADY_ACTIVATED", "This citizen already has an account");
        }
        return activation;
    }

    private void receiveIdentityDocuments(Activation activation, Map<String, String> query, HttpExchange exchange, byte[] body)
            throws IOException, Failure {
        String type = query.get("documentType");
        int needed = "ID_CARD".equals(type) ? 2 : "PASSPORT".equals(type) ? 1 : -1;
        if (needed < 0) {
            throw new Failure(400, "UNKNOWN_DOCUMENT_TYPE", "Unknown document type " + type);
        }
        List<byte[]> images = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(part(exchange, body, "documents")))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (!entry.isDirectory()) {
                    images.add(zip.readAllBytes());
                }
            }
        }
        if (images.size() != needed) {
            throw new Failure(400, "MISSING_IDENTITY_DOCUMENT", type + " needs " + needed + " image(s), got " + images.size());
        }
        if ("1".equals(query.get("manualValidation"))) {
            activation.status = "PENDING_VALIDATION";
        } else if (images.stream().allMatch(CitizenService::isReadable)) {
            activation.status = "VALIDATED";
        } else {
            throw new Failure(422, "UNREADABLE_IDENTITY_DOCUMENT", "The identity document could not be read");
        }
    }

    /** A JPEG large enough for its text to be read: at least 320 pixels on its short side. */
    private static boolean isReadable(byte[] image) {
        if (image.length < 3 || (image[0] & 0xff) != 0xff || (image[1] & 0xff) != 0xd8 || (image[2] & 0xff) != 0xff) {
            return false;
        }
        try {
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
            return picture != null && Math.min(picture.getWidth(), picture.getHeight()) >= 320;
        } catch (IOException e) {
            return false;
        }
    }

    private void sendActivationCode(Activation activation) throws Failure {
        if (!"VALIDATED".equals(activation.status)) {
            throw new Failure(409, "IDENTITY_NOT_VALIDATED", "The identity document is not validated");
        }
        activation.code = sendCode(activation.ssn, "sms");
        activation.codeConfirmed = false;
    }

    private void confirmActivationCode(Activation activation, JSONObject request) throws Failure, JSONException {
        if (activation.code == null || !activation.code.equals(request.getString("confirmationCode"))) {
            throw new Failure(400, "INVALID_CONFIRMATION_CODE", "The code is wrong");
        }
        activation.codeConfirmed = true;
    }

    private void createAccount(Activation activation, JSONObject request) throws Failure, JSONException {
        if (!activation.codeConfirmed) {
            throw new Failure(409, "CONFIRMATION_CODE_MISSING", "The code was not confirmed");
        }
        String password = request.getString("password");
        if (password.length() < 8) {
            throw new Failure(400, "PASSWORD_TOO_WEAK", "The password needs at least 8 characters");
        }
        Citizen citizen = citizens.get(activation.ssn);
        citizen.password = password;
        citizen.qrCode = null;
        activation.ended = true;
    }

    // Documents

    private static Doc doc(String id, String type, boolean paid, double amount, String date, String title,
                           String firstName, String lastName, String sentOn) {
        Doc doc = new Doc();
        doc.id = id;
        doc.type = type;
        doc.paid = paid;
        doc.amount = amount;
        doc.date = date(date);
        doc.title = title;
        doc.firstName = firstName;
        doc.lastName = lastName;
        doc.statuses.put("PENDING", doc.date);
        if (sentOn != null) {
            doc.statuses.put("TRANSMITTED", date(sentOn));
        }
        doc.pdf = Pdf.of("Memoire d'honoraires " + id, String.format(Locale.US, "%s %s %s: %.2f EUR", title, firstName, lastName, amount));
        return doc;
    }

    private static Doc document(Citizen citizen, String id) throws Failure {
        return citizen.documents.stream().filter(d -> d.id.equals(id)).findFirst()
                .orElseThrow(() -> new Failure(404, "DOCUMENT_NOT_FOUND", "No document " + id));
    }

    private static JSONArray documents(Citizen citizen) throws JSONException {
        JSONArray array = new JSONArray();
        for (Doc doc : citizen.documents) {
            JSONArray statuses = new JSONArray();
            for (Map.Entry<String, Date> status : doc.statuses.entrySet()) {
                statuses.put(new JSONObject().put("sharingEvent", status.getKey()).put("date", format(status.getValue())));
            }
            array.put(new JSONObject()
                    .put("externalId", doc.id)
                    .put("documentType", doc.type)
                    .put("paid", doc.paid)
                    .put("amount", doc.amount)
                    .put("documentDate", format(doc.date))
                    .put("physicalDocuments", new JSONArray().put(new JSONObject().put("externalId", "PDF-" + doc.id)))
                    .put("generalPractitioner", new JSONObject().put("title", doc.title)
                            .put("firstName", doc.firstName).put("lastName", doc.lastName))
                    .put("sharingInformations", new JSONArray().put(new JSONObject()
                            .put("thirdPartyEntity", cnsEntity())
                            .put("sharingStatus", statuses))));
        }
        return array;
    }

    private static JSONObject cnsEntity() throws JSONException {
        return new JSONObject().put("externalId", CNS_ID).put("displayName", CNS_NAME).put("entityType", "CNS");
    }

    // Plumbing

    private static Date date(String text) {
        try {
            return new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String format(Date date) {
        return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date);
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                fields.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The content of the multipart/form-data part of that name. */
    private static byte[] part(HttpExchange exchange, byte[] body, String name) throws Failure {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            throw new Failure(400, "BAD_REQUEST", "A multipart body is expected");
        }
        String delimiter = "\r\n--" + type.substring(at + "boundary=".length()).replace("\"", "");
        String all = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(delimiter))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
                return part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        throw new Failure(400, "BAD_REQUEST", "The part " + name + " is missing");
    }

    /** The error body that CNSServiceException reads: {errorCode, message}. */
    private static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
        String error = "{\"errorCode\":" + JSONObject.quote(code) + ",\"message\":" + JSONObject.quote(message) + "}";
        send(exchange, status, "application/json; charset=utf-8", error.getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange exchange, Object json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] content) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }
}
