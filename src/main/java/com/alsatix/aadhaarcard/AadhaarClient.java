package com.alsatix.aadhaarcard;

import android.content.res.AssetManager;
import android.graphics.BitmapFactory;

import org.jsoup.Jsoup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs the e-Aadhaar exchange for DownloadAadhaarFragment: fetchCaptchaPage, then
 * fetchCaptchaImage, then submitOtpRequest (and submitRegisteredMobileRequest where the OTP goes to
 * the registered mobile), then downloadLetter. The session cookie travels in the request. Each step
 * returns the request it was given, updated, or null if any exception is thrown.
 */
public class AadhaarClient {
	private final AadhaarStatusClient secureClient;

	public AadhaarClient(AssetManager assets) {
		secureClient = new AadhaarStatusClient(assets);
	}

	/**
	 * Keeps the session cookie and the page's CSRF token.
	 */
	public HttpRequest fetchCaptchaPage(HttpRequest request) {
		try {
			HttpsURLConnection con = send(request);
			String cookie = con.getHeaderField("Set-Cookie");
			if (cookie != null) {
				request.setCookie(cookie.split(";", 2)[0]);
			}
			request.setToken(Jsoup.parse(readText(con)).select("input[name=CSRFToken]").attr("value"));
			return request;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Keeps the captcha image, and its text, which the server sends in the Captcha-Text header.
	 */
	public HttpRequest fetchCaptchaImage(HttpRequest request) {
		try {
			HttpsURLConnection con = send(request);
			request.setCaptchaText(con.getHeaderField("Captcha-Text"));
			InputStream in = con.getInputStream();
			request.setBitmap(BitmapFactory.decodeStream(in));
			in.close();
			return request;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public HttpRequest submitOtpRequest(HttpRequest request) {
		return submitForm(request);
	}

	public HttpRequest submitRegisteredMobileRequest(HttpRequest request) {
		return submitForm(request);
	}

	/**
	 * Saves the PDF in the request's folder, reporting the percentage read, and leaves the saved
	 * file's path in the request. A reply that is no PDF is kept as the response text.
	 */
	public HttpRequest downloadLetter(HttpRequest request, DownloadAadhaarFragment.RequestTask task) {
		try {
			HttpsURLConnection con = send(request);
			if (!"application/pdf".equals(con.getContentType())) {
				request.setResponseText(readText(con));
				return request;
			}
			String disposition = con.getHeaderField("Content-Disposition");
			String name = disposition == null ? "EAadhaar.pdf"
					: new File(disposition.replaceAll(".*filename=\"?([^\";]*).*", "$1")).getName();
			File file = new File(request.getFilePath(), name);
			int length = con.getContentLength();
			InputStream in = con.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			long total = 0;
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				total += count;
				if (length > 0) {
					task.reportProgress(String.valueOf(total * 100 / length));
				}
			}
			out.close();
			in.close();
			request.setFilePath(file.getPath());
			request.setResponseText("e-Aadhaar Downloaded, Saved in " + file.getPath());
			return request;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private HttpRequest submitForm(HttpRequest request) {
		try {
			request.setResponseText(readText(send(request)));
			return request;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends the request with its cookie, and its params as a form body when it is a POST.
	 */
	private HttpsURLConnection send(HttpRequest request) throws IOException {
		HttpsURLConnection con = secureClient.openConnection(request.getUrl());
		con.setRequestMethod(request.getMethod());
		if (request.getCookie() != null) {
			con.setRequestProperty("Cookie", request.getCookie());
		}
		if ("POST".equals(request.getMethod())) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = con.getOutputStream();
			out.write(request.toQueryString().getBytes("UTF-8"));
			out.close();
		}
		return con;
	}

	private static String readText(HttpsURLConnection con) throws IOException {
		InputStream in = con.getInputStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			text.write(buffer, 0, count);
		}
		in.close();
		return text.toString("UTF-8");
	}
}
