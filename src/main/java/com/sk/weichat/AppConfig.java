/*
 * Holds the server endpoints and connection settings, all derived once from a single API address.
 * The constructor makes that address end with a slash and then appends fixed paths, so every URL
 * is final after construction. The boolean feature flags stay mutable.
 */
package com.sk.weichat;

import java.net.URI;

public class AppConfig {
    public static final String API_ADDRESS = "API_ADDRESS";
    public static final String XMPP_PORT = "XMPP_PORT";
    public static final String XMPP_DOMAIN = "im";

    public boolean privateDomain = false;
    public boolean registerEnabled = true;
    public boolean thirdLoginEnabled = true;
    public boolean imageCodeEnabled = true;

    public final String apiUrl;
    public final String imageCodeUrl;
    public final String verifyTelephoneUrl;
    public final String sendAuthCodeUrl;
    public final String registerUrl;
    public final String smsLoginUrl;
    public final String checkAuthLoginUrl;
    public final String friendsUrl;
    public final String avatarUrl;
    public final String userAgreementUrl;
    public final String privacyPolicyUrl;
    public final String xmppHost;
    public final int xmppPort;

    public AppConfig(String apiAddress, int xmppPort) {
        // Normalizing first keeps paths from gluing onto the last segment: the addresses "a" and
        // "a/" both yield apiUrl "a/", so registerUrl is "a/user/register" either way.
        apiUrl = apiAddress.endsWith("/") ? apiAddress : apiAddress + "/";
        imageCodeUrl = apiUrl + "getImgCode";
        verifyTelephoneUrl = apiUrl + "verify/telephone";
        sendAuthCodeUrl = apiUrl + "basic/randcode/sendSms";
        registerUrl = apiUrl + "user/register";
        smsLoginUrl = apiUrl + "user/smsLogin";
        checkAuthLoginUrl = apiUrl + "auth/checkLogin";
        friendsUrl = apiUrl + "friends/list";
        avatarUrl = apiUrl + "avatar";
        userAgreementUrl = apiUrl + "agreement/user.html";
        privacyPolicyUrl = apiUrl + "agreement/privacy.html";
        // The XMPP host is the host part of the API address. URI.create throws
        // IllegalArgumentException on a malformed address, and getHost returns null when the
        // address has no host part.
        xmppHost = URI.create(apiUrl).getHost();
        this.xmppPort = xmppPort;
    }
}
