package com.belvetra.updater.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the vendor's update web service, which can't be had here. JDK only.
 *
 * POST /updateservice/main.asmx/checkIn takes the client's encrypted form fields a to h and answers
 * the web service's XML reply: one string element holding the encrypted, '#'-joined items that
 * ServerCheckIn reads. GET /updates/NAME serves the update file.
 *
 * java stubs/server/com/belvetra/updater/server/UpdateServer.java FILE LATEST_BUILD CONN_OPTION CHECKIN_INTERVAL [PORT]
 */
public class UpdateServer {

    /** The secrets shared with the client: UpdaterPublic.clientHandshakeCode and encryptionKey. */
    static final String CLIENT_HANDSHAKE_CODE = "CLIENT_HANDSHAKE_CODE";
    static final String ENCRYPTION_KEY = "ENCRYPTION_KEY";

    private final HttpServer server;
    private final File update;
    private final String latestBuild;
    private final String connectionOption;
    private final String checkInInterval;

    public UpdateServer(int port, File update, String latestBuild, String connectionOption,
            String checkInInterval) throws IOException {
        this.update = update;
        this.latestBuild = latestBuild;
        this.connectionOption = connectionOption;
        this.checkInInterval = checkInInterval;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/updateservice/main.asmx/checkIn", this::checkIn);
        server.createContext("/updates/", this::serveUpdate);
        server.start();
    }

    public String checkInUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/updateservice/main.asmx/checkIn";
    }

    public String updateUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/updates/" + update.getName();
    }

    public void stop() {
        server.stop(0);
    }

    private void checkIn(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> fields = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            for (String pair : body.split("&")) {
                String[] field = pair.split("=", 2);
                fields.put(URLDecoder.decode(field[0], UTF_8), decrypt(URLDecoder.decode(field[1], UTF_8)));
            }
            List<String> items = new ArrayList<>();
            if (CLIENT_HANDSHAKE_CODE.equals(fields.get("a"))) {
                items.add("HANDSHAKE=" + CLIENT_HANDSHAKE_CODE);
            }
            items.add("DL_AVAIL=" + (latestBuild.equals(fields.get("f")) ? "FALSE" : "TRUE"));
            items.add("DL_CONN_OPT=" + connectionOption);
            items.add("DL_URL=" + updateUrl());
            items.add("CHECKIN_INTERVAL=" + checkInInterval);
            items.add("UPDATE_CHECKSUM=" + md5(update));
            String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"updateService\">"
                    + encrypt(String.join("#", items)) + "</string>";
            send(exchange, 200, reply.getBytes(UTF_8));
        } catch (GeneralSecurityException | RuntimeException e) {
            send(exchange, 400, e.toString().getBytes(UTF_8));
        }
    }

    private void serveUpdate(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/updates/" + update.getName())) {
            send(exchange, 200, Files.readAllBytes(update.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The protocol's cipher: AES/ECB/PKCS5Padding keyed by the first 16 bytes of SHA-256(key), in Base64. */
    private static Cipher cipher(int mode) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(ENCRYPTION_KEY.getBytes(UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
        return cipher;
    }

    static String encrypt(String text) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(UTF_8)));
    }

    static String decrypt(String text) throws GeneralSecurityException {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), UTF_8);
    }

    static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(args.length > 4 ? Integer.parseInt(args[4]) : 8080,
                new File(args[0]), args[1], args[2], args[3]);
        System.out.println("Check-in URL (UpdaterPublic.checkInMethodURL): " + server.checkInUrl());
        System.out.println("Update file: " + server.updateUrl());
    }
}
