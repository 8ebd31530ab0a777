/*
 * Checks whether X.509 certificates have been revoked by asking their OCSP responders, returning 0
 * for valid, 1 for revoked and 2 when no answer could be established. A URL check fetches the
 * server's certificates over HTTPS, builds a chain up to a root found in the device's
 * AndroidCAStore, and checks each certificate against the next one in that chain. Each pair check
 * consults OcspCache, reads the responder URL from the certificate, builds a SHA-1 based request,
 * and sends it. Sending uses HttpURLConnection, or raw socket threads per address family when
 * cleartext is forbidden and the URL is not https. The response's signature and freshness are then
 * checked and the outcome cached. init must run first, because every entry point refuses to work
 * until OcspCache has a cache directory.
 */
package unnamed;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.security.NetworkSecurityPolicy;
import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import com.ixvano.android.ocsplib.exception.OcspLibraryException;
import com.ixvano.android.ocsplib.exception.OcspParameterException;
import com.ixvano.android.ocsplib.exception.OcspRequestException;
import com.ixvano.android.ocsplib.exception.OcspResponseException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateRevokedException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

/**
 * OCSPによる証明書の失効チェックを行うユーティリティクラスです。<br>
 * 証明書チェックの前にinit()で初期化してください。<br>
 * 証明書チェックの結果は、有効または失効が確認できた場合に端末内にキャッシュされます。<br>
 * cleartext通信が許可されていない環境でhttpsではないOCSPレスポンダへ送信する場合は、ソケットで送受信を行います。<br>
 */
public abstract class OcspUtil {
	/**
	 * Computed once at class load from the http.agent property, falling back to "ocsp client". It
	 * is sanitized so that it can be written into a hand-built header line. In the shown code it
	 * is only read through getUserAgent by the socket request builder.
	 */
	public static final String userAgent = sanitizeAgent(System.getProperty("http.agent", "ocsp client"));
	
	// SDK 28未満はプロバイダ"BC"を指定し、28以上はプロバイダを指定しない
	/** 署名検証に使用するプロバイダの名前 */
	public static final String bcProviderName = (Build.VERSION.SDK_INT < 28) ? "BC" : null;
	
	/** コネクションタイムアウト(ms) */
	public static int connectTimeoutMillis = 5000;
	
	/** リードタイムアウト(ms) */
	public static int readTimeoutMillis = 5000;

	/* ===== 以下、ルート証明書関連 ===== */
	/** 証明書操作時のロックオブジェクト */
	public static final Object rootCertLock = new Object();
	/** ルート証明書一覧(サブジェクトDN→エイリアス) */
	public static HashMap<String, String> rootCertificateMap = null;
	/** KeyStore */
	public static KeyStore androidKeyStore = null;

	/* ===== 以下、ソケット送受信関連 ===== */
	public static final Object monitorLock = new Object();
	/** レスポンスを受け取るセッションのオブジェクトの作成数のカウンター */
	public static final AtomicInteger sessionCounter = new AtomicInteger();
	/** レスポンスを受け取るセッションのオブジェクトを保持するマップ */
	public static final ConcurrentHashMap<Integer, ResponseHolder> sessionMap = new ConcurrentHashMap<Integer, ResponseHolder>();

	/**
	 * Shared by the caller of sendOcspOverSocket and the one or two OcspSocketThread instances of
	 * the same session. The caller increments pendingCount before any thread starts, and the
	 * callback decrements it under lock. The caller waits on lock until the callback notifies it,
	 * or until the 10 second wait ends.
	 */
	public static class ResponseHolder {
		/** 受信したレスポンスオブジェクト */
		public OCSPResp response = null;
		/** 発生した例外オブジェクト */
		public OcspRequestException error = null;
		/** 同期させるためのロックオブジェクト */
		public final Object lock = new Object();
		/** 送信中のスレッドのカウント(ソケットIPv4,IPv6で最大2カウント) */
		public int pendingCount = 0;
	}

	/**
	 * スレッドにTrafficStatsのタグが設定されていなければ設定します。
	 * @return shouldClear 通信後にタグをクリアする必要があるか
	 */
	public static boolean beginTrafficTagging() {
		// A tag value of -1 is treated as "no tag set". The method then sets tag 0 and returns
		// true, so that only the code that set the tag clears it afterwards. A tag already set by
		// the calling thread is left alone, and false is returned.
		if (TrafficStats.getThreadStatsTag() == -1) {
			TrafficStats.setThreadStatsTag(0);
			return true;
		}
		return false;
	}

	/**
	 * ocsp通信後にTrafficStatsのタグをクリアします。
	 */
	public static void clearTraffic() {
		// Clears whatever tag the thread carries. Callers in this file guard the call with the
		// flag from beginTrafficTagging, except run(), which tags and clears its own worker thread
		// unconditionally.
		TrafficStats.clearThreadStatsTag();
	}
	/**
	 * HTTP User-Agent に使用する文字列をサニタイズするメソッド
	 * @param agent サニタイズ対象のuser agent
	 * @return サニタイズ後のuser agent
	 */
	public static String sanitizeAgent(String agent) {
		// Keeps characters in the printable ASCII range 0x20 to 0x7E and replaces every other code
		// point with '?'. The builder is created only at the first replaced code point, copying
		// the untouched prefix, so a clean input is returned as the same String object. Example:
		// "ab\tc" becomes "ab?c".
		int codePoint;
		int end = agent.length();
		int offset = 0;
		StringBuilder sanitizedAgent = null;

		while (offset < end) {
			codePoint = agent.codePointAt(offset);
			if (codePoint <= 0x1F || codePoint >= 0x7F) {
				if (sanitizedAgent == null) {
					sanitizedAgent = new StringBuilder();
					sanitizedAgent.append(agent, 0, offset);
				}

				// The enclosing test already put the code point outside 0x20 to 0x7E, so the
				// conditional yields '?'. A surrogate pair is one code point, so it becomes a
				// single '?', not two.
				sanitizedAgent.appendCodePoint(codePoint > 0x1F && codePoint < 0x7F ? codePoint : '?');
			} else if (sanitizedAgent != null) {
				// In this branch the code point is printable ASCII, so it is exactly the single
				// char at offset.
				sanitizedAgent.appendCodePoint(agent.charAt(offset));
			}
			// Advancing by charCount keeps offset on code point boundaries, stepping 2 over a
			// surrogate pair and 1 otherwise.
			offset += Character.charCount(codePoint);
		}
		if (sanitizedAgent == null) {
			return agent;
		}
		return sanitizedAgent.toString();
	}
	
	/**
	 * サーバ証明書の失効チェック(失効していないかの確認)を実行します。<br>
	 * 引数「subject」については「証明書の所有者」の証明書を指定してください。<br>
	 * 引数「issuer」については「subject」を発行した認証局の証明書を指定してください。<br>
	 * 戻り値については証明書が有効な場合は「0」、失効済みの場合は「1」を返却します。<br>
	 * 失効チェックが実行出来ない場合(失効していないことが確認できなかった場合も含む)は「2」を返却します。<br>
	 * 
	 * @param subject 有効性チェック対象の証明書
	 * @param issuer 有効性チェック対象の証明書を発行した認証局の証明書
	 * @param useCache キャッシュを参照する場合はtrue
	 * @param flags 2 を指定すると OCSP 失敗の場合は例外を発行しない
	 * @return 有効性チェック結果(0:有効、1:無効、2:チェック失敗)
	 * @throws OcspParameterException 引数不正時にthrow
	 * @throws OcspRequestException OCSP送信時にthrow
	 * @throws OcspResponseException レスポンス解析時にthrow
	 */
	public static int verifyCert(X509Certificate subject, X509Certificate issuer, boolean useCache, int flags)
			throws OcspParameterException, OcspRequestException, OcspResponseException {
		// Checks one certificate against its issuer in four steps: the cache, the responder URL,
		// the network request, then validation. A cache hit or a missing responder URL returns
		// before any network traffic.
		Tracer.trace("verifyCert() start");
		Tracer.trace("Issuer : " + issuer.getSubjectX500Principal().getName());
		Tracer.trace("Target : " + subject.getSubjectX500Principal().getName());
		Tracer.trace("Target serial : " + subject.getSerialNumber().toString(16));
		Tracer.trace("useCache : " + useCache);

		if (!isInitialized()) {
			Tracer.trace("OcspUtil has not been initialized.");
			throw new OcspParameterException("OcspUtil has not been initialized.");
		}

		// The cache key derives from the subject certificate only. A null key skips the cache
		// lookup, but it is still passed to validateResponse for storing.
		String cacheKey = OcspCache.buildCacheKey(subject);
		int status = 0;
		if (useCache && cacheKey != null) {
			// キャッシュの確認
			int cacheStatus = OcspCache.getCacheStatus(cacheKey);
			// Only 0 (valid) and 1 (revoked) from the cache are final answers. Any other value
			// falls through to a fresh OCSP query.
			if (cacheStatus == 0) {
				Tracer.trace("verifyCert() end");
				return 0;
			}
			if (cacheStatus == 1) {
				Tracer.trace("verifyCert() end");
				return 1;
			}
			Tracer.trace("No valid cache found.");
		}

		// OCSPレスポンダURL取得
		String responderUrl = getOcspResponderUrl(subject);
		// A certificate without an OCSP access location in its Authority Information Access is
		// reported as valid (0), not as 2. Nothing is cached for it.
		if (responderUrl == null) {
			Tracer.trace("No OCSP responder URL. Skip verify.");
			Tracer.trace("verifyCert() end");
			return 0;
		}
		Tracer.trace("OCSP responder URL : " + responderUrl);

		// 送信処理
		OCSPReq request = null;
		try {
			// The request is built inside the try, and separately from sending, so that the catch
			// below can tell whether a resend is possible.
			request = buildOcspRequest(subject, issuer);
			// 応答検証処理
			status = validateResponse(sendRequest(request, responderUrl), issuer.getPublicKey(),
					subject.getSerialNumber().toString(16), cacheKey);
		} catch (OcspLibraryException ex) {
			// Unless flag 2 is given, any library exception from the first attempt (sending, or
			// validating the result) triggers one resend with POST forced. An exception from that
			// second attempt propagates to the caller. With flag 2 the error is only logged, and
			// status keeps its initial 0.
			if (flags != 2) {
				Tracer.trace("Resend request (change method from GET to POST)");
				// A null request means buildOcspRequest itself failed, so there is nothing to
				// resend, and the original exception is rethrown.
				if (request == null) {
					throw ex;
				}
				return validateResponse(sendRequestWithMode(request, responderUrl, true), issuer.getPublicKey(),
						subject.getSerialNumber().toString(16), cacheKey);
			}
			Tracer.trace("FLAG_IGNORE_OCSP_ERROR is set. Ignore error.");
		}

		Tracer.trace("verifyCert() end");
		return status;
	}
	
	/**
	 * サーバ証明書チェーンの失効チェック(失効していないかの確認)を実行します。<br>
	 * 
	 * @param certificates チェック対象の証明書チェーン
	 * @param host 検証対象のホスト
	 * @param useCache キャッシュを参照する場合はtrue
	 * @return 有効性チェック結果(0:有効、1:無効、2:チェック失敗)
	 * @throws OcspParameterException 引数不正時にthrow
	 * @throws OcspRequestException OCSP送信時にthrow
	 * @throws OcspResponseException レスポンス解析時にthrow
	 */
	public static int verifyCertChain(Certificate[] certificates, String host, boolean useCache)
			throws OcspParameterException, OcspRequestException, OcspResponseException {
		// Passes hasFlags false and flags 0. Errors are therefore thrown, and a failed first
		// attempt is retried with POST inside verifyCert.
		return verifyCertChainWithFlag(certificates, host, useCache, 0, false);
	}
	
	/**
	 * サーバ証明書チェーンの失効チェック(失効していないかの確認)を実行します。<br>
	 * 失効チェックはEE証明書→中間証明書→ルートCA証明書の順番で、発行者との組ごとに行います。<br>
	 * 全て有効と判定した場合は「0」を、失効済みの場合は「1」を、チェックが実行出来ない場合は「2」を返却します。<br>
	 * 
	 * @param certificates チェック対象の証明書チェーン
	 * @param host 検証対象のホスト
	 * @param useCache キャッシュを参照する場合はtrue
	 * @param flags 2 を指定すると OCSP 失敗の場合は例外を発行しない
	 * @param hasFlags flagsが指定されているか
	 * @return 有効性チェック結果(0:有効、1:無効、2:チェック失敗)
	 * @throws OcspParameterException 引数不正時にthrow
	 * @throws OcspRequestException OCSP送信時にthrow
	 * @throws OcspResponseException レスポンス解析時にthrow
	 */
	public static int verifyCertChainWithFlag(Certificate[] certificates, String host, boolean useCache, int flags, boolean hasFlags)
			throws OcspParameterException, OcspRequestException, OcspResponseException {
		Tracer.trace("verifyCert(chain) start");
		Tracer.trace("useCache : " + useCache);
		if (hasFlags) Tracer.trace("flag : " + flags);
		// When hasFlags is true, 2 is the only accepted flag value. Any other value is rejected
		// before the initialization check.
		if ((hasFlags) && (flags != 2)) {
			Tracer.trace("Incorrect flag parameter.");
			throw new OcspParameterException("Incorrect flag parameter.");
		}

		if (!isInitialized()) {
			Tracer.trace("OcspUtil has not been initialized.");
			throw new OcspParameterException("OcspUtil has not been initialized.");
		}

		if (certificates == null || certificates.length == 0) {
			Tracer.trace("Certificate chain is null or length 0.");
			throw new OcspParameterException("Certificate chain is null or length 0.");
		}

		// certificates から重複を除いたリストを生成
		LinkedHashSet<Certificate> set = new LinkedHashSet<Certificate>(Arrays.asList(certificates));
		// LinkedHashSet drops duplicate certificates (by Certificate.equals) while keeping
		// first-seen order, so the first certificate stays the start of the chain. Example: [L, I,
		// I] becomes [L, I].
		Certificate[] uniqueCertificates = set.toArray(new Certificate[0]);
		// 証明書チェーンの生成
		List<X509Certificate> chain = buildCertificateChain(uniqueCertificates);
		// A null chain means no installed root was reached. This is reported as 2 without any OCSP
		// traffic, and no exception is thrown even without flag 2.
		if (chain == null) {
			Tracer.trace("Failed to generate certificate chain.");
			return 2;
		}

		int status = 0;
		// Checks each certificate against the next one as its issuer, stopping at the first
		// non-zero result. buildCertificateChain always returns at least two entries, so at least
		// one check runs. Example: for [L, I, R] the pairs are (L, I) then (I, R), and R itself is
		// never queried.
		for (int i = 0; i < chain.size() - 1; i++) {
			if (status != 0) {
				break;
			}
			status = verifyCert(chain.get(i), chain.get(i + 1), useCache, flags);
		}

		Tracer.trace("verifyCert(chain) end");
		return status;
	}
	
	/**
	 * 任意のURLのサーバ証明書失効チェック(失効していないかの確認)を実行します。<br>
	 * URLのプロトコルがhttpsの場合のみ検証を実行します。それ以外は0を返します。<br>
	 * @param bURL 検証対象のURL
	 * @param useCache キャッシュを参照する場合はtrue
	 * @return 有効性チェック結果(0:有効、1:無効、2:チェック失敗)
	 * @throws OcspParameterException 引数不正時にthrow
	 * @throws OcspRequestException OCSP送信時にthrow
	 * @throws OcspResponseException レスポンス解析時にthrow
	 */
	public static int verifyUrl(String bURL, boolean useCache)
			throws OcspParameterException, OcspRequestException, OcspResponseException {
		return verifyUrlWithFlag(bURL, useCache, 0, false);
	}
	
	/**
	 * 任意のURLのサーバ証明書失効チェック(失効していないかの確認)を実行します。<br>
	 * URLのプロトコルがhttpsの場合のみ検証を実行します。それ以外は0を返します。<br>
	 * サーバ証明書の取得時に証明書の失効が検出された場合は1を返します。<br>
	 * @param bURL 検証対象のURL
	 * @param useCache キャッシュを参照する場合はtrue
	 * @param flags 2 を指定すると OCSP 失敗の場合は例外を発行しない
	 * @param hasFlags flagsが指定されているか
	 * @return 有効性チェック結果(0:有効、1:無効、2:チェック失敗)
	 * @throws OcspParameterException 引数不正時にthrow
	 * @throws OcspRequestException OCSP送信時にthrow
	 * @throws OcspResponseException レスポンス解析時にthrow
	 */
	public static int verifyUrlWithFlag(String bURL, boolean useCache, int flags, boolean hasFlags)
			throws OcspParameterException, OcspRequestException, OcspResponseException {
		Tracer.trace("verifyUrl() start");
		Tracer.trace("Target URL : " + bURL);
		Tracer.trace("useCache : " + useCache);
		if (hasFlags) Tracer.trace("flag : " + flags);
		if ((hasFlags) && (flags != 2)) {
			Tracer.trace("Incorrect flag parameter.");
			throw new OcspParameterException("Incorrect flag parameter.");
		}

		if (!isInitialized()) {
			Tracer.trace("OcspUtil has not been initialized.");
			throw new OcspParameterException("OcspUtil has not been initialized.");
		}

		// 指定URLのプロトコルがhttpsの場合のみ失効チェックを実行する
		URL url = null;
		try {
			url = new URL(bURL);
		} catch (MalformedURLException ex) {
			Tracer.trace("URL is malformed. " + ex.getMessage());
			throw new OcspParameterException("URL is malformed.", ex);
		}
		// Non-https URLs return 0 without connecting, since there are no server certificates to
		// check.
		if (!url.getProtocol().equals("https")) {
			Tracer.trace("Target protocol is " + url.getProtocol() + ". Skip verify.");
			return 0;
		}

		Certificate[] certificates = null;
		try {
			// Opening the TLS connection may already fail because of a revoked certificate. The
			// exception's cause chain is inspected below to tell that case apart.
			certificates = fetchServerCertificates(url);
		} catch (OcspRequestException e) {
			// A CertificateRevokedException anywhere in the cause chain gives 1, whatever the
			// flags. Other fetch failures are thrown, or turned into 0 when flag 2 is set.
			if (OcspUtilTypes.exceptionHasCause(e, CertificateRevokedException.class)) {
				Tracer.trace("CertificateRevokedException. " + e.getMessage());
				return 1;
			}
			if (flags != 2) {
				throw e;
			} else {
				Tracer.trace("Failed to get server certificates.");
				Tracer.trace("FLAG_IGNORE_OCSP_ERROR is set. Ignore error.");
				return 0;
			}
		}

		// An empty or null certificate array follows the same flag rule as a failed fetch: throw
		// without flag 2, return 0 with it.
		if (certificates == null || certificates.length == 0) {
			Tracer.trace("Failed to get server certificates. (chain is null or length 0)");
			if (flags != 2) {
				throw new OcspRequestException("Failed to get server certificates. (chain is null or length 0)");
			} else {
				Tracer.trace("FLAG_IGNORE_OCSP_ERROR is set. Ignore error.");
				return 0;
			}
		}
		
		int status = verifyCertChainWithFlag(certificates, url.getHost(), useCache, flags, hasFlags);

		Tracer.trace("verifyUrl() end");
		return status;
	}
	
	/** 
	 * 証明書チェーンの生成処理です。<br>
	 * 先頭の証明書から発行者をたどり、インストール済みのルート証明書に到達するまでチェーンを作成します。<br>
	 * ルート証明書までをたどることができなかった場合、nullを返します。<br>
	 * 
	 * @param certificates 証明書
	 * @return 証明書チェーン(失敗時はnull)
	 */
	public static List<X509Certificate> buildCertificateChain(Certificate[] certificates) {
		// An empty array yields null, which callers treat as a failure to reach a root.
		if (certificates.length == 0) return null;

		// certificates からマップを生成
		HashMap<String, X509Certificate> certificateMap = new HashMap<String, X509Certificate>();
		for (Certificate c : certificates) {
			X509Certificate x = (X509Certificate) c;
			// The same replaceAll normalization is applied at every place a DN becomes a map key
			// or lookup key (here, the start DN, the issuer DN, findRootCertificate and
			// loadRootCertificates). Any change must be made at all of them, or lookups stop
			// matching. If two certificates share a subject DN, the later one in the array
			// replaces the earlier.
			String subjectDN = x.getSubjectX500Principal().getName().replaceAll("[^\\\\], +", ",");
			certificateMap.put(subjectDN, x);
		}

		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		X509Certificate x;
		String targetDN = "";
		// 証明書チェーン作成
		String subjectDN = ((X509Certificate) certificates[0]).getSubjectX500Principal().getName().replaceAll("[^\\\\], +", ",");
		String issuerName;
		for (;;) {
			x = certificateMap.get(subjectDN);

			// The next issuer is neither among the supplied certificates nor an installed root, so
			// the chain cannot be completed.
			if (x == null) {
				// 対象となる証明書が無い
				Tracer.trace("Root certificate not found.");
				return null;
			}

			// targetDN holds the previous certificate's subject. Equality means the previous
			// certificate named itself as issuer without being an installed root. The contains
			// check catches longer loops, such as A issued by B issued by A.
			if (targetDN.equals(subjectDN) || chain.contains(x)) {
				// 自己署名証明書だけどルート証明書じゃない、または発行者が循環している
				Tracer.trace("Root certificate not found.");
				return null;
			}

			// 取得した証明書をチェーンに追加
			chain.add(x);

			// 次に発行者を検索する
			issuerName = x.getIssuerX500Principal().getName().replaceAll("[^\\\\], +", ",");
			targetDN = subjectDN;
			subjectDN = issuerName;

			// 発行者がインストール済みのルート証明書であればチェーンを終了する
			X509Certificate rootX = findRootCertificate(x);
			if (rootX != null) {
				Tracer.trace("Root certificate found. DN : " + rootX.getSubjectX500Principal().getName());
				chain.add(rootX);
				break;
			}
		}
		return chain;
	}
	
	/** 
	 * インストールされたルート証明書から発行者の証明書を返します
	 * @param cert 対象の証明書
	 * @return X509Certificate ルート証明書(見つからない場合はnull)
	 */
	public static X509Certificate findRootCertificate(X509Certificate cert) {
		X509Certificate rootX = null;

		// 発行者DNを生成
		String issuerName = cert.getIssuerX500Principal().getName().replaceAll("[^\\\\], +", ",");

		// CA 証明書一覧初期化
		loadRootCertificates();
		// The map reference is read after loadRootCertificates returns. It stays null when loading
		// failed, in which case no root is ever found and chain building returns null.
		HashMap<String, String> map = rootCertificateMap;
		if (map != null && androidKeyStore != null) {
			try {
				String certAlias = map.get(issuerName);
				if (certAlias != null) {
					rootX = (X509Certificate) androidKeyStore.getCertificate(certAlias);
				}
			} catch (KeyStoreException e) {
				Tracer.trace("Failed to get root certificate. KeyStoreException : " + e.getMessage());
			}
		}
		return rootX;
	}
	
	/** 
	 * サーバに接続してサーバ証明書を取得します。 <br>
	 * 
	 * @param url チェック対象のサーバ(https)
	 * @return サーバ証明書
	 * @throws OcspRequestException サーバ証明書が取得できなかった時にthrow
	 */
	public static Certificate[] fetchServerCertificates(URL url)
			throws OcspRequestException {
		boolean shouldClear = beginTrafficTagging();
		Certificate[] certificates = null;

		HttpsURLConnection con = null;
		try {
			// The connection is wrapped by FirebasePerfUrlConnection.instrument. The cast to
			// HttpsURLConnection relies on the caller having checked for the https scheme.
			con = (HttpsURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
			// With redirects disabled, the certificates come from the host named in the URL, not
			// from a redirect target.
			con.setInstanceFollowRedirects(false);
			con.setConnectTimeout(getConnectTimeoutMillis());
			Tracer.trace("Get server certificates connect timeout : " + con.getConnectTimeout());
			con.setReadTimeout(getReadTimeoutMillis());
			Tracer.trace("Get server certificates read timeout : " + con.getReadTimeout());

			Tracer.trace("Connect to server to get certificates. (HttpsURLConnection)");
			// connect() performs the TLS handshake, and getServerCertificates may only be called
			// on a connected instance. A handshake failure surfaces as an IOException, which is
			// wrapped with its cause kept for the revocation check in verifyUrlWithFlag.
			con.connect();
			certificates = con.getServerCertificates();
		} catch (IOException ex) {
			Tracer.trace("Failed to get server certificates. " + ex.getMessage());
			throw new OcspRequestException("Failed to get server certificates.", ex);
		} finally {
			// The connection is disconnected and the traffic tag cleared even when the handshake
			// failed. The tag is cleared only if this call set it.
			if (con != null) {
				con.disconnect();
			}
			if (shouldClear) {
				clearTraffic();
			}
		}

		return certificates;
	}
	
	/** 署名検証用のビルダー(プロバイダ名がnullの場合は既定のプロバイダを使用) */
	private static JcaContentVerifierProviderBuilder verifierProviderBuilder() {
		JcaContentVerifierProviderBuilder builder = new JcaContentVerifierProviderBuilder();
		// Below SDK 28 the "BC" provider is named explicitly; from 28 on, the default JCA provider
		// lookup is used.
		return bcProviderName != null ? builder.setProvider(bcProviderName) : builder;
	}

	/** 認証局の公開鍵で署名され、OCSP署名用途を持つ証明書であるか判定します */
	private static boolean isDelegatedResponder(X509CertificateHolder holder, PublicKey key)
			throws OperatorCreationException, CertException {
		// A certificate without extensions cannot carry an extended key usage, so it is not a
		// delegated responder.
		if (holder.getExtensions() == null) {
			return false;
		}
		ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(holder.getExtensions());
		// Both conditions must hold: the certificate allows OCSP signing, and its own signature
		// verifies with key, the issuing CA's public key. The signature check runs only when the
		// key usage test passed.
		return eku != null && eku.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
				&& holder.isSignatureValid(verifierProviderBuilder().build(key));
	}

	/** 
	 * OCSPレスポンダから取得されたレスポンスの署名チェックと、証明書の状態判定を行います。<br>
	 * 
	 * @param rsp OCSPレスポンダから取得されたレスポンス
	 * @param key OCSPレスポンスを生成した認証局の公開鍵
	 * @param subjectSerial 検証対象の証明書のシリアル番号(16進)
	 * @param certKey 証明書のキャッシュのキー
	 * @return 有効性チェック結果(0:有効、1:無効、2:チェック失敗)
	 * @throws OcspResponseException レスポンス解析時にthrow
	 */
	public static int validateResponse(OCSPResp rsp, PublicKey key, String subjectSerial, String certKey) throws OcspResponseException{
		// A null response has nothing to check, so it is an error rather than status 2.
		if(rsp == null){
			Tracer.trace("No OCSP response found.");
			throw new OcspResponseException("No OCSP response found.");
		}

		// In the OCSP response format, status 0 means successful. Any other status (such as
		// malformed request or try later) carries no certificate status, so it is thrown before
		// the body is read.
		if (rsp.getStatus() != 0) {
			Tracer.trace("OCSP response exception found. Status : " + rsp.getStatus());
			throw new OcspResponseException("OCSP response exception found. Status : " + rsp.getStatus());
		}

		try {
			// For a successful response the body is expected to be the basic OCSP type. The cast
			// assumes that form.
			BasicOCSPResp ocspResponse = (BasicOCSPResp) rsp.getResponseObject();
			// 署名の検証を行う
			boolean verify = false;

			X509CertificateHolder[] certHolders = ocspResponse.getCerts();

			// Embedded certificates are tried first. Only those that pass isDelegatedResponder may
			// verify the response, and the first one that does ends the search.
			if (certHolders.length != 0) {
				// 証明書が含まれている場合は、認証局が発行したOCSP署名用の証明書から検証
				for (X509CertificateHolder certHolder : certHolders) {
					if (!isDelegatedResponder(certHolder, key)) {
						continue;
					}
					verify = ocspResponse.isSignatureValid(verifierProviderBuilder()
							.build(certHolder));
					if (verify) {
						break;
					}
				}
			}
			// If no embedded certificate verified the response, the CA's own key is tried, for
			// responses signed directly by the issuer.
			if (!verify) {
				// 証明書で検証できない場合は、引数から検証
				verify = ocspResponse.isSignatureValid(verifierProviderBuilder()
						.build(key));
			}

			if (!verify) {
				// ocsp の署名と合わない
				Tracer.trace("OCSP response signature is incorrect.");
				throw new OcspResponseException("OCSP response signature is incorrect.");
			}

			// A response may cover several certificates, so the entry whose serial matches the
			// subject is selected. With exactly one entry, that entry must match or the response
			// is rejected.
			SingleResp[] singleRespondResponseArray = ocspResponse.getResponses();
			SingleResp singleRespondResponse = null;
			// シリアル一致するOCSPレスポンスを取得する。
			if (singleRespondResponseArray == null || singleRespondResponseArray.length == 0) {
				//---- 証明書の有効性が取得できなければ例外スロー
				Tracer.trace("No OCSP response found.");
				throw new OcspResponseException("No OCSP response found.");
			} else if (singleRespondResponseArray.length == 1) {
				//---- 対象証明書のレスポンスのみの場合はそのままOCSPレスポンス取得
				singleRespondResponse = singleRespondResponseArray[0];
				// 対象検証の証明書と、取得した証明書のシリアル番号を比較し、異なれば例外
				if (!subjectSerial.equals(singleRespondResponse.getCertID().getSerialNumber().toString(16))) {
					Tracer.trace("No valid OCSP response found.");
					throw new OcspResponseException("No valid OCSP response found.");
				}
			} else {
				//---- 複数の証明書のレスポンスが含まれる場合はシリアル番号が一致するものだけ処理対象とする
				Tracer.trace("Number of OCSP responses : " + singleRespondResponseArray.length);
				// With several entries, the first one with a matching serial is used, and later
				// duplicates are ignored.
				for (SingleResp item : singleRespondResponseArray) {
					// 対象検証の証明書と、取得した証明書のシリアル番号を比較し、一致すれば、OCSP結果として扱う
					if (subjectSerial.equals(item.getCertID().getSerialNumber().toString(16))) {
						singleRespondResponse = item;
						break;
					}
				}
				if (singleRespondResponse == null) {
					//---- 一致するレスポンスが無ければ例外スロー
					Tracer.trace("No valid OCSP response found.");
					throw new OcspResponseException("No valid OCSP response found.");
				}
			}
			Tracer.trace("OCSP response target certificate serial number : " + singleRespondResponse.getCertID().getSerialNumber().toString(16));

			Date thisUpdate = singleRespondResponse.getThisUpdate();
			Tracer.trace("thisUpdate : " + thisUpdate.toString());
			Date nextUpdate = singleRespondResponse.getNextUpdate();
			if (nextUpdate != null) {
				Tracer.trace("nextUpdate : " + nextUpdate);
				// A nextUpdate already in the past marks the answer as stale, and it is rejected.
				// A response without nextUpdate is accepted without any freshness check, and
				// thisUpdate is only logged.
				if (nextUpdate.before(new Date())) {
					Tracer.trace("OCSP response is expired.");
					throw new OcspResponseException("OCSP response is expired.");
				}
			} else {
				Tracer.trace("nextUpdate : not set");
			}

			// In BouncyCastle, CertificateStatus.GOOD is the null reference, so this identity
			// comparison is what recognizes a good status.
			if (singleRespondResponse.getCertStatus() == CertificateStatus.GOOD) {
				// 証明書がGOOD状態
				Tracer.trace("OCSP status : GOOD");

				// Both definite outcomes are stored under certKey together with the response's
				// update times. Cache hits in verifyCert return these values.
				OcspCache.createCacheFile(certKey, 0, thisUpdate, nextUpdate);
				return 0;

			} else if (singleRespondResponse.getCertStatus() instanceof RevokedStatus) {
				// 証明書がREVOKED状態
				Tracer.trace("OCSP status : Revoked");

				OcspCache.createCacheFile(certKey, 1, thisUpdate, nextUpdate);
				return 1;

			} else {
				// それ以外(UNKNOWN 状態)
				Tracer.trace("OCSP status : " + singleRespondResponse.getCertStatus());
				// An unknown status is not cached, so the next call queries the responder again.
				return 2;
			}

		} catch (OCSPException ex) {
			// Each library failure during parsing or signature checking is mapped to
			// OcspResponseException with the original cause attached.
			Tracer.trace("OCSP response is not valid or signature validation failed. " + ex.getMessage());
			throw new OcspResponseException("OCSP response is not valid or signature validation failed.", ex);
		} catch (CertificateException ex) {
			Tracer.trace("Failed to validate OCSP response signature. " + ex.getMessage());
			throw new OcspResponseException("Failed to validate OCSP response signature.", ex);
		} catch (OperatorCreationException ex) {
			Tracer.trace("Failed to validate OCSP response signature. " + ex.getMessage());
			throw new OcspResponseException("Failed to validate OCSP response signature.", ex);
		} catch (CertException ex) {
			Tracer.trace("Failed to validate OCSP response signature. " + ex.getMessage());
			throw new OcspResponseException("Failed to validate OCSP response signature.", ex);
		}
	}
	
	/** 
	 * OCSPリクエストオブジェクトの生成を行います。
	 * @param subjectCert 証明書
	 * @param issuerCert 認証局の証明書
	 * @return OCSPリクエストオブジェクト
	 * @throws OcspRequestException OCSPリクエスト生成に失敗した場合にthrow
	 */
	public static OCSPReq buildOcspRequest(X509Certificate subjectCert, X509Certificate issuerCert) throws OcspRequestException {
		try {
			OCSPReqBuilder ocspReqGen = new OCSPReqBuilder();

			// The certificate ID uses SHA-1. The responder matches the issuer name hash and key
			// hash, so issuerCert must be the certificate that actually signed subjectCert.
			DigestCalculator digestCalculator = new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1);

			CertificateID certificateId = new CertificateID(
					digestCalculator,
					new X509CertificateHolder(issuerCert.getEncoded()),
					subjectCert.getSerialNumber());

			// One certificate per request, with no nonce or other extensions added.
			ocspReqGen.addRequest(certificateId);

			return ocspReqGen.build();
		} catch (Exception e) {
			Tracer.trace("Failed to generate OCSP request. " + e.getMessage());
			throw new OcspRequestException("Failed to generate OCSP request. ", e);
		}
	}
	
	/** 
	 * OCSPリクエストの送信を行います。<br>
	 * 
	 * @param ocspReq リクエストデータ
	 * @param urlText リクエスト送信先URL
	 * @return OCSPレスポンス
	 * @throws OcspRequestException OCSPリクエスト送信に失敗した場合にthrow
	 */
	public static OCSPResp sendRequest(OCSPReq ocspReq, String urlText)
			throws OcspRequestException {
		// forcePost false lets sendHttpRequest or the socket thread choose GET for short requests.
		return sendRequestWithMode(ocspReq, urlText, false);
	}
	
	/** 
	 * OCSPリクエストの送信を行います。<br>
	 * cleartext通信が許可されておらず、urlのスキームがhttpsでない場合はソケット通信でレスポンスを取得します。<br>
	 * それ以外の場合はHttpURLConnectionでレスポンスを取得します。<br>
	 * 
	 * @param ocspReq リクエストデータ
	 * @param urlText リクエスト送信先URL
	 * @param forcePost trueの場合はPOSTメソッドで送信する
	 * @return OCSPレスポンス
	 * @throws OcspRequestException OCSPレスポンス取得に失敗した場合にthrow
	 */
	public static OCSPResp sendRequestWithMode(OCSPReq ocspReq, String urlText, boolean forcePost)
			throws OcspRequestException {
		URL url;
		try {
			url = new URL(urlText);
		} catch (MalformedURLException ex) {
			Tracer.trace("Failed to send OCSP request. " + ex.getMessage());
			throw new OcspRequestException("Failed to send OCSP request.", ex);
		}

		// HttpURLConnection is used whenever cleartext is permitted or the responder is https. The
		// socket threads are used only for a non-https URL while the platform's network security
		// policy forbids cleartext.
		if (NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted() || "https".equals(url.getProtocol())) {
			Tracer.trace("OCSP request send by HttpURLConnection");
			return sendHttpRequest(ocspReq, urlText, forcePost);
		} else {
			return sendOcspOverSocket(ocspReq, url, forcePost);
		}
	}
	
	/** 
	 * OCSPリクエストの送信を行います。<br>
	 * HttpURLConnectionでレスポンスを取得します。<br>
	 * 
	 * @param ocspReq リクエストデータ
	 * @param urlText リクエスト送信先URL
	 * @param forcePost trueの場合はPOSTメソッドで送信する
	 * @return OCSPレスポンス
	 * @throws OcspRequestException OCSPレスポンス取得に失敗した場合にthrow
	 */
	public static OCSPResp sendHttpRequest(OCSPReq ocspReq, String urlText, boolean forcePost)
			throws OcspRequestException {
		boolean shouldClear = beginTrafficTagging();
		HttpURLConnection con = null;
			try {
				// The encoded request is built, and the URL measured, even when POST is forced. An
				// encoding failure here surfaces as an IOException and is wrapped below.
				String body = encodeRequestUrl(ocspReq);
				// URL長を計算し、POSTかGETを振り分けます。
				URL requestURL = new URL(buildRequestUrl(urlText, body));

				// GET is chosen only when POST is not forced and the full URL, with the encoded
				// request appended, is at most 255 bytes. Example: a 60-byte base, plus "/", plus
				// a 150-byte encoding gives 211 bytes, so GET is used. A 220-byte encoding gives
				// 281 bytes, so POST is used.
				if (!forcePost
						&& measureRequestLength(requestURL.toString()) <= 255) {
					con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(requestURL.openConnection());

					// GET sends no body. The request is carried in the URL path, though the
					// content type header is still set.
					con.setDoOutput(false);
					con.setRequestMethod("GET");
					con.setRequestProperty("Content-Type", "application/ocsp-request");
					con.setRequestProperty("Accept", "application/ocsp-response");
					con.setConnectTimeout(getConnectTimeoutMillis());
					Tracer.trace("OCSP request connect timeout : " + con.getConnectTimeout());
					con.setReadTimeout(getReadTimeoutMillis());
					Tracer.trace("OCSP request read timeout : " + con.getReadTimeout());


					Tracer.trace("Send OCSP GET request.");
					con.connect();
				} else {
					// POST goes to the responder URL itself, without the encoded suffix.
					// setDoOutput(true) makes HttpURLConnection send it as POST.
					con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(urlText).openConnection());

					con.setRequestProperty("Content-Type", "application/ocsp-request");
					con.setRequestProperty("Accept", "application/ocsp-response");
					con.setDoOutput(true);
					con.setConnectTimeout(getConnectTimeoutMillis());
					Tracer.trace("OCSP request connect timeout : " + con.getConnectTimeout());
					con.setReadTimeout(getReadTimeoutMillis());
					Tracer.trace("OCSP request read timeout : " + con.getReadTimeout());


					Tracer.trace("Send OCSP POST request.");
					// getOutputStream opens the connection. The stream is closed before
					// getResponseCode so that the whole DER body is sent first.
					DataOutputStream dataOutputStream = new DataOutputStream(new BufferedOutputStream(con.getOutputStream()));
					dataOutputStream.write(ocspReq.getEncoded());
					dataOutputStream.flush();
					dataOutputStream.close();
				}
				Tracer.trace("OCSP response responseCode : " + con.getResponseCode());
				Tracer.trace("OCSP response Content-Length : " + con.getContentLength());
				Tracer.trace("OCSP response Content-Type : " + con.getContentType());

				// Any code other than 200 is a failure, which verifyCert may answer with a POST
				// resend.
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Tracer.trace("Failed to send OCSP request. response code : " + con.getResponseCode());
					throw new OcspRequestException("Failed to send OCSP request. response code : " + con.getResponseCode());
				}

				InputStream in = con.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				byte[] buffer;
				int readByteSize;

				// Reads in 8 KiB chunks until end of stream. A fresh buffer each time is harmless
				// because only the bytes read are copied into baos.
				for (;;) {
					buffer = new byte[1024 * 8];

					readByteSize = in.read(buffer);
					if (readByteSize < 0) {
						break;
					} else {
						baos.write(buffer, 0, readByteSize);
					}
				}

				in.close();

				// Parsing malformed bytes throws an IOException, which is reported as a send
				// failure, not a response error.
				OCSPResp res = new OCSPResp(baos.toByteArray());

				Tracer.trace("OCSP response status : " + res.getStatus());

				return res;
			} catch (IOException ex) {
				Tracer.trace("Failed to send OCSP request. " + ex.getMessage());
				throw new OcspRequestException("Failed to send OCSP request.", ex);
			} catch (IndexOutOfBoundsException ex) {
				Tracer.trace("Failed to send OCSP request. " + ex.getMessage());
				throw new OcspRequestException("Failed to send OCSP request.", ex);
			} finally {
				if (con != null) {
					con.disconnect();
				}
				if (shouldClear) {
					clearTraffic();
				}
			}
	}
	
	/** 
	 * encodeRequestUrl()で返却された文字列と接続先アドレスを結合し、リクエストURL文字列を生成します。<br>
	 * 
	 * @param base リクエスト先のURL
	 * @param encodedRequest 生成済みのリクエスト文字列
	 * @return 生成したリクエスト文字列をURLに加えた文字列
	 */
	public static String buildRequestUrl(String base, String encodedRequest) {
		final String slash = "/";
		// Avoids a double slash. Example: base ending in "/ocsp" gets "/" plus the request; base
		// ending in "/ocsp/" gets just the request.
		if (base.endsWith(slash)) {
			return base + encodedRequest;
		} else {
			return base + slash + encodedRequest;
		}
	}
	
	/** 
	 * 文字列のUTF-8でのbyte数を返します。<br>
	 * 
	 * @param urlString リクエスト対象文字列
	 * @return リクエスト時のbyte数
	 * @throws IOException リクエスト文字列がnullまたは空の場合はthrow
	 */
	public static int measureRequestLength(String urlString) throws IOException {
		// Empty or null input is rejected as an encoding failure rather than measured as 0.
		if (urlString == null || urlString.length() == 0) {
			throw new IOException("Failed to encode OCSP request.");
		}
			
		// The limit is counted in UTF-8 bytes. For an all-ASCII URL this equals the character
		// count.
		byte[] requestBytes = urlString.getBytes(Charset.forName("UTF-8"));
		int requestByteLength = requestBytes.length;
		Tracer.trace("OCSPRequestByte:" + requestByteLength);
		return requestByteLength;
	}
	
	/** 
	 * リクエストをBase64エンコード後にURLエンコードした文字列を生成します。<br>
	 * 
	 * @param ocspReq リクエストオブジェクト
	 * @return リクエスト文字列
	 * @throws IOException エンコードに失敗した場合はthrow
	 */
	public static String encodeRequestUrl(OCSPReq ocspReq)
			throws IOException {
		// URL に乗せるために、URLエンコードを実行します。
		byte[] bodyEncoded = Base64.encode(ocspReq.getEncoded(),
				Base64.NO_WRAP);
		// Base64 NO_WRAP output contains no line breaks. URLEncoder then turns '+', '/' and '='
		// into three-character escapes, which lengthens the string measured against the GET limit.
		// Example: "AB+C" becomes "AB%2BC".
		String body = URLEncoder.encode(new String(bodyEncoded,
				Charset.forName("UTF-8")), "UTF-8");
		return body;
	}

	public static String getUserAgent() {
		return userAgent;
	}

	/** 
	 * 端末にインストールされたルート証明書のリストを読み込みます。<br>
	 */
	public static void loadRootCertificates() {
		// All access that fills the map happens under rootCertLock, so concurrent first calls load
		// the store only once.
		synchronized (rootCertLock) {

			// Loads only while the map is null. After a success the list is never reloaded; after
			// a failure the map is reset to null, so the next call tries again.
			if (rootCertificateMap == null) {
				rootCertificateMap = new HashMap<String, String>();

				try {
					// A KeyStore must be loaded before its aliases can be listed. Null parameters
					// are used because this store needs no input stream or password.
					androidKeyStore = KeyStore.getInstance("AndroidCAStore");
					androidKeyStore.load(null, null);

					Enumeration<String> aliases = androidKeyStore.aliases();
					Tracer.trace("Load root certificate list ...");
					while (aliases.hasMoreElements()) {
						String alias = aliases.nextElement();

						X509Certificate x = ((X509Certificate) androidKeyStore.getCertificate(alias));
						String subjectDN = x.getSubjectX500Principal().getName().replaceAll("[^\\\\], +", ",");
						// Maps the normalized subject DN to the alias, so several aliases with the
						// same DN keep only the last one enumerated.
						rootCertificateMap.put(subjectDN, alias);
						Tracer.trace("  " + subjectDN);
					}
				} catch (KeyStoreException e) {
					// Any failure discards the partly filled map, so a half-loaded list is never
					// used.
					Tracer.trace("Failed to get root certificate. KeyStoreException : " + e.getMessage());
					rootCertificateMap = null;
				} catch (CertificateException e) {
					Tracer.trace("Failed to get root certificate. CertificateException : " + e.getMessage());
					rootCertificateMap = null;
				} catch (NoSuchAlgorithmException e) {
					Tracer.trace("Failed to get root certificate. NoSuchAlgorithmException : " + e.getMessage());
					rootCertificateMap = null;
				} catch (IOException e) {
					Tracer.trace("Failed to get root certificate. IOException : " + e.getMessage());
					rootCertificateMap = null;
				}
			}

		}
	}

	/**
	 * 接続先IPアドレスごとにソケットでOCSPリクエストを送信し、結果をコールバックに通知するスレッドです。
	 */
	public static class OcspSocketThread extends Thread {
		/**
		 * Both threads of one sendOcspOverSocket call share this id. It is passed back through the
		 * callback to find the session's ResponseHolder.
		 */
		public final int sessionId;
		/** 接続先IPアドレス(リダイレクトでホストが変わった場合は再解決) */
		public InetAddress address;
		/** 接続先情報 */
		public final RequestTarget session;
		/** リクエストオブジェクト */
		public final OCSPReq request;
		/** POSTメソッドを強制する場合はtrue */
		public final boolean forcePost;
		/** リクエスト送信後の処理結果を受け取るコールバック */
		public final ResultCallback callback;

		/**
		 * The target is parsed in the constructor, and parseTarget is final so that a subclass
		 * cannot change it during construction.
		 */
		public OcspSocketThread(int sessionId, OCSPReq request, URL url, InetAddress address,
				boolean forcePost, ResultCallback callback) {
			super();
			this.session = new RequestTarget();
			this.request = request;
			this.address = address;
			this.forcePost = forcePost;
			this.callback = callback;
			this.sessionId = sessionId;

			parseTarget(url);
		}

		/**
		 * Fills the target from url. It runs once at construction and again for each redirect,
		 * replacing path, port and the GET path rules.
		 */
		public final void parseTarget(URL url) {
			// URLから接続先情報を解析する
			this.session.url = url;
			this.session.path = url.toString();
			this.session.port = this.session.url.getPort();
			// A URL without an explicit port uses 80, because this path serves only non-https
			// responder URLs.
			if (this.session.port == -1) {
				this.session.port = 80;
			}
			this.session.urlText = this.session.url.getPath();

			// Example: a URL with host only gets urlText "/" and pathOnly false. One ending in
			// "/ocsp" keeps urlText "/ocsp" and pathOnly true.
			if ((this.session.urlText == null) || (this.session.urlText.equals(""))) {
				// サーバアドレスの後にスラッシュが無い場合にURLが不正になるので、ここでスラッシュを付ける
				this.session.urlText = "/";
				this.session.pathOnly = false;
			} else {
				this.session.pathOnly = true;
			}
		}

		/** 接続先の情報が入っているクラス */
		public static class RequestTarget {
			/** 接続先URLのパス */
			public String urlText;
			/** 接続先URLの文字列(リダイレクト時はLocationの値) */
			public String path;
			/** ポート番号 */
			public int port;
			/**
			 * サーバアドレスにパスが含まれているかどうか
			 * GETの場合はリクエストパラメータをサーバアドレスとパスの後ろに付けるため
			 * サーバアドレスにパスが含まれる場合は、GETメソッドの際にパスとリクエストパラメータの間に
			 * スラッシュを加えてアクセスする必要があります
			 */
			public boolean pathOnly;
			/** 接続を行うサーバのURL */
			public URL url;
		}

		/**
		 * ソケットの接続を行います。
		 */
		public final SocketChannel connect() throws IOException {
			Tracer.trace(formatSessionPrefix(sessionId) + "connect() start." + " [" + this.address.toString() + "]");
			// A dedicated selector bounds the non-blocking connect by the connect timeout. It is
			// closed on every exit.
			Selector selector = Selector.open();
			SocketChannel sock = SocketChannel.open();
			try {
				// Non-blocking mode lets select() give up after the timeout, rather than blocking
				// indefinitely in connect.
				sock.configureBlocking(false);
				sock.connect(new InetSocketAddress(this.address, session.port));
				sock.register(selector, SelectionKey.OP_CONNECT);
				// select returns with no keys on timeout or interrupt, which leads to the failure
				// path below.
				selector.select(getConnectTimeoutMillis());
				Iterator<SelectionKey> i = selector.selectedKeys().iterator();
				// interrupted() is the static Thread method. It tests and clears the interrupt
				// status of the running thread, this worker, so an interrupt from the caller stops
				// the attempt.
				while (i.hasNext() && !interrupted()) {
					SelectionKey key = i.next();
					i.remove();

					if (key.isConnectable()) {
						// finishConnect completes the pending connect. A false result, or an
						// exception, counts as a failed connection.
						if (sock.finishConnect()) {
							Tracer.trace(formatSessionPrefix(sessionId) + "connect() end." + " [" + this.address + "]");
							// Only the selector is closed. The channel stays open and non-blocking
							// for writeRequest.
							selector.close();
							return sock;
						} else {
							sock.close();
							selector.close();
							Tracer.trace(formatSessionPrefix(sessionId) + "connect() failed." + " [" + this.address + "]");
							throw new IOException("connect failed.");
						}
					}
				}
				// Reached when no connectable key was selected, such as a timeout or a cleared
				// interrupt.
				sock.close();
				selector.close();
				Tracer.trace(formatSessionPrefix(sessionId) + "connect() failed." + " [" + this.address + "]");
				throw new IOException("connect failed.");
			} catch (IOException e) {
				sock.close();
				selector.close();
				throw e;
			}
		}

		/** OCSPリクエストを送信します。 */
		public final int writeRequest(SocketChannel sock) throws IOException {
			Tracer.trace(formatSessionPrefix(sessionId) + "write() start." + " [" + this.address.toString() + "]");
			// The whole HTTP request is built into memory first, then sent as one ByteBuffer.
			RequestBuffer bufferObj = buildHttpRequest();
			byte[] buf = bufferObj.toByteArray();
			ByteBuffer wrapByte = ByteBuffer.wrap(buf);
			bufferObj.close();
			Selector selector = Selector.open();
			sock.register(selector, SelectionKey.OP_WRITE);
			// Waits at most 10 ms for the socket to become writable. If it does not, the write
			// fails with an IOException.
			selector.select(10);

			Iterator<SelectionKey> i = selector.selectedKeys().iterator();
			while (i.hasNext() && !interrupted()) {
				SelectionKey key = i.next();
				i.remove();

				if (key.isWritable()) {
					// Performs one write call and returns the number of bytes the channel
					// accepted.
					int result = sock.write(wrapByte);
					Tracer.trace(formatSessionPrefix(sessionId) + "write() end. write length: " + result + " [" + this.address + "]");
					selector.close();
					return result;
				}
			}
			selector.close();
			Tracer.trace(formatSessionPrefix(sessionId) + "write() failed." + " [" + this.address + "]");
			throw new IOException("write failed.");
		}

		/** HTTPリクエストのバイナリ生成を行います。 */
		public final RequestBuffer buildHttpRequest() throws IOException {
			RequestBuffer request = new RequestBuffer();

			String encodedRequest;
			try {
				encodedRequest = encodeRequestUrl(this.request);

				// URL長を計算し、POSTかGETを振り分けます。
				if (!this.forcePost) {
					String requestURL = buildRequestUrl(this.session.path, encodedRequest);
					if (measureRequestLength(requestURL) <= 255) {
						// GETメソッドを使う場合のサーバアドレスとリクエストパラメータの結合方法
						// サーバアドレスにパスがある場合：パスの後ろにスラッシュを付けて、リクエストパラメータを結合
						// サーバアドレスにパスがない場合：リクエストパラメータの前にスラッシュを付けて結合
						if (this.session.pathOnly) {
							// The trailing slash is trimmed so that the slash added below does not
							// double it.
							if (this.session.urlText.endsWith("/")) {
								this.session.urlText = this.session.urlText.substring(0, this.session.urlText.length() - 1);
							}
							Tracer.trace(formatSessionPrefix(sessionId) + "REQUEST：GET " + this.session.urlText + "/" + encodedRequest + " HTTP/1.1");
							request.writeLine("GET " + this.session.urlText + "/" + encodedRequest + " HTTP/1.1" + CRLF);
						} else {
							Tracer.trace(formatSessionPrefix(sessionId) + "REQUEST：GET " + "/" + encodedRequest + " HTTP/1.1");
							request.writeLine("GET " + "/" + encodedRequest + " HTTP/1.1" + CRLF);
						}
						request.writeLine("Content-Type: application/ocsp-request" + CRLF);
						request.writeLine("Accept: application/ocsp-response" + CRLF);
						request.writeLine("User-Agent: " + getUserAgent() + CRLF);
						request.writeLine("Host: " + this.session.url.getHost() + CRLF);
						request.writeLine(CRLF);
					} else {
						Tracer.trace(formatSessionPrefix(sessionId) + "REQUEST：POST " + this.session.urlText + " HTTP/1.1");
						// POST is sent to the plain path, with the DER request as the body.
						request.writeLine("POST " + this.session.urlText + " HTTP/1.1" + CRLF);
						request.writeLine("Content-Type: application/ocsp-request" + CRLF);
						request.writeLine("Accept: application/ocsp-response" + CRLF);
						// The length is the byte count of the DER request, which is exactly what
						// is written after the blank line.
						request.writeLine("Content-Length: " + this.request.getEncoded().length + CRLF);
						request.writeLine("User-Agent: " + getUserAgent() + CRLF);
						request.writeLine("Host: " + this.session.url.getHost() + CRLF);
						request.writeLine(CRLF);
						request.write(this.request.getEncoded());
					}
				} else {
					// Forced POST produces the same request as the long-URL POST branch.
					Tracer.trace(formatSessionPrefix(sessionId) + "REQUEST：POST " + this.session.urlText + " HTTP/1.1");
					request.writeLine("POST " + this.session.urlText + " HTTP/1.1" + CRLF);
					request.writeLine("Content-Type: application/ocsp-request" + CRLF);
					request.writeLine("Accept: application/ocsp-response" + CRLF);
					request.writeLine("Content-Length: " + this.request.getEncoded().length + CRLF);
					request.writeLine("User-Agent: " + getUserAgent() + CRLF);
					request.writeLine("Host: " + this.session.url.getHost() + CRLF);
					request.writeLine(CRLF);
					request.write(this.request.getEncoded());
				}
			} catch (IOException ex) {
				Tracer.trace(formatSessionPrefix(sessionId) + "Failed to create OutputStream.");
				throw new IOException("Failed to create OutputStream.");
			}

			return request;
		}

		/**
		 * A byte buffer with a helper for header text. Callers supply the CRLF line endings
		 * themselves.
		 */
		public static class RequestBuffer extends ByteArrayOutputStream {

			public void writeLine(String line) throws IOException {
				// Uses the platform default charset. The header text written here is ASCII after
				// sanitizing and URL encoding.
				write(line.getBytes());
			}
		}

		@Override
		public void run() {
			Tracer.trace(formatSessionPrefix(sessionId) + "run() start.");
			// The worker tags its own traffic and clears the tag in finally, whatever the tag was
			// before.
			beginTrafficTagging();
			SocketChannel sock = null;
			try {
				boolean retry = false;
				int redirectCount = 0;
				// Each pass opens a new connection, sends once, and reads one response. A redirect
				// repeats the pass for the new target, and the 20th redirect ends the thread with
				// an error.
				do {
					retry = false;

					// リダイレクト回数が20回以上の場合は終了
					if (redirectCount >= 20) {
						// Every way out of the loop reports once through the callback, so the
						// waiting caller's pending count drops.
						Tracer.trace(formatSessionPrefix(sessionId) + "Redirect count limit over.");
						this.callback.onComplete(sessionId, null,
								new OcspRequestException("Failed to send OCSP request. Redirect count limit over"));
						break;
					}

					// ソケット接続
					sock = connect();

					// サーバにデータを送信する。
					writeRequest(sock);

					// レスポンスを読み込み、サーバ接続を解除
					InputSource2 in = new InputSource2(sock);
					// The whole response is parsed before the socket is closed, so each connection
					// carries exactly one request.
					HttpResponseParser parser = new HttpResponseParser(in);
					sock.close();

					switch (parser.getStatusCode()) {
						// A 200 response body is parsed as an OCSP response. A parse failure
						// throws an IOException and is reported as an error by the catch below.
						case HttpURLConnection.HTTP_OK:
							// 接続成功
							this.callback.onComplete(sessionId, new OCSPResp(parser.getBody()), null);
							break;
						// Only 300 to 303 are followed. Other codes, including 307 and 308, fall
						// to the default failure.
						case HttpURLConnection.HTTP_MULT_CHOICE:
						case HttpURLConnection.HTTP_MOVED_PERM:
						case HttpURLConnection.HTTP_MOVED_TEMP:
						case HttpURLConnection.HTTP_SEE_OTHER:
							// リダイレクトの場合
							session.path = parser.getLocation();
							// ロケーションが見つからない場合
							if (session.path == null) {
								Tracer.trace(formatSessionPrefix(sessionId) + "Failed to send OCSP request. response code : " + parser.getStatusCode());
								this.callback.onComplete(sessionId, null,
										new OcspRequestException("Failed to send OCSP request. response code : " + parser.getStatusCode()));
								break;
							}
							// The Location value is resolved relative to the current URL, so
							// relative redirects work.
							URL location = new URL(session.url, session.path);
							// A redirect to another host re-resolves the address. getByName yields
							// one address, which may be of a different family than this thread
							// started with.
							if (!location.getHost().equalsIgnoreCase(session.url.getHost())) {
								// リダイレクト先のホストが異なる場合は接続先アドレスを解決し直す
								address = InetAddress.getByName(location.getHost());
							}
							// parseTarget updates port and path for the next pass, and the loop
							// repeats because retry is true.
							parseTarget(location);
							retry = true;
							redirectCount += 1;
							break;
						default:
							// 接続に失敗
							Tracer.trace(formatSessionPrefix(sessionId) + "Failed to send OCSP request. response code : " + parser.getStatusCode());
							this.callback.onComplete(sessionId, null,
									new OcspRequestException("Failed to send OCSP request. response code : " + parser.getStatusCode()));
							break;
					}
				} while (retry);
			} catch (IOException e) {
				// 接続に失敗
				Tracer.trace(formatSessionPrefix(sessionId) + "Failed to send OCSP request.");
				// Connection, write, parse and name-resolution failures all end here. The caller
				// sees a generic request exception with no cause attached.
				this.callback.onComplete(sessionId, null,
						new OcspRequestException("Failed to send OCSP request."));
			} finally {
				// The socket is usually closed already after parsing; closing again covers exits
				// through exceptions.
				try {
					if (sock != null) {
						sock.close();
					}
				} catch (IOException e) {
					// クローズ時の例外は無視する
				}
				clearTraffic();
				Tracer.trace(formatSessionPrefix(sessionId) + "run() end.");
			}
		}

		/** 非同期処理の結果を受け取るコールバックインターフェース */
		public interface ResultCallback {
			/**
			 * 非同期処理が完了したときにコールされます。
			 *
			 * @param sessionId セッションID
			 * @param response レスポンス（nullの場合あり）
			 * @param error 例外（nullの場合あり）
			 */
			void onComplete(int sessionId, OCSPResp response, OcspRequestException error);
		}
	}

	/**
	 * Line terminator for the raw HTTP request lines built by the socket threads.
	 */
	private static final String CRLF = "\r\n";
	/**
	 * These accessors let the callback and the caller reach ResponseHolder fields. Writes from the
	 * callback happen while holding the holder's lock.
	 */
	private static Object getLock(ResponseHolder holder) {
		return holder.lock;
	}

	private static int getPendingCount(ResponseHolder holder) {
		return holder.pendingCount;
	}

	/**
	 * Post-increment, so the value returned is the count before the change. Callers in this file
	 * ignore it.
	 */
	private static int incrementPendingCount(ResponseHolder holder) {
		return holder.pendingCount++;
	}

	private static int decrementPendingCount(ResponseHolder holder) {
		return holder.pendingCount--;
	}

	private static OCSPResp getResponse(ResponseHolder holder) {
		return holder.response;
	}

	private static OCSPResp setResponse(ResponseHolder holder, OCSPResp newValue) {
		return holder.response = newValue;
	}

	private static OcspRequestException getError(ResponseHolder holder) {
		return holder.error;
	}

	private static OcspRequestException setError(ResponseHolder holder, OcspRequestException newValue) {
		return holder.error = newValue;
	}

	/**
	 * incrementAndGet starts at 1, so ids within one process are distinct until the int overflows.
	 */
	public static int nextSessionId() {
		return sessionCounter.incrementAndGet();
	}

	public static ConcurrentHashMap<Integer, ResponseHolder> getSessionMap() {
		return sessionMap;
	}

	/**
	 * Example: id 7 gives "(sessionId:7) ", the prefix on socket trace lines.
	 */
	public static String sessionLabel(int sessionId) {
		return "(sessionId:" + sessionId + ") ";
	}

	/**
	 * The static fields are read at each connection, so changed values apply to later connections.
	 * The read timeout is used only on the HttpURLConnection paths.
	 */
	public static int getConnectTimeoutMillis() {
		return connectTimeoutMillis;
	}

	public static int getReadTimeoutMillis() {
		return readTimeoutMillis;
	}

	/**
	 * ソケット通信でOCSPリクエストを送信します。<br>
	 * IPv4、IPv6のアドレスごとにスレッドを立て、先に得られたレスポンスを返します。
	 */
	public static OCSPResp sendOcspOverSocket(final OCSPReq request, URL url, boolean forcePost)
			throws OcspRequestException {
		// Returns the first valid response from up to two threads, one for IPv4 and one for IPv6.
		// An error is thrown only when no response arrived.
		int sessionId = nextSessionId();
		Tracer.trace(sessionLabel(sessionId) + "OCSP socket start.");
		final ResponseHolder sendResult = new ResponseHolder();
		// The holder is registered before any thread exists, so an early callback always finds its
		// session.
		synchronized (getSessionMap()) {
			getSessionMap().put(sessionId, sendResult);
		}

		try {
			// One callback instance serves both threads. It finds the holder by the session id it
			// receives, and ignores sessions that are already removed.
			OcspSocketThread.ResultCallback callback = new OcspSocketThread.ResultCallback() {
				@Override
				public void onComplete(int sessionId, OCSPResp response, OcspRequestException error) {
					Tracer.trace(formatSessionPrefix(sessionId) + "onComplete");
					ResponseHolder responseHolder = null;
					// 結果が通知されたセッションIDのデータを引き出して処理します。
					synchronized (getSessionMap()) {
						responseHolder = getSessionMap().get(sessionId);
					}
					// The session disappears once the caller has returned, for example after the
					// 10 second wait. A late result is then dropped.
					if (responseHolder == null) {
						// セッションがなかった
						Tracer.trace(formatSessionPrefix(sessionId) + "Not found session.");
						return;
					}
					synchronized (getLock(responseHolder)) {
						// セッションの状態を更新
						decrementPendingCount(responseHolder);
						if (response != null) {
							setResponse(responseHolder, response);
						}
						// error is overwritten on every callback, including with null. A response,
						// once set, is never cleared by a later failure.
						setError(responseHolder, error);
						// Example: the IPv4 thread fails first, so the count goes 2 to 1, the
						// error is stored, and the caller keeps waiting. The IPv6 thread then
						// succeeds, so the count goes 1 to 0, the response is stored, and the
						// caller is woken. If both fail, the second failure wakes the caller with
						// its error.
						if ((response == null) && (getPendingCount(responseHolder) > 0)) {
							// 正しいレスポンスがなく送信中のスレッドがあるため待機を継続
							if (error != null) {
								Tracer.trace(formatSessionPrefix(sessionId) + "Received error." + " " + error.getMessage());
							}
							return;
						}

						// レスポンスが得られた場合、または全スレッドが終了した場合は待機を終了する
						Tracer.trace(formatSessionPrefix(sessionId) + "Received OCSP response.");
						// Notifies under the same lock the caller waits on, which releases that
						// wait.
						getLock(responseHolder).notify();
					}
				}
			};

			OcspSocketThread thread4 = null;
			OcspSocketThread thread6 = null;
			// 引数のURLのホストのアドレスをすべて取得
			for (InetAddress address : InetAddress.getAllByName(url.getHost())) {
				// Link-local, loopback, wildcard and multicast addresses are never contacted.
				if (address.isLinkLocalAddress() || address.isLoopbackAddress()
						|| address.isAnyLocalAddress() || address.isMulticastAddress()) {
					// このアドレスへはsocket通信しない
				} else if ((thread4 == null) && (address instanceof Inet4Address)) {
					// ipv4アドレスでsocket通信のスレッドが立っていない場合のみ
					Tracer.trace(sessionLabel(sessionId) + "Found IPv4 address." + " " + address);
					thread4 = new OcspSocketThread(sessionId, request, url, address, forcePost, callback);
					// The count is raised before the threads start. Thread.start makes these
					// writes visible to them, so no thread can bring the count to zero early.
					incrementPendingCount(sendResult);
				} else if ((thread6 == null) && (address instanceof Inet6Address)) {
					// ipv6アドレスでsocket通信のスレッドが立っていない場合のみ
					Tracer.trace(sessionLabel(sessionId) + "Found IPv6 address." + " " + address);
					thread6 = new OcspSocketThread(sessionId, request, url, address, forcePost, callback);
					incrementPendingCount(sendResult);
				}

				if ((thread4 != null) && (thread6 != null)) {
					// v4,v6に対応するスレッドが立ったので終了
					break;
				}
			}
			// No usable address of either family means there is nothing to connect to.
			if ((thread4 == null) && (thread6 == null)) {
				Tracer.trace(sessionLabel(sessionId) + "Failed to send OCSP request. unknown host.");
				throw new OcspRequestException("Failed to send OCSP request. unknown host");
			}

			// v4, v6のスレッドでデータ送信
			synchronized (getLock(sendResult)) {
				// The threads start while the caller holds the holder lock. wait() releases it,
				// and a callback needs the lock to notify, so a thread that finishes immediately
				// cannot notify before the caller is waiting.
				if(thread4 != null){
					thread4.start();
				}
				if(thread6 != null){
					thread6.start();
				}

				// 結果が通知されるまで呼び出し元スレッドを待機させる(最大10秒)
				Tracer.trace(sessionLabel(sessionId) + "Wait to send OCSP request.");
				// Waits at most 10 seconds. Timeouts and spurious wakeups fall through to the same
				// result check below.
				getLock(sendResult).wait(10000);

				// Remaining threads are interrupted, which stops their connect or write selection
				// loops. Their later callbacks find the session removed.
				if(thread4 != null){
					thread4.interrupt();
				}
				if(thread6 != null){
					thread6.interrupt();
				}
			}

			Tracer.trace(sessionLabel(sessionId) + "OCSP socket end.");
			// A stored response wins over any stored error. Otherwise the last error reported is
			// thrown, or a generic one when the wait timed out with nothing set.
			if (getResponse(sendResult) != null) {
				return getResponse(sendResult);
			} else {
				if (getError(sendResult) != null) {
					Tracer.trace(sessionLabel(sessionId) + "Failed to send OCSP request. " + getError(sendResult));
					throw getError(sendResult);
				} else {
					Tracer.trace(sessionLabel(sessionId) + "Failed to send OCSP request.");
					throw new OcspRequestException("Failed to send OCSP request.");
				}
			}
		} catch (UnknownHostException | InterruptedException e) {
			// DNS failure and interruption of the waiting thread are both reported as
			// OcspRequestException, without the original cause.
			Tracer.trace(sessionLabel(sessionId) + "Failed to send OCSP request. " + e.getMessage());
			throw new OcspRequestException("Failed to send OCSP request. " + e.getMessage());
		} finally {
			// The session is removed on every exit, so late callbacks are ignored and the map does
			// not grow.
			synchronized (getSessionMap()) {
				getSessionMap().remove(sessionId);
				Tracer.trace(sessionLabel(sessionId) + "Remove session.");
			}
		}
	}

	/**
	 * Same text as sessionLabel. It is the form used inside the socket thread and the callback.
	 */
	public static String formatSessionPrefix(int sessionId) {
		return sessionLabel(sessionId);
	}

	/**
	 * 証明書のAuthority Information AccessからOCSPレスポンダのURLを取得します。
	 * @param requestCert 対象の証明書
	 * @return OCSPレスポンダのURL(取得できない場合はnull)
	 */
	public static String getOcspResponderUrl(X509Certificate requestCert) {
		// getExtensionValue returns the extension value wrapped in a DER OCTET STRING. The wrapper
		// is read first, and its contents are then parsed as the access description sequence.
		byte[] extension = requestCert.getExtensionValue(Extension.authorityInfoAccess.getId());
		if (extension == null) {
			// No AuthorityInformationAccess
			Tracer.trace("Certificate doesn't have authority information access points.");
			return null;
		}

		AuthorityInformationAccess authorityInfoAccess = null;
		byte[] octets = null;
		try {
			// A parse failure returns null, which verifyCert treats the same as a missing
			// responder URL.
			octets = ((ASN1OctetString) new ASN1InputStream(extension).readObject()).getOctets();
			authorityInfoAccess = AuthorityInformationAccess.getInstance(ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(octets)));
		} catch (IOException e) {
			Tracer.trace("Cannot read authority information access points.");
			return null;
		}

		// The first access description that is an OCSP method with a URI name wins. CA issuer
		// entries and non-URI names are skipped.
		for (AccessDescription description : authorityInfoAccess.getAccessDescriptions()) {
			GeneralName name = description.getAccessLocation();
			// タグ6はURI
			if (name.getTagNo() == 6 &&
					AccessDescription.id_ad_ocsp.getId().equals(description.getAccessMethod().getId())) {
				// The URI is returned as written in the certificate. sendRequestWithMode reports
				// it as a request error if it cannot be parsed as a URL.
				return DERIA5String.getInstance(name.getName()).getString();
			}
		}

		Tracer.trace("Cannot find OCSP responder URL from certificate.");
		return null;
	}

	/**
	 * 初期化処理です。<br>
	 * 初期化済みの場合は何もせずに戻ります。
	 *
	 * @param applicationContext アプリケーションまたはアクティビティのContext
	 * @throws OcspParameterException 引数不正時にthrow
	 */
	public static void init(Context applicationContext) throws OcspParameterException {
		Tracer.trace("init() start");

		// Being initialized means only that OcspCache has a cache directory. A repeated call
		// changes nothing, and a null context is rejected only while not yet initialized.
		if (!isInitialized()) {
			// キャッシュディレクトリの設定
			if (applicationContext == null) {
				Tracer.trace("Failed to initialize library.");
				throw new OcspParameterException("Failed to initialize library.");
			}
			// Uses the context's cache directory. Every verify entry point checks isInitialized,
			// so this must run before any check.
			OcspCache.setCacheDir(applicationContext.getCacheDir());
		} else {
			Tracer.trace("Already initialized.");
		}

		Tracer.trace("init() end");
	}

	/**
	 * Delegates to OcspCache, so initialization and the cache directory are one and the same
	 * state.
	 */
	public static boolean isInitialized() {
		return OcspCache.hasCacheDir();
	}
}
