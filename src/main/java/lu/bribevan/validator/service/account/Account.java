/*
 * Holds one signed-in citizen's identifier, tokens, token type and due value, and the accepted
 * terms versions, all final and set once by the constructor, so an instance never changes after it
 * is read.
 */
package lu.bribevan.validator.service.account;

/**
 * The signed-in citizen, as AccountService.currentAccount reads it from the private preferences.
 */
public final class Account {
    private final String ssn;
    private final String accessToken;
    private final String refreshToken;
    private final String tokenType;
    private final long tokenDue;
    private final String acceptedCnsCguVersion;
    private final String acceptedEsanteCguVersion;

    public Account(String ssn, String accessToken, String refreshToken, String tokenType, long tokenDue,
                   String acceptedCnsCguVersion, String acceptedEsanteCguVersion) {
        this.ssn = ssn;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.tokenType = tokenType;
        this.tokenDue = tokenDue;
        this.acceptedCnsCguVersion = acceptedCnsCguVersion;
        this.acceptedEsanteCguVersion = acceptedEsanteCguVersion;
    }

    public String getSsn() {
        return ssn;
    }

    /**
     * DocumentsTest reads this before and after a forced expiry and treats a different value as
     * proof that the app replaced the token.
     */
    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
