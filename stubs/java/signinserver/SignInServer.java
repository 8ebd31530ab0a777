// Stand-in for the sign-in servers that the sign-in SDK talks to (the RP authentication page, the
// RP-cookie value, one-time password refresh and RP-cookie logout APIs) and for the OCSP responder
// of their certificate, which cannot be had here. It speaks https on a free port of this machine
// with a certificate of its own CA (one CA a process) and answers OCSP for that certificate.
// The authentication page redirects to the request's redirect_uri with its state, a new one-time
// password (rpotp) and a refresh token (token); the RP-cookie API gives, for a one-time password
// it issued, one cookie value per requested domain made from that password (each password serves
// once); refresh and logout take the refresh token in the JWT the SDK signs with the key whose
// public half came with the authentication request. Anything it did not issue is refused (403).
package signinserver;

import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import localserver.LocalServer;

/**
 * Keeps every one-time password and session only in two in-memory maps, so all sign-ins are lost
 * when an instance stops. The constructor starts listening at once, and createContexts must run
 * before any request can be served, because it makes the server certificate and installs TLS. The
 * CA key and certificate are static, so all instances in one process share a single CA, while each
 * instance gets its own server key and certificate whose OCSP address is its own url() plus /ocsp.
 */
public class SignInServer extends LocalServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final X500Name CA_NAME = new X500Name("CN=Sign-in stand-in CA");
    private static final KeyPair CA_KEYS = rsa();
    private static final X509Certificate CA = certificate(CA_NAME, CA_KEYS.getPublic(), null);

    private X509Certificate certificate;
    /** One-time password -> the refresh token of its sign-in. */
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** Refresh token of each signed-in session -> the public key the app sent with its request. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public SignInServer() throws Exception {
        start();
    }

    @Override
    protected HttpServer create(InetSocketAddress address) throws IOException {
        return HttpsServer.create(address, 0);
    }

    @Override
    protected void createContexts(HttpServer server) throws Exception {
        KeyPair keys = rsa();
        certificate = certificate(new X500Name("CN=127.0.0.1"), keys.getPublic(), url() + "/ocsp");
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), new char[0], new Certificate[] {certificate, CA});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/auth/cgi/rpauthentication", this::authenticate);
        server.createContext("/aif/pub/rule/v1.0/rpcookie-value-return", this::cookieValues);
        server.createContext("/aif/pub/rpapl/v1.0/refresh", this::refresh);
        server.createContext("/aif/pub/rule/v1.0/rpcookie-only-logout", this::logout);
        server.createContext("/ocsp", this::ocsp);
    }

    /** The CA that a run trusts for this server. */
    public static X509Certificate caCertificate() {
        return CA;
    }

    /** How many sign-ins are not logged out. */
    public int sessionCount() {
        return sessions.size();
    }

    private void authenticate(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String redirect = query.get("redirect_uri");
        if (redirect == null || query.get("state") == null || query.get("publickey") == null) {
            send(exchange, 400, "{\"result\":{\"code\":\"4000\"}}");
            return;
        }
        String token = newSecret();
        String password = newSecret();
        sessions.put(token, query.get("publickey"));
        passwords.put(password, token);
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?")
                + "state=" + URLEncoder.encode(query.get("state"), "UTF-8") + "&rpotp=" + password + "&token=" + token);
        send(exchange, 302, "");
    }

    private void cookieValues(HttpExchange exchange) throws IOException {
        JSONObject request = body(exchange);
        String password = request == null ? null : request.optString("rpotp", null);
        JSONArray domains = request == null ? null : request.optJSONArray("domainList");
        if (password == null || domains == null || passwords.remove(password) == null) {
            send(exchange, 403, "{\"result\":{\"code\":\"4003\"}}");
            return;
        }
        try {
            JSONArray values = new JSONArray();
            for (int i = 0; i < domains.length(); i++) {
                String domain = domains.getString(i);
                values.put(new JSONObject().put("domain", domain)
                        .put("value", "g_smt_pasrp=" + cookieValue(password, domain) + "; Path=/; Secure"));
            }
            send(exchange, 200, new JSONObject().put("result", new JSONObject().put("code", "1000"))
                    .put("rpcookieValueList", values).toString());
        } catch (Exception e) {
            send(exchange, 500, "{\"result\":{\"code\":\"5000\"}}");
        }
    }

    private void refresh(HttpExchange exchange) throws IOException {
        String token = signedToken(body(exchange));
        if (token == null) {
            send(exchange, 403, "{\"result\":{\"code\":\"4003\"}}");
            return;
        }
        String password = newSecret();
        passwords.put(password, token);
        send(exchange, 200, "{\"result\":{\"code\":\"1000\"},\"rpotp\":\"" + password + "\"}");
    }

    private void logout(HttpExchange exchange) throws IOException {
        String token = signedToken(body(exchange));
        if (token == null) {
            send(exchange, 403, "{\"result\":{\"code\":\"4003\"}}");
            return;
        }
        sessions.remove(token);
        passwords.values().removeIf(token::equals);
        send(exchange, 200, "{\"result\":{\"code\":\"1000\"}}");
    }

    /** GET /ocsp/{base64 request} or POST /ocsp: GOOD for this server's certificate, UNKNOWN for any other. */
    private void ocsp(HttpExchange exchange) throws IOException {
        try {
            byte[] der;
            if ("POST".equals(exchange.getRequestMethod())) {
                der = exchange.getRequestBody().readAllBytes();
            } else {
                der = Base64.getDecoder().decode(exchange.getRequestURI().getPath().substring("/ocsp/".length()));
            }
            BasicOCSPRespBuilder answer = new BasicOCSPRespBuilder(new RespID(CA_NAME));
            for (Req single : new OCSPReq(der).getRequestList()) {
                CertificateID id = single.getCertID();
                // Only the serial number is compared here, not the issuer name and key hashes that
                // an OCSP CertID also carries. A certificate from another issuer that happens to
                // have the same serial would therefore be answered GOOD.
                answer.addResponse(id, id.getSerialNumber().equals(certificate.getSerialNumber())
                        ? CertificateStatus.GOOD : new UnknownStatus());
            }
            byte[] out = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, answer.build(
                    new JcaContentSignerBuilder("SHA256withRSA").build(CA_KEYS.getPrivate()), null, new Date())).getEncoded();
            exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            // A request that fails to decode or parse gets HTTP 400 with an empty body here. An
            // OCSP responder following the standard instead answers with an encoded OCSP response
            // whose status is malformedRequest.
            send(exchange, 400, "");
        }
    }

    /** The refresh token in the request's signed JWT, when it is a session's and its signature is that session's key. */
    private String signedToken(JSONObject request) {
        try {
            SignedJWT jwt = SignedJWT.parse(request.getString("refresh_token"));
            String token = jwt.getJWTClaimsSet().getStringClaim("token");
            String publicKey = token == null ? null : sessions.get(token);
            if (publicKey == null) {
                return null;
            }
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
            return jwt.verify(new RSASSAVerifier((RSAPublicKey) key)) ? token : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** An 87-character cookie value (the length the SDK's verifyRPCookie takes) from the password and the domain. */
    private static String cookieValue(String password, String domain) throws Exception {
        byte[] seed = (password + "|" + domain).getBytes(StandardCharsets.UTF_8);
        byte[] digest = MessageDigest.getInstance("SHA-512").digest(seed);
        byte[] more = MessageDigest.getInstance("SHA-256").digest(seed);
        byte[] both = new byte[digest.length + more.length];
        System.arraycopy(digest, 0, both, 0, digest.length);
        System.arraycopy(more, 0, both, digest.length, more.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(both).substring(0, 87);
    }

    private static JSONObject body(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String newSecret() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static KeyPair rsa() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The CA itself when ocspUrl is null, else a certificate for 127.0.0.1 that names its OCSP responder. */
    private static X509Certificate certificate(X500Name subject, PublicKey key, String ocspUrl) {
        try {
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(CA_NAME, new BigInteger(64, RANDOM),
                    new Date(now - 86_400_000L), new Date(now + 30 * 86_400_000L), subject, key);
            if (ocspUrl == null) {
                builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            } else {
                builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                        new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
                builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                        AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
            }
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(CA_KEYS.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
