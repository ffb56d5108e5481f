/*
 * Drives the account lifecycle against the remote service and keeps its results in private
 * SharedPreferences. The steps are OTP login, which stores bearer tokens; fetching, storing and
 * accepting CNS and eSanté terms; token refresh and logout; and a multi-step device activation (QR
 * code, identity documents, status polling, OTP, password). Each public call builds an OkHttp
 * Request with a private helper, runs it through executeHttpRequest inside a RoutineExecutor
 * chain, and turns non-success codes into CNSServiceException. Login state lives under the seven
 * accountPrefs keys. The pending activation is a JSON string under a separate key, bound to a
 * JSESSIONID cookie that later activation calls must reuse.
 */
package lu.bribevan.validator.service.account;

import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import lu.bribevan.validator.R;
import lu.bribevan.validator.app.CNSValidatorApp;
import lu.bribevan.validator.app.messaging.NotificationService;
import lu.bribevan.validator.content.res.ResourcesUtils;
import lu.bribevan.validator.lang.util.IOUtil;
import lu.bribevan.validator.lang.util.ObjectUser;
import lu.bribevan.validator.lang.util.RoutineExecutor;
import lu.bribevan.validator.lang.util.TextUtil;
import lu.bribevan.validator.log.CNSLog;
import lu.bribevan.validator.service.CNSServiceException;
import lu.bribevan.validator.service.ServiceBase;
import lu.bribevan.validator.service.ServiceUtils;
import lu.bribevan.validator.service.document.DocumentContentDescriptor;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountService extends ServiceBase {
    private static final String COOKIE_JSESSIONID = "JSESSIONID";
    private static final String PREF_CURRENT_ACTIVATION = "curActivation";
    private static final String PREF_SSN = "ssn";
    private static final String PREF_ACCESS_TOKEN = "accessToken";
    private static final String PREF_REFRESH_TOKEN = "refreshToken";
    private static final String PREF_TOKEN_TYPE = "tokenType";
    private static final String PREF_TOKEN_DUE = "tokenDue";
    private static final String PREF_ACCEPTED_CNS_CGU_VER = "cnsCguVer";
    private static final String PREF_ACCEPTED_ESANTE_CGU_VER = "esanteCguVer";
    private static final String HEADER_WWW_AUTHENTICATE = "WWW-Authenticate";
    private static final String HEADER_VALUE_UNKNOWN_USER = "error-code=UNKNOWN_USER";
    private static final String ERROR_CODE_UNREADABLE_IDENTITY_DOCUMENT = "UNREADABLE_IDENTITY_DOCUMENT";
    private static final String FIELD_ACTIVATION_VALIDATED = "VALIDATED";

    /**
     * Private app preferences holding both the account keys and the serialized activation; every
     * read and write in this class goes through this one instance.
     */
    private final SharedPreferences mainPrefs;

    /**
     * Lazily created singleton; only getInstance assigns it.
     */
    private static AccountService instance;
    /**
     * Keys removed by logout. PREF_CURRENT_ACTIVATION is deliberately absent, so an activation in
     * progress survives logout and is cleared only by deleteCurrentActivation.
     */
    private static final String[] accountPrefs = {
            PREF_SSN, PREF_ACCESS_TOKEN, PREF_REFRESH_TOKEN, PREF_TOKEN_TYPE, PREF_TOKEN_DUE,
            PREF_ACCEPTED_CNS_CGU_VER, PREF_ACCEPTED_ESANTE_CGU_VER
    };

    //
    // Init
    //

    private AccountService() {
        // Preferences are fetched once here; a failure becomes an unchecked RuntimeException, so
        // getInstance can throw without declaring IOException.
        try {
            mainPrefs = CNSValidatorApp.getPrivatePrefs();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances reading the same
     * preferences.
     */
    public static synchronized AccountService getInstance() {
        if (instance == null) {
            instance = new AccountService();
        }
        return instance;
    }

    //
    // Login
    //

    public enum OtpMethod {
        /**
         * The lower-cased constant name is used as a URL path segment, so SMS selects
         * ".../sms/..." and MAIL selects ".../mail/..."; renaming a constant changes the endpoint.
         */
        SMS, MAIL;
    }

    /**
     * Returns current account if logged in, null otherwise.
     */
    public Account currentAccount() {
        // One-element array so the lambda can assign a result; if the access-token key is absent
        // nothing is assigned and the element stays null, which is the not-logged-in signal.
        final Account[] acc = new Account[1];
        // Presence of PREF_ACCESS_TOKEN alone decides logged-in state; other missing keys fall
        // back to "" or 0L rather than making the account null.
        ObjectUser.useObjectWhen(mainPrefs, prefs -> prefs.contains(PREF_ACCESS_TOKEN), prefs -> acc[0] = new Account(
                prefs.getString(PREF_SSN, ""),
                prefs.getString(PREF_ACCESS_TOKEN, ""),
                prefs.getString(PREF_REFRESH_TOKEN, ""),
                prefs.getString(PREF_TOKEN_TYPE, ""),
                prefs.getLong(PREF_TOKEN_DUE, 0L),
                prefs.getString(PREF_ACCEPTED_CNS_CGU_VER, ""),
                prefs.getString(PREF_ACCEPTED_ESANTE_CGU_VER, "")
        ));
        return acc[0];
    }

    /**
     * Same as currentAccount but turns the null case into an IOException, letting callers in
     * IOException-throwing chains stop early.
     */
    public Account requireAccount() throws IOException {
        final Account acc = currentAccount();
        if (acc == null) {
            throw new IOException("User not logged in");
        }
        return acc;
    }

    public ActivationProcess currentActivation() {
        // Same array trick as currentAccount: the result stays null when the key is missing or
        // when the stored JSON fails to parse.
        final ActivationProcess[] cur = new ActivationProcess[1];
        ObjectUser.useObjectWhen(mainPrefs, prefs -> prefs.contains(PREF_CURRENT_ACTIVATION),
                prefs -> {
                    try {
                        cur[0] = new ActivationProcess(new JSONObject(prefs.getString(PREF_CURRENT_ACTIVATION, "")));
                    } catch (Exception x) {
                        // A corrupt stored activation is only logged, so callers see it as no
                        // activation rather than as an error.
                        CNSLog.w(x);
                    }
                });
        return cur[0];
    }

    /**
     * Every current-activation request builder is fed through this, so those calls fail with "No
     * activation active" before any network traffic.
     */
    public ActivationProcess requireActivation() throws IOException {
        final ActivationProcess cur = currentActivation();
        if (cur == null) {
            throw new IOException("No activation active");
        }
        return cur;
    }

    /**
     * Stores the token response under the given SSN in one synchronous commit. Its callers are
     * login and refreshToken, so a refresh overwrites every token field together.
     */
    private void saveToken(String ssn, JSONObject body) throws IOException {
        // The due time is an absolute epoch in milliseconds: with expires_in "300" it is now + 300
        // × 1000 = now + 300000 ms.
        try {
            mainPrefs.edit()
                    .putString(PREF_SSN, ssn)
                    .putString(PREF_ACCESS_TOKEN, nonOptBodyField("access_token", body))
                    .putString(PREF_REFRESH_TOKEN, nonOptBodyField("refresh_token", body))
                    .putString(PREF_TOKEN_TYPE, nonOptBodyField("token_type", body))
                    .putLong(PREF_TOKEN_DUE, new Date().getTime() + Long.parseLong(nonOptBodyField("expires_in", body)) * 1000L)
                    .commit();
        } catch (NumberFormatException x) {
            // A non-numeric expires_in is reported as IOException, like the other failures of this
            // method.
            throw new IOException(x);
        }
    }

    /*
    Request OTP code

    Body: {"ottId":..., "password":...}

    Returns: session ID in "ottSessionId"
    */

    private Request getOtpSessionRequest(String ott, String pswd, OtpMethod method) throws IOException {
        // POSTs ottId and password to <auth_mfa>/<sms|mail>/<request>, which asks the server to
        // send an OTP by the chosen channel.
        return ServiceUtils.buildPostRequest(new ServiceUtils.JSONBodyField[]{
                ServiceUtils.jsonField("ottId", ott),
                ServiceUtils.jsonField("password", pswd)
        }).url(ServiceUtils.makeUrl(getString(R.string.url_path_auth_mfa),
                method.toString().toLowerCase(),
                getString(R.string.url_path_request)
        )).build();
    }

    /**
     * First login step: any non-200 becomes CNSServiceException; otherwise the returned
     * ottSessionId must be passed to login together with the received code.
     */
    public String requestOtpSession(String ott, String pswd, OtpMethod method) throws IOException {
        return RoutineExecutor.execute(getOtpSessionRequest(ott, pswd, method), this::executeHttpRequest)
                .nextWhen(s -> s.code() != 200, s -> {
                    throw new CNSServiceException(s);
                })
                .next(s -> nonOptBodyField("ottSessionId", bodyObject(s)))
                .get();
    }

    /*
    Actual login

    Body: {"ottId":..., "ottSessionId":..., "ottCode":...}

    Response carries "access_token", "token_type", "refresh_token" and "expires_in" (seconds).
     */

    private Request getLoginRequest(String ssn, OtpMethod method, String sessionId, String code) throws IOException {
        // Second login step, posting to <auth_mfa>/<sms|mail>/<token>; the method must match the
        // one used in requestOtpSession, since both build paths from it.
        return ServiceUtils.buildPostRequest(new ServiceUtils.JSONBodyField[]{
                ServiceUtils.jsonField("ottId", ssn),
                ServiceUtils.jsonField("ottSessionId", sessionId),
                ServiceUtils.jsonField("ottCode", code)
        }).url(ServiceUtils.makeUrl(getString(R.string.url_path_auth_mfa),
                method.toString().toLowerCase(),
                getString(R.string.url_path_token)
        )).build();
    }

    /**
     * GETs citizens/<eid>/<CNS current terms> in the given language; the X-CitizenIdentifier
     * header is added only on request, which is how requestLatestCnsCGU retries for an unknown
     * user.
     */
    private Request getCustomerTermsFromCnsRequest(String eid, boolean withCitizenHeader, String lang) throws IOException {
        final Request.Builder build = ServiceUtils.buildGetRequest(true).url(
                ServiceUtils.buildUrl(
                        getString(R.string.url_path_citizens),
                        eid,
                        getString(R.string.url_path_cns_customer_terms_current)
                ).addQueryParameter("language", lang).build()
        );
        if (withCitizenHeader) {
            build.addHeader("X-CitizenIdentifier", eid);
        }
        return build.build();
    }

    /**
     * eSanté variant: always uses the current app language and never sends the citizen header, and
     * no fallback language is tried.
     */
    private Request getCustomerTermsFromEsanteRequest(String eid) throws IOException {
        return ServiceUtils.buildGetRequest(true).url(
                ServiceUtils.buildUrl(
                        getString(R.string.url_path_citizens),
                        eid,
                        getString(R.string.url_path_esante_customer_terms_current)
                ).addQueryParameter("language", ResourcesUtils.getCurrentLanguage(CNSValidatorApp.getContext())).build()
        ).build();
    }

    /**
     * Stores the tokens under ottId, then reads them back through requireAccount so the returned
     * Account matches exactly what was persisted.
     */
    public Account login(String ottId, OtpMethod method, String sessionId, String code) throws IOException {
        return RoutineExecutor.execute(getLoginRequest(ottId, method, sessionId, code), this::executeHttpRequest)
                .nextWhen(s -> s.code() != 200, s -> {
                    throw new CNSServiceException(s);
                })
                .next(s -> {
                    saveToken(ottId, bodyObject(s));
                    return requireAccount();
                })
                .get();
    }

    /**
     * Returns the entry with the latest dateFrom. A strictly greater comparison keeps the earlier
     * array entry on ties, and an empty array yields null.
     */
    private CustomerTerms getLatestCustomerTerms(Response s) throws IOException {
        final JSONArray carr = bodyArray(s);
        final CustomerTerms[] latest = new CustomerTerms[1];
        try {
            for (int i = 0; i < carr.length(); i++) {
                if (latest[0] == null) {
                    latest[0] = new CustomerTerms(carr.getJSONObject(i));
                } else {
                    ObjectUser.useObject(new CustomerTerms(carr.getJSONObject(i)),
                            ct -> {
                                if (ct.getDateFrom().compareTo(latest[0].getDateFrom()) > 0) {
                                    latest[0] = ct;
                                }
                            });
                }
            }
        } catch (JSONException jx) {
            // Malformed JSON entries surface as a service exception, not as a partial result.
            throw new CNSServiceException(jx);
        }
        return latest[0];
    }

    /**
     * Falls back to the French customer terms if the requested language is not available.
     */
    private Response fallbackLatestCnsCGU(Response s, String eid, boolean useHeader) throws IOException {
        // The response is wrapped first so its known error code can be checked; any error other
        // than language-not-found is rethrown unchanged.
        final CNSServiceException sx = new CNSServiceException(s);
        if (CNSServiceException.getKnownError(sx) == CNSServiceException.KnownError.CUSTOMER_TERMS_LANGUAGE_NOT_FOUND) {
            // The French retry always sends the citizen header, whatever header the failed request
            // carried.
            return executeHttpRequest(getCustomerTermsFromCnsRequest(eid, true, "fr"));
        }

        throw sx;
    }

    /**
     * Requests latest (current) CNS customer terms.
     *
     * @param eid a valid eID
     * @return latest terms.
     */
    public CustomerTerms requestLatestCnsCGU(String eid) throws IOException {
        // Up to four attempts, each later step running only on a non-200. Step 1: on 401, refresh
        // the token and repeat the first request; otherwise try the French fallback. Step 2: if
        // WWW-Authenticate reports UNKNOWN_USER, retry with the citizen header; otherwise French
        // fallback. Step 3: French fallback. Step 4: give up with CNSServiceException.
        return RoutineExecutor.execute(getCustomerTermsFromCnsRequest(eid, false, ResourcesUtils.getCurrentLanguage(CNSValidatorApp.getContext())), this::executeHttpRequest)
                .nextWhen(s -> s.code() != 200,  s -> {
                    // Example: 401 leads to refresh and retry, which returns UNKNOWN_USER; step 2
                    // resends with the header, gets language-not-found; step 3 fetches French
                    // terms, returning 200 for parsing.
                    if (s.code() == 401) {
                        refreshToken();
                        return executeHttpRequest(getCustomerTermsFromCnsRequest(eid, false, ResourcesUtils.getCurrentLanguage(CNSValidatorApp.getContext())));
                    }

                    return fallbackLatestCnsCGU(s, eid, false);
                })
                .nextWhen(s -> s.code() != 200, s -> {
                    if (TextUtil.textContains(s.header(HEADER_WWW_AUTHENTICATE), HEADER_VALUE_UNKNOWN_USER)) {
                        return executeHttpRequest(getCustomerTermsFromCnsRequest(eid, true, ResourcesUtils.getCurrentLanguage(CNSValidatorApp.getContext())));
                    }

                    return fallbackLatestCnsCGU(s, eid, false);
                })
                .nextWhen(s -> s.code() != 200, s -> {
                    return fallbackLatestCnsCGU(s, eid, false);
                })
                .nextWhen(s -> s.code() != 200, s -> {
                    throw new CNSServiceException(s);
                })
                .next(this::getLatestCustomerTerms)
                .get();
    }

    /**
     * GETs <rest>/<CNS terms>/<version id>/<content> in the given language; terms must be
     * non-null, since toString is called on it.
     */
    private Request getCNSCGUContentRequest(Integer terms, String lang) throws IOException {
        return ServiceUtils.buildGetRequest(true).url(
                ServiceUtils.buildUrl(
                        getString(R.string.url_path_rest),
                        getString(R.string.url_path_cns_customer_terms),
                        terms.toString(),
                        getString(R.string.url_path_content)
                ).addQueryParameter("language", lang).build()
        ).build();
    }

    /**
     * Mirrors fallbackLatestCnsCGU for the content endpoint: only language-not-found is retried,
     * in French.
     */
    private Response fallbackCNSCGUContentRequest(Response s, Integer terms) throws IOException {
        final CNSServiceException sx = new CNSServiceException(s);
        if (CNSServiceException.getKnownError(sx) == CNSServiceException.KnownError.CUSTOMER_TERMS_LANGUAGE_NOT_FOUND) {
            return executeHttpRequest(getCNSCGUContentRequest(terms, "fr"));
        }

        throw sx;
    }

    /**
     * Requests latest CGU HTML content.
     *
     * @param latest latest CGU - see {@link #requestLatestCnsCGU(String)}.
     * @return a URI pointing to the stored HTML content
     */
    public Uri requestCNSCGUContent(final CustomerTerms latest) throws IOException {
        // The current language is tried first, French second, and any other status or a second
        // failure throws.
        return RoutineExecutor.execute(getCNSCGUContentRequest(latest.getCustomerTermVersionId(), ResourcesUtils.getCurrentLanguage(CNSValidatorApp.getContext())), this::executeHttpRequest)
                .nextWhen(s -> s.code() != 200,  s -> fallbackCNSCGUContentRequest(s, latest.getCustomerTermVersionId()))
                .nextWhen(s -> s.code() != 200, s -> {
                    throw new CNSServiceException(s);
                })
                .next(s -> {
                    // Content is kept per version under files/terms/<id>; the directory is deleted
                    // and recreated so stale files from an earlier download of the same version
                    // never remain.
                    final File terms = new File(CNSValidatorApp.getContext().getFilesDir(), "terms/" + latest.getCustomerTermVersionId().toString());
                    IOUtil.deleteDirectory(terms);
                    // mkdirs returns false if the directory could not be made, and the failure is
                    // reported before any file is written.
                    if (!terms.mkdirs()) {
                        throw new CNSServiceException("Could not create content dir");
                    }
                    final File content = new File(terms, "content.html");
                    ObjectUser.useNonNull(s.body(), b -> IOUtil.writeText(
                            new FileOutputStream(content),
                            b.string().replace(
                                    "charset=windows-1252", // CAUTION: Rewrites the charset declared in the CGU content.
                                    "charset=windows-utf8"
                            )
                    ));
                    // A file: URI of the stored HTML is returned, not the markup itself.
                    return Uri.parse(content.toURI().toString());
                })
                .get();
    }

    /**
     * POSTs the ACCEPT action to citizens/<eid>/<CNS terms>/<version id>.
     */
    private Request getAcceptCNSCustomerTermsRequest(String eid, Integer terms) throws IOException {
        return ServiceUtils.buildPostRequest(
                true,
                new ServiceUtils.JSONBodyField[]{ServiceUtils.jsonField("customerTermsManagementAction", "ACCEPT")}
        ).url(
                ServiceUtils.buildUrl(
                        getString(R.string.url_path_citizens),
                        eid,
                        getString(R.string.url_path_cns_customer_terms),
                        terms.toString()
                ).build()
        ).build();
    }

    /**
     * Accepts CNS customer terms (actual CGU).
     *
     * @param latest latest CNS CGU
     */
    public boolean acceptCNSCustomerTerms(CustomerTerms latest) throws IOException {
        // The citizen id comes from the stored SSN, so this needs a logged-in account and throws
        // before sending when none exists.
        return RoutineExecutor.execute(getAcceptCNSCustomerTermsRequest(getInstance().requireAccount().getSsn(), latest.getCustomerTermVersionId()), this::executeHttpRequest)
                .nextWhen(s -> s.code() != 200, s -> {
                    throw new CNSServiceException(s);
                })
                .next(s -> true)
                .get();
    }

    /**
     * Single attempt with no 401 refresh or language fallback, unlike requestLatestCnsCGU.
     */
    public CustomerTerms requestLatestEsanteCGU(String ssn) throws IOException {
        return RoutineExecutor.execute(getCustomerTermsFromEsanteRequest(ssn), this::executeHttpRequest)
                .nextWhen(s -> s.code() != 200,  s -> {
                    throw new CNSServiceException(s);
                })
                .next(this::getLatestCustomerTerms)
                .get();
    }

    /**
     * Downloads the eSanté terms PDF from a full URL taken from resources, not one built from path
     * segments, and hands it to generatePdfContent with files/esante_terms as its target
     * directory.
     */
    public DocumentContentDescriptor requestEsanteCGUContent() throws IOException {
        return RoutineExecutor.execute(ServiceUtils.buildGetRequest()
                .url(HttpUrl.parse(getString(R.string.url_esante_customer_terms_doc)))
                .header("Accept", "application/pdf").build(),
                this::executeHttpRequest
        )
                .nextWhen(s -> s.code() != 200,  s -> {
                    throw new CNSServiceException(s);
                })
                .next(s -> generatePdfContent(new File(CNSValidatorApp.getContext().getFilesDir(), "esante_terms"), s))
                .get();
    }

    /**
     * Same ACCEPT body as the CNS variant, sent to the eSanté terms path for the given citizen.
     */
    private Request getAcceptEsanteCustomerTermsRequest(String cnsId, Integer terms) throws IOException {
        return ServiceUtils.buildPostRequest(
                false,
                new ServiceUtils.JSONBodyField[]{ServiceUtils.jsonField("customerTermsManagementAction", "ACCEPT")}
        ).url(
                ServiceUtils.buildUrl(
                        getString(R.string.url_path_citizens),
                        cnsId,
                        getString(R.string.url_path_esante_customer_terms),
                        terms.toString()
                ).build()
        ).build();
    }

    /**
     * Accepts E-Sante customer terms.
     *
     * @param ssn the citizen identifier, the path segment of the request
     * @param latest latest E-Sante CGU
     */
    public boolean acceptEsanteCustomerTerms(String ssn, CustomerTerms latest) throws IOException {
        // Unlike acceptCNSCustomerTerms, the citizen id is passed by the caller, so no logged-in
        // account is read here.
        return RoutineExecutor.execute(getAcceptEsanteCustomerTermsRequest(ssn, latest.getCustomerTermVersionId()), this::executeHttpRequest)
                .nextWhen(s -> s.code() != 200, s -> {
                    throw new CNSServiceException(s);
                })
                .next(s -> true)
                .get();
    }

    /**
     * Perform logout. Will remove all account preferences.
     */
    public boolean logout() {
        // All removals go into one editor, and the finally block commits whatever was removed even
        // if a removal throws; the method returns true in every case.
        final SharedPreferences.Editor edit = mainPrefs.edit();
        try {
            for (String pref : accountPrefs) {
                edit.remove(pref);
            }
        } catch (Exception x) {
            CNSLog.w(x);
        } finally {
            edit.commit();
        }
        return true;
    }

    /**
     * Requires a logged-in account for the refresh token, so requireAccount throws here when there
     * is none; the fields are sent with grant_type refresh_token.
     */
    private Request getTokenRefreshRequest() throws IOException {
        return ServiceUtils.buildPostRequest(
                false,
                new ServiceUtils.URLBodyField[]{
                        ServiceUtils.urlField("refresh_token", requireAccount().getRefreshToken()),
                        ServiceUtils.urlField("grant_type", "refresh_token")
                }
        ).url(
                ServiceUtils.makeUrl(
                        getString(R.string.url_path_refresh_token)
                )
        ).build();
    }

    /**
     * Refreshes current token.
     */
    public void refreshToken() throws IOException {
        // The new tokens are saved under the SSN already stored, keeping the account identity
        // while replacing its tokens.
        RoutineExecutor.execute(getTokenRefreshRequest(), this::executeHttpRequest)
                .nextWhen(s -> s.code() != 200,  s -> {
                    throw new CNSServiceException(s);
                })
                .next(s -> {
                    saveToken(requireAccount().getSsn(), bodyObject(s));
                    return void.class;
                });
    }

    //
    // Activation
    //

    private HttpUrl getValidateQrCodeUrl(String ssn) {
        // Shared by the request builder and validateQrCode's cookie lookup, so both use the same
        // URL and the cookie set by the response can be found.
        return ServiceUtils.makeUrl(
                getString(R.string.url_path_citizens),
                ssn,
                getString(R.string.url_path_qr_activation)
        );
    }

    private Request getValidateQrCodeRequest(String ssn, String code) throws IOException {
        // Binds the scanned QR code to this device through the app UUID, which the later
        // activation requests also send.
        return ServiceUtils.buildPostRequest(
                false,
                new ServiceUtils.JSONBodyField[]{
                        ServiceUtils.jsonField("qrCodeValue", code),
                        ServiceUtils.jsonField("deviceOwnerSsn", ssn),
                        ServiceUtils.jsonField("deviceUuid", CNSValidatorApp.getAppUUID())
                }
        ).url(getValidateQrCodeUrl(ssn)).build();
    }

    /**
     * Starts an activation: the JSESSIONID cookie from the QR response is captured into the
     * returned process and applied at once, so follow-up activation calls join the same server
     * session.
     */
    public ActivationProcess validateQrCode(String ssn, String code) throws IOException {
        return RoutineExecutor.execute(getValidateQrCodeRequest(ssn, code), this::executeHttpRequest)
                .nextWhen(s -> s.code() != 200,  s -> {
                    throw new CNSServiceException(s);
                })
                .next(s -> {
                    // The process is only returned, not persisted; the caller must call
                    // saveActivationProcess for currentActivation and the requireActivation-based
                    // calls to find it.
                    final ActivationProcess ret = new ActivationProcess(
                            false, ssn,
                            getCookie(getValidateQrCodeUrl(ssn), COOKIE_JSESSIONID),
                            bodyObject(s)
                    );
                    // useCookie is called only when a cookie was found; without one the process is
                    // still returned.
                    ObjectUser.useNonNull(ret.getjSessionCookie(), jc -> useCookie(jc));
                    try {
                        sendPushToken(ssn);
                    } catch (IOException iox) {
                        // A failed push token registration does not fail the activation.
                        CNSLog.w(iox);
                    }
                    return ret;
                })
                .get();
    }

    /**
     * Stores the process as JSON under PREF_CURRENT_ACTIVATION; the synchronous commit means
     * currentActivation sees it as soon as this returns.
     */
    public void saveActivationProcess(ActivationProcess activationProcess) {
        mainPrefs.edit().putString(PREF_CURRENT_ACTIVATION, activationProcess.toJsonObject().toString()).commit();
    }

    public void deleteCurrentActivation() {
        // Removing the sticky cookie together with the stored process keeps a finished or
        // cancelled activation's session from leaking into later requests.
        removeStickyCookie(COOKIE_JSESSIONID);
        mainPrefs.edit().remove(PREF_CURRENT_ACTIVATION).commit();
    }

    private Request getSendPushTokenRequest(String ssn, String token) throws IOException {
        // POSTs the token to citizens/<ssn>/<push token> for that citizen.
        return ServiceUtils.buildPostRequest(
                false,
                new ServiceUtils.JSONBodyField[]{ServiceUtils.jsonField("token", token)}
        ).url(
                ServiceUtils.makeUrl(
                        getString(R.string.url_path_citizens),
                        ssn,
                        getString(R.string.url_path_push_token)
                )
        ).build();
    }

    /**
     * Sends the current FCM push token.
     *
     * @return true if the token has been sent successfully
     */
    public boolean sendPushToken(String ssn) throws IOException {
        // Any 2xx counts as success here, unlike the login and terms calls, which accept only 200.
        return RoutineExecutor.execute(getSendPushTokenRequest(ssn, NotificationService.getPrefCurrentFcmToken()), this::executeHttpRequest)
                .nextWhen(s -> !s.isSuccessful(), s -> {
                    throw new CNSServiceException(s);
                })
                .next(s -> true)
                .get();
    }

    /**
     * Uploads the zip as multipart part "documents" named compressed.zip. manualValidation is "1"
     * or "0" from the process, and documentType is the enum constant name, e.g. PASSPORT.
     */
    private Request getSendIdDocumentsRequest(File archive, ActivationProcess active, ActivationDocumentType type) throws IOException {
        return ServiceUtils.buildPostRequest(
                new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("documents", "compressed.zip", RequestBody.create(archive, MediaType.get("application/zip")))
                        .build()
        ).url(
                ServiceUtils.buildUrl(
                        getString(R.string.url_path_citizens),
                        active.getSsn(),
                        getString(R.string.url_path_account_activations),
                        active.getAccountActivationProcessId(),
                        getString(R.string.url_path_identity_documents)
                ).addQueryParameter("manualValidation", active.isManualActivation() ? "1" : "0")
                        .addQueryParameter("deviceUuid", CNSValidatorApp.getAppUUID())
                        .addQueryParameter("documentType", type.name())
                        .build()
        ).build();
    }

    public boolean sendIdDocuments(File archive, ActivationProcess active, ActivationDocumentType type) throws IOException {
        // The activation's session cookie is applied before the upload so the server links the
        // documents to the session opened by validateQrCode.
        ObjectUser.useNonNull(active.getjSessionCookie(), jc -> useCookie(jc));
        return RoutineExecutor.execute(getSendIdDocumentsRequest(archive, active, type), this::executeHttpRequest)
                // CAUTION: Refused documents ("UNREADABLE_IDENTITY_DOCUMENT") yield false instead of an exception.
                .nextWhen(s -> !s.isSuccessful(), s -> {
                    // The error code is read from the wrapped response; a case-insensitive match
                    // on UNREADABLE_IDENTITY_DOCUMENT passes the failed response on, and any other
                    // code throws.
                    final CNSServiceException sx = new CNSServiceException(s);
                    if (!ERROR_CODE_UNREADABLE_IDENTITY_DOCUMENT.equalsIgnoreCase(sx.code())) {
                        throw sx;
                    }
                    return s;
                })
                .next(Response::isSuccessful)
                .get();
    }

    private Request getActivationStatusRequest(ActivationProcess active) throws IOException {
        return ServiceUtils.buildGetRequest().url(
                ServiceUtils.buildUrl(
                        getString(R.string.url_path_citizens),
                        active.getSsn(),
                        getString(R.string.url_path_account_activations),
                        active.getAccountActivationProcessId(),
                        getString(R.string.url_path_identity_validation_status)
                ).addQueryParameter("deviceUuid", CNSValidatorApp.getAppUUID()).build()
        ).build();
    }

    /**
     * Status is read for the stored activation; requireActivation throws if none was saved.
     */
    public ActivationStatus requestCurrentActivationStatus() throws IOException {
        // CAUTION: This request IS a sticky one.
        setStickyCookie(COOKIE_JSESSIONID);
        // The sticky cookie is set before the request is built and sent, so the call carries the
        // activation session.
        return RoutineExecutor.execute(getActivationStatusRequest(requireActivation()), this::executeHttpRequest)
                .nextWhen(s -> !s.isSuccessful(), s -> {
                    throw new CNSServiceException(s);
                })
                .next(s -> new ActivationStatus(bodyObject(s)))
                .get();
    }

    private Request getOtpForCurrentActivationRequest(ActivationProcess active) throws IOException {
        return ServiceUtils.buildGetRequest().url(
                ServiceUtils.buildUrl(
                        getString(R.string.url_path_citizens),
                        active.getSsn(),
                        getString(R.string.url_path_account_activations),
                        active.getAccountActivationProcessId(),
                        getString(R.string.url_path_otp)
                ).addQueryParameter("deviceUuid", CNSValidatorApp.getAppUUID()).build()
        ).build();
    }

    public boolean requestOtpForCurrentActivation() throws IOException {
        // Asks the server to issue an OTP for the stored activation through a GET on its otp path;
        // any 2xx returns true.
        return RoutineExecutor.execute(getOtpForCurrentActivationRequest(requireActivation()), this::executeHttpRequest)
                .nextWhen(s -> !s.isSuccessful(), s -> {
                    throw new CNSServiceException(s);
                })
                .next(s -> true)
                .get();
    }

    private Request getValidateOtpForCurrentActivationRequest(String otp, ActivationProcess active) throws IOException {
        // POSTs the confirmation code to the same otp path used by requestOtpForCurrentActivation,
        // with the device UUID.
        return ServiceUtils.buildPostRequest(new ServiceUtils.JSONBodyField[]{
                ServiceUtils.jsonField("confirmationCode", otp),
                ServiceUtils.jsonField("deviceUuid", CNSValidatorApp.getAppUUID())
        }).url(
                ServiceUtils.makeUrl(
                        getString(R.string.url_path_citizens),
                        active.getSsn(),
                        getString(R.string.url_path_account_activations),
                        active.getAccountActivationProcessId(),
                        getString(R.string.url_path_otp)
                )
        ).build();
    }

    public boolean validateOtpForCurrentActivation(String otp) throws IOException {
        // Validates the OTP issued by requestOtpForCurrentActivation; a non-2xx throws, so false
        // is never returned.
        return RoutineExecutor.execute(getValidateOtpForCurrentActivationRequest(otp, requireActivation()), this::executeHttpRequest)
                .nextWhen(s -> !s.isSuccessful(), s -> {
                    throw new CNSServiceException(s);
                })
                .next(s -> true)
                .get();
    }

    private Request getSetPasswordRequest(String password, ActivationProcess active) throws IOException {
        // Sends the chosen password with the device UUID to the activation's password path.
        return ServiceUtils.buildPostRequest(new ServiceUtils.JSONBodyField[]{
                ServiceUtils.jsonField("password", password),
                ServiceUtils.jsonField("deviceUuid", CNSValidatorApp.getAppUUID())
        }).url(
                ServiceUtils.makeUrl(
                        getString(R.string.url_path_citizens),
                        active.getSsn(),
                        getString(R.string.url_path_account_activations),
                        active.getAccountActivationProcessId(),
                        getString(R.string.url_path_password)
                )
        ).build();
    }

    public boolean setCurrentActivationPassword(String password) throws IOException {
        // Sets the password on the stored activation; throws with no saved activation or on any
        // non-2xx.
        return RoutineExecutor.execute(getSetPasswordRequest(password, requireActivation()), this::executeHttpRequest)
                .nextWhen(s -> !s.isSuccessful(), s -> {
                    throw new CNSServiceException(s);
                })
                .next(s -> true)
                .get();
    }

    /**
     * The constant name is sent as the documentType query value by sendIdDocuments, so renaming a
     * constant changes what the server receives.
     */
    public enum ActivationDocumentType {
        ID_CARD, PASSPORT
    }
}
