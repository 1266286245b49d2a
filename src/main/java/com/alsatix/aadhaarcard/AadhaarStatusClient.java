/*
 * Scrapes a web status-check form over HTTPS in three calls meant to run in order on one instance.
 * fetchCaptchaPage loads the form page, keeps its session cookies, and copies the captcha image
 * address, form action and form date into the HttpRequest. fetchCaptchaImage resends those cookies
 * to download the captcha as a Bitmap. submitStatusForm posts the filled request with the same
 * cookies and turns the result page into message text. Every connection comes from openConnection,
 * which uses the SSL setup built in the constructor from a certificate in the app assets. Each
 * fetch method returns null after any exception and otherwise returns the request it was given.
 */
package com.alsatix.aadhaarcard;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AadhaarStatusClient {
	private AssetManager assets;

	/**
	 * initSsl exceptions are only printed, so construction always succeeds even when the SSL
	 * objects that openConnection needs may not have been set.
	 */
	public AadhaarStatusClient(AssetManager assets) {
		this.assets = assets;
		try {
			initSsl();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shared by the three fetch methods; each overwrites con, and responseCode is overwritten by
	 * fetchCaptchaPage and submitStatusForm.
	 */
	private HttpsURLConnection con = null;
	/**
	 * Set only by fetchCaptchaPage on a 200 reply and read by the other two fetch methods; while
	 * it is still null, their cookie loops throw and they return null.
	 */
	private List<String> cookies = null;
	private int responseCode = 0;
	private String logTag = "Aadhaar Status Log";

	public HttpRequest fetchCaptchaPage(HttpRequest request) {
		BufferedReader in = null;
		try {
			con = openConnection(request.getUrl());

			con.setRequestMethod(request.getMethod());
			con.setRequestProperty("Host", "resident.uidai.net.in");
			con.setRequestProperty("Connection", "keep-alive");
			con.setRequestProperty("Cache-Control", "max-age=0");
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.8");
			con.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
			con.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2272.118 Safari/537.36");
			// getResponseCode sends the request; when the code is not 200 the cookie list keeps
			// its earlier value.
			responseCode = con.getResponseCode();

			if (responseCode == 200) {
				// Full Set-Cookie values with their attributes are kept; the later requests cut
				// each one down to its name=value part.
				cookies = con.getHeaderFields().get("set-cookie");
			}

			StringBuilder response = new StringBuilder();
			in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;

			while ((inputLine = in.readLine()) != null) {
				// readLine drops line endings, so one is added back to keep the markup's lines
				// apart.
				response.append(inputLine + "\n");
			}

			Document parsedHtml = Jsoup.parse(response.toString(), request.getUrl());

			Elements captchaEl = parsedHtml.select(".captcha");
			Elements formDateEl = parsedHtml
					.select("input[name=_checkaadhaarstatus_WAR_rpcheckaadhaarstatusportlet_formDate]");
			Elements formEl = parsedHtml
					.select("form[name=_checkaadhaarstatus_WAR_rpcheckaadhaarstatusportlet_fm]");

			// Elements.attr reads the first matching element and gives an empty string when
			// nothing matches, so a changed page yields empty fields here rather than an
			// exception.
			request.setNextUrl(captchaEl.attr("src"));
			request.setActionUrl(formEl.attr("action"));
			request.setFormDate(formDateEl.attr("value"));

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return request;
	}

	private static SSLContext sslContext;
	/**
	 * Builds the SSLContext from the single X.509 certificate in the selfSigned.cer asset. The
	 * certificate goes into an empty in-memory KeyStore, a TrustManagerFactory is initialised from
	 * that store, and the context uses its trust managers. The context is static, so each new
	 * instance replaces it for all instances.
	 */
	public void initSsl() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {

		// Load CAs from an InputStream
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		InputStream caInput = assets.open("selfSigned.cer");
		Certificate ca;
		try {
			ca = cf.generateCertificate(caInput);
			Log.d("CAs", "ca=" + ((X509Certificate) ca).getSubjectDN());
		} finally {
			caInput.close();
		}

		// Create a KeyStore containing our trusted CAs
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) creates an empty store; setCertificateEntry throws KeyStoreException on
		// a store that was never loaded.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);

		// Create a TrustManager that trusts the CAs in our KeyStore
		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
		tmf.init(keyStore);

		String kmfAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(kmfAlgorithm);
		kmf.init(keyStore, "changeit".toCharArray());

		// Create an SSLContext that uses our TrustManager
		sslContext = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is sent; null for the random source selects
		// the default.
		sslContext.init(null, tmf.getTrustManagers(), null);
		// Below KITKAT_WATCH (API 20), connections use a TlsSocketFactory built from this context
		// instead of the context's own socket factory; on newer versions the field stays null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH){
			tlsSocketFactory = new TlsSocketFactory(sslContext);
		}

		Log.d("CAs","SSLContext set successfully");
	}
	private TlsSocketFactory tlsSocketFactory;

	/**
	 * Opens a connection that trusts assets/selfSigned.cer. The fetch methods here and AadhaarClient
	 * make their connections through this.
	 */
	HttpsURLConnection openConnection(String url) throws IOException {
		// The cast needs an https URL; an http address makes it throw ClassCastException.
		HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
			connection.setSSLSocketFactory(tlsSocketFactory);
			connection.setRequestProperty("charset", "utf-8");
		} else
			connection.setSSLSocketFactory(sslContext.getSocketFactory());
		return connection;
	}

	public HttpRequest fetchCaptchaImage(HttpRequest request) {
		InputStream in = null;
		try {
			con = openConnection(request.getUrl());
			con.setRequestMethod(request.getMethod());
			// This fixed Cookie header comes first; addRequestProperty in the loop below adds each
			// session cookie as a further Cookie header instead of replacing it.
			con.setRequestProperty("Cookie", "skipModal=true");
			con.setRequestProperty("Host", "resident.uidai.net.in");
			con.setRequestProperty("Connection", "keep-alive");
			con.setRequestProperty("Cache-Control", "max-age=0");
			con.setRequestProperty("Accept", "image/webp,*/*;q=0.8");
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.8");
			con.setRequestProperty("Referer", "https://resident.uidai.net.in/check-aadhaar-status");
			con.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2272.118 Safari/537.36");
			for (String cookie : this.cookies) {
				// The limit of 2 splits only at the first semicolon, so "ID=abc; Path=/; Secure"
				// becomes "ID=abc".
				String cookieValue = cookie.split(";", 2)[0];
				con.addRequestProperty("Cookie", cookieValue);
			}
			in = con.getInputStream();
			// decodeStream returns null for data it cannot decode; the bitmap is then left unset
			// but the request is still returned, so callers must check it.
			Bitmap buffer = BitmapFactory.decodeStream(in);
			if (buffer != null) {
				request.setBitmap(buffer);
			}

			System.out.println(buffer);

		} catch (Exception e) {

			e.printStackTrace();
			return null;

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return request;
	}

	public HttpRequest submitStatusForm(HttpRequest request) {

		InputStream in = null;
		StringBuffer userInfo = null;
		// The body is built before connecting because its length is needed for the Content-Length
		// header.
		String urlParameters = request.toQueryString();
		try {
			con = openConnection(request.getUrl());

			con.setRequestMethod(request.getMethod());
			con.setRequestProperty("Cookie", "skipModal=true");
			con.setRequestProperty("Host", "resident.uidai.net.in");
			con.setRequestProperty("Connection", "keep-alive");
			// writeBytes below sends one byte per char (its low eight bits), so the string length
			// equals the number of bytes sent.
			con.setRequestProperty("Content-Length", String.valueOf(urlParameters.length()));
			con.setRequestProperty("Cache-Control", "max-age=0");
			con.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
			con.setRequestProperty("Origin", "https://resident.uidai.net.in");
			con.setRequestProperty("Referer", "https://resident.uidai.net.in/check-aadhaar-status");
			con.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2272.118 Safari/537.36");
			con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.8");
			con.setRequestProperty("Upgrade-Insecure-Requests", "1");

			// Output must be enabled before getOutputStream is called, or that call throws.
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setUseCaches(false);

			for (String cookie : this.cookies) {
				String cookieValue = cookie.split(";", 2)[0];
				con.addRequestProperty("Cookie", cookieValue);
			}

			// Send post request
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			// The body is written and closed before getInputStream, which is what sends the POST
			// and waits for the reply.
			wr.close();

			in = con.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			userInfo = new StringBuffer();
			String line;
			while ((line = br.readLine()) != null) {
				userInfo.append(line);
				// Lines are joined again with '\r' because readLine removes their endings.
				userInfo.append('\r');
			}
			br.close();

			// Read after the body, so it reports the code of the reply already consumed.
			responseCode = con.getResponseCode();

			Document parsedHtml = Jsoup.parse(userInfo.toString());
			Elements errorEl = parsedHtml.select(".portlet-msg-error");
			// Unlike the class selector above, [class=...] matches only when the whole class
			// attribute equals this value, so an element with extra classes is not found.
			Elements imp = parsedHtml.select("div[class=sp-imp-info-box-2]");
			Elements success = parsedHtml.select("div[class=portlet-msg-success]");

			// The boxes are checked in a fixed priority: error, then the information box, then
			// success; if none is present the text is "No response".
			if (!errorEl.isEmpty()) {

				// A captcha error is shown alone so the user can simply retry; other errors get a
				// list of likely causes appended.
				if (errorEl.text().contains("Invalid Captcha")) {
					request.setResponseText(errorEl.text());
				} else {
					request.setResponseText(errorEl.text()
							+ "\n\nIt may be due to\n1) Your provided information is incorrect.\n2)"
							+ "You have enrolled more than one time.\n3) Your local enrollment center haven't uploaded your data.\n\nPlease contact your nearest Aadhaar enrollment center.");
				}
			} else if (!imp.isEmpty()) {
				request.setResponseText(imp.text());
			} else if (!success.isEmpty()) {
				request.setResponseText(success.text());

			} else {
				request.setResponseText("No response");
			}

		} catch (Exception e) {

			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return request;
	}


}
