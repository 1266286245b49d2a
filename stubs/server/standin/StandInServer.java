// Stand-in for the servers the app calls, which can't be reached here: UIDAI's e-Aadhaar site
// (eaadhaar.uidai.gov.in), its resident portal (resident.uidai.net.in) and the store page
// (play.google.com). It listens on 127.0.0.1:443 with the certificate the app trusts
// (src/main/assets/selfSigned.cer, key in stubs/server.p12); the JVM setting
// -Djdk.net.hosts.file=stubs/hosts points those names at it. Residents come from stubs/residents.csv.
// SMS are not sent: each OTP message is printed and kept for lastSms().
package standin;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    /** The version the store page shows; the setting -Dstandin.storeVersion gives its start value. */
    public static volatile String storeVersion = System.getProperty("standin.storeVersion", "1.0");

    private static final String sessionExpired = "Your session has expired. Please reload the page.";
    private static StandInServer running;
    private static volatile String lastSms;
    private static volatile String lastCaptcha;

    private final ServerSocket serverSocket;
    private final List<String[]> residents = new ArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** What the site remembers for one browser session. */
    private static final class Session {
        String captcha;
        String token;
        String formDate;
        String[] resident;
        String otp;
    }

    /** A parsed request: method, path, headers (names in lower case), cookies and form or query params. */
    private static final class Request {
        String method;
        String path;
        final Map<String, String> headers = new HashMap<>();
        final Map<String, String> params = new HashMap<>();
        String cookie(String name) {
            String cookies = headers.getOrDefault("cookie", "");
            for (String cookie : cookies.split(";\\s*|,\\s*")) {
                if (cookie.startsWith(name + "=")) {
                    return cookie.substring(name.length() + 1);
                }
            }
            return null;
        }
    }

    private static final class Response {
        String contentType = "text/html; charset=utf-8";
        final byte[] body;
        int status = 200;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(String text) {
            body = text.getBytes(StandardCharsets.UTF_8);
        }

        Response(byte[] body, String contentType) {
            this.body = body;
            this.contentType = contentType;
        }
    }

    private StandInServer() throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/residents.csv"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                residents.add(line.split(",", 9));
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        serverSocket = tls.getServerSocketFactory().createServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443));
        Thread acceptor = new Thread(this::acceptLoop, "stand-in server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the server unless it is running already. */
    public static synchronized void start() throws Exception {
        if (running == null) {
            running = new StandInServer();
        }
    }

    public static synchronized void stop() throws IOException {
        if (running != null) {
            running.serverSocket.close();
            running = null;
        }
    }

    /** The text of the latest OTP SMS, as the phone would receive it. */
    public static String lastSms() {
        return lastSms;
    }

    /** The text of the latest captcha drawn, as a person reads it off the image. */
    public static String lastCaptcha() {
        return lastCaptcha;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "stand-in request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        // Each connection carries one request and is closed after the reply, where real HTTP/1.1
        // servers keep connections open for more. Only a Content-Length body is read; a chunked
        // request body is not.
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            Request request = new Request();
            String[] requestLine = readLine(in).split(" ");
            request.method = requestLine[0];
            String target = requestLine[1];
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                String name = line.substring(0, colon).trim().toLowerCase();
                String value = line.substring(colon + 1).trim();
                request.headers.merge(name, value, (a, b) -> a + "; " + b);
            }
            int query = target.indexOf('?');
            request.path = query < 0 ? target : target.substring(0, query);
            if (query >= 0) {
                parseForm(target.substring(query + 1), request.params);
            }
            int length = Integer.parseInt(request.headers.getOrDefault("content-length", "0"));
            byte[] body = new byte[length];
            for (int read = 0; read < length; ) {
                int count = in.read(body, read, length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            parseForm(new String(body, StandardCharsets.UTF_8), request.params);
            String host = request.headers.getOrDefault("host", "").replaceAll(":\\d+$", "");
            Response response = route(host, request);
            write(s.getOutputStream(), response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Response route(String host, Request request) throws Exception {
        String key = host + " " + request.method + " " + request.path;
        switch (key) {
            case "eaadhaar.uidai.gov.in GET /":
                return eAadhaarPage();
            case "eaadhaar.uidai.gov.in POST /captcha-image.html":
                return eAadhaarCaptcha(request);
            case "eaadhaar.uidai.gov.in POST /genOTPByValidatingDetails.html":
                return requestOtp(request);
            case "eaadhaar.uidai.gov.in POST /sendOTPtoRegisteredMobile.html":
                return sendOtpToRegisteredMobile(request);
            case "eaadhaar.uidai.gov.in POST /generateEAadhaarLetter.html":
                return eAadhaarLetter(request);
            case "resident.uidai.net.in GET /check-aadhaar-status":
                return statusPage();
            case "resident.uidai.net.in GET /check-aadhaar-status/captcha":
                return statusCaptcha(request);
            case "resident.uidai.net.in POST /check-aadhaar-status":
                return status(request);
            case "play.google.com GET /store/apps/details":
                // The real store page is far larger; this one holds only the softwareVersion div
                // with storeVersion, which tests change to make the app see a newer release.
                return new Response("<html><body><div itemprop=\"softwareVersion\"> " + storeVersion
                        + " </div></body></html>");
            default:
                // Any other host, method or path gets 404, where the real sites serve many more
                // pages.
                Response notFound = new Response("Not Found");
                notFound.status = 404;
                return notFound;
        }
    }

    // ---- e-Aadhaar ----

    private Response eAadhaarPage() {
        Session session = new Session();
        session.token = randomText(32, "0123456789abcdef");
        session.captcha = randomText(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
        Response response = new Response("<html><body><form method=\"post\">"
                + "<input type=\"hidden\" name=\"CSRFToken\" value=\"" + session.token + "\">"
                + "</form></body></html>");
        response.headers.put("Set-Cookie", "JSESSIONID=" + newSession(session) + "; Path=/; Secure");
        return response;
    }

    private Response eAadhaarCaptcha(Request request) throws IOException {
        Session session = sessionOf(request);
        if (session == null) {
            return new Response(sessionExpired);
        }
        Response response = captchaImage(session.captcha);
        // Real captcha images come without their answer; here the Captcha-Text header carries it,
        // as lastCaptcha does, so runs need not read the image.
        response.headers.put("Captcha-Text", session.captcha);
        return response;
    }

    private Response requestOtp(Request request) {
        Session session = checkedSession(request);
        if (session == null) {
            return new Response(sessionExpired);
        }
        if (!session.captcha.equalsIgnoreCase(request.params.get("CAPTCHA"))) {
            return new Response("Invalid Captcha. Please try again.");
        }
        String id = request.params.get("EID");
        String dateTime = request.params.getOrDefault("DATETIME", "");
        for (String[] resident : residents) {
            boolean byAadhaar = dateTime.isEmpty() && resident[3].equals(id);
            boolean byEnrolment = resident[0].equals(id) && (resident[1] + " " + resident[2]).equals(dateTime);
            if ((byAadhaar || byEnrolment) && resident[4].equalsIgnoreCase(request.params.get("NAME"))
                    && resident[5].equals(request.params.get("PINCODE"))) {
                session.resident = resident;
                if (byAadhaar) {
                    return new Response("OTP would be send to your registered mobile number "
                            + masked(resident[6]) + ". Press Submit to continue.");
                }
                String mobile = request.params.get("MOBILE");
                sendOtp(session, mobile);
                return new Response("OTP has been sent to mobile number " + masked(mobile) + ".");
            }
        }
        return new Response("Entered details do not match our records. Please check and try again.");
    }

    private Response sendOtpToRegisteredMobile(Request request) {
        Session session = checkedSession(request);
        if (session == null || session.resident == null) {
            return new Response(sessionExpired);
        }
        sendOtp(session, session.resident[6]);
        return new Response("OTP has been sent to your registered mobile number " + masked(session.resident[6]) + ".");
    }

    private Response eAadhaarLetter(Request request) throws IOException {
        Session session = checkedSession(request);
        if (session == null || session.otp == null || !session.otp.equals(request.params.get("otpField"))) {
            return new Response("Invalid OTP. Please enter the OTP you received and try again.");
        }
        session.otp = null;
        String[] resident = session.resident;
        Response response = new Response(letter(resident), "application/pdf");
        response.headers.put("Content-Disposition",
                "attachment; filename=\"EAadhaar_" + resident[3].replace("/", "") + ".pdf\"");
        return response;
    }

    /** The session of the request's cookie, if its CSRF token is the one the page gave. */
    private Session checkedSession(Request request) {
        Session session = sessionOf(request);
        return session != null && session.token.equals(request.params.get("CSRFToken")) ? session : null;
    }

    private void sendOtp(Session session, String mobile) {
        session.otp = randomText(6, "0123456789");
        lastSms = "e-Aadhaar: Your One Time Password is " + session.otp;
        System.out.println("SMS to " + mobile + ": " + lastSms);
    }

    /** The resident's e-Aadhaar letter: a one-page PDF opened with the resident's pin code. */
    private byte[] letter(String[] resident) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
                text.newLineAtOffset(72, 700);
                for (String line : new String[] {"e-Aadhaar", "Name: " + resident[4],
                        "Aadhaar Number: " + resident[3].replace("/", " "), "Pin Code: " + resident[5],
                        "Enrolment No: " + resident[0] + " " + resident[1] + " " + resident[2]}) {
                    text.showText(line);
                    text.newLineAtOffset(0, -24);
                }
                text.endText();
            }
            StandardProtectionPolicy policy = new StandardProtectionPolicy(
                    randomText(16, "0123456789abcdef"), resident[5], new AccessPermission());
            policy.setEncryptionKeyLength(128);
            document.protect(policy);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    // ---- resident portal: check enrolment status ----

    private Response statusPage() {
        Session session = new Session();
        session.captcha = randomText(5, "abcdefghjkmnpqrstuvwxyz23456789");
        session.formDate = String.valueOf(System.currentTimeMillis());
        String id = newSession(session);
        Response response = new Response("<html><body>"
                + "<form name=\"_checkaadhaarstatus_WAR_rpcheckaadhaarstatusportlet_fm\" method=\"post\""
                + " action=\"https://resident.uidai.net.in/check-aadhaar-status\">"
                + "<input type=\"hidden\" name=\"_checkaadhaarstatus_WAR_rpcheckaadhaarstatusportlet_formDate\""
                + " value=\"" + session.formDate + "\">"
                + "<img class=\"captcha\" src=\"https://resident.uidai.net.in/check-aadhaar-status/captcha\">"
                + "</form></body></html>");
        // Sent in lower case, as the portal does: the app looks the header up by that name.
        response.headers.put("set-cookie", "JSESSIONID=" + id + "; Path=/; Secure");
        return response;
    }

    private Response statusCaptcha(Request request) throws IOException {
        Session session = sessionOf(request);
        return session == null ? new Response("") : captchaImage(session.captcha);
    }

    private Response status(Request request) {
        Session session = sessionOf(request);
        String prefix = "_checkaadhaarstatus_WAR_rpcheckaadhaarstatusportlet_";
        if (session == null || !session.formDate.equals(request.params.get(prefix + "formDate"))) {
            return statusAnswer("portlet-msg-error", "Your request could not be processed. Please reload the page.");
        }
        if (!session.captcha.equalsIgnoreCase(request.params.get(prefix + "captchaText"))) {
            return statusAnswer("portlet-msg-error", "Invalid Captcha");
        }
        for (String[] resident : residents) {
            if (resident[0].equals(request.params.get("eid"))
                    && (resident[1] + " " + resident[2]).equals(request.params.get("dateTime"))) {
                return statusAnswer(resident[7].equals("info") ? "sp-imp-info-box-2" : "portlet-msg-success",
                        resident[8]);
            }
        }
        return statusAnswer("portlet-msg-error", "No record found for the given Enrolment Number and Date/Time.");
    }

    private static Response statusAnswer(String boxClass, String text) {
        return new Response("<html><body><div class=\"" + boxClass + "\">" + text + "</div></body></html>");
    }

    // ---- shared ----

    private Session sessionOf(Request request) {
        return sessions.get(String.valueOf(request.cookie("JSESSIONID")));
    }

    private String newSession(Session session) {
        String id = randomText(24, "0123456789ABCDEF");
        sessions.put(id, session);
        return id;
    }

    private static Response captchaImage(String text) throws IOException {
        lastCaptcha = text;
        BufferedImage image = new BufferedImage(160, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 160, 50);
        graphics.setColor(Color.DARK_GRAY);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        graphics.drawString(text, 14, 36);
        graphics.drawLine(0, 30, 160, 18);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Response(png.toByteArray(), "image/png");
    }

    private String randomText(int length, String alphabet) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return text.toString();
    }

    private static String masked(String mobile) {
        return "XXXXXX" + mobile.substring(Math.max(0, mobile.length() - 4));
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("ISO-8859-1");
    }

    private static void write(OutputStream out, Response response) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + (response.status == 200 ? " OK" : " Not Found") + "\r\n");
        head.append("Content-Type: ").append(response.contentType).append("\r\n");
        head.append("Content-Length: ").append(response.body.length).append("\r\n");
        head.append("Connection: close\r\n");
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(response.body);
        out.flush();
    }
}
