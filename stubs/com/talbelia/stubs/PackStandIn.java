/*
 * Stand-in for the packing server and its object storage (Aliyun OSS or AWS S3), which can't be
 * had here; the tests and the example run against it. It listens at the serverHost of the
 * settings and serves the three /communication requests there, with path-style /bucket/key
 * storage on the same port. The next port serves GET of objects over HTTPS, with a self-signed
 * localhost certificate that keytool makes in target/standin.p12. Tokens and credentials are
 * issued per session, the upload's size and MD5 are checked, and the packed file is the gzip of
 * the uploaded bytes, a stand-in for the real protection.
 */
package com.talbelia.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.talbelia.swputil.SWPConfigParser;
import com.talbelia.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.digest.DigestUtils;

public class PackStandIn
{
    private static final String KEYSTORE = "target/standin.p12";
    private static final String KEYSTORE_PASSWORD = "standin";
    private static final String BUCKET = "standin-bucket";

    private final URI mHost = URI.create(new SWPConfigParser().getServerHost());
    private final int mHttpsPort = mHost.getPort() + 1;
    /**
     * Objects by their path, /bucket/key.
     */
    private final Map<String, byte[]> mObjects = new ConcurrentHashMap<>();
    /**
     * The init result of each session by its token, with the pack's outcome added to it.
     */
    private final Map<String, JSONObject> mSessions = new ConcurrentHashMap<>();
    private HttpServer mHttpServer;
    private HttpsServer mHttpsServer;

    public static void main(String[] args) throws Exception {
        new PackStandIn().start();
    }

    public void start() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mHttpServer = HttpServer.create(new InetSocketAddress(loopback, mHost.getPort()), 0);
        mHttpServer.createContext("/", this::handle);
        mHttpServer.start();
        mHttpsServer = HttpsServer.create(new InetSocketAddress(loopback, mHttpsPort), 0);
        mHttpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        mHttpsServer.createContext("/", this::handle);
        mHttpsServer.start();
        Logger.LogInfo("stand-in listening at " + mHost + " and https://localhost:" + mHttpsPort);
    }

    public void stop() {
        mHttpServer.stop(0);
        mHttpsServer.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        if (!new File(KEYSTORE).isFile()) {
            new File(KEYSTORE).getParentFile().mkdirs();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", KEYSTORE,
                    "-storepass", KEYSTORE_PASSWORD).inheritIO().start().waitFor();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        byte[] reply = new byte[0];
        if (path.startsWith("/communication/")) {
            JSONObject request = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            JSONObject answer = answer(path.substring("/communication/".length()), request.getJSONObject("body"),
                    exchange.getRequestHeaders().getFirst("token"));
            reply = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            String credential = exchange.getRequestHeaders().containsKey("x-oss-security-token")
                    ? exchange.getRequestHeaders().getFirst("x-oss-security-token")
                    : exchange.getRequestHeaders().getFirst("x-amz-security-token");
            if (mSessions.values().stream().anyMatch(session -> session.getString("SecurityToken").equals(credential))) {
                if (exchange.getRequestHeaders().containsKey("x-amz-decoded-content-length")) {
                    body = decodeAwsChunked(body);
                }
                mObjects.put(path, body);
                exchange.getResponseHeaders().add("ETag", "\"" + DigestUtils.md5Hex(body) + "\"");
            } else {
                status = 403;
            }
        } else if (mObjects.containsKey(path)) {
            reply = mObjects.get(path);
        } else {
            status = 404;
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /**
     * Each chunk is a line of its hex size (with an optional ;chunk-signature=...), CRLF, the
     * bytes and CRLF; the chunk of size 0 is followed by trailers, which are dropped.
     */
    private static byte[] decodeAwsChunked(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        int at = 0;
        while (true) {
            int lineEnd = text.indexOf("\r\n", at);
            int size = Integer.parseInt(text.substring(at, lineEnd).split(";")[0].trim(), 16);
            if (size == 0) {
                return decoded.toByteArray();
            }
            decoded.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
    }

    private JSONObject answer(String stage, JSONObject body, String token) throws IOException {
        if ("winFirstRequest".equals(stage)) {
            return openSession(body);
        }
        JSONObject session = token == null ? null : mSessions.get(token);
        if (session == null) {
            return reply(300, "unknown token", null);
        }
        if ("winSecondRequest".equals(stage)) {
            pack(session, body);
            return reply(200, null, new JSONObject());
        }
        JSONObject result = new JSONObject();
        String packedKey = session.getString("packedKey");
        if (session.containsKey("failure")) {
            result.put("status", 4);
            return reply(200, session.getString("failure"), result);
        } else if (packedKey == null) {
            result.put("status", 1);
        } else if ("aliyun".equals(session.getString("ossprovider"))) {
            result.put("status", 3);
            result.put("fileURL", packedKey);
        } else {
            result.put("status", 200);
            result.put("downloadUrl", "https://localhost:" + mHttpsPort + "/" + BUCKET + "/" + packedKey);
            result.put("downloadExpiresAt", Instant.now().plus(Duration.ofMinutes(15)).toString());
        }
        return reply(200, null, result);
    }

    private JSONObject openSession(JSONObject body) {
        String gameKey = body.getString("gameKey");
        int serverMode = body.getIntValue("serverMode");
        if (gameKey == null || gameKey.isEmpty()) {
            return reply(300, "gameKey is empty", null);
        }
        if (serverMode != 0 && serverMode != 1) {
            return reply(300, "unsupported serverMode " + serverMode, null);
        }
        JSONObject config = new JSONObject();
        config.put("gameKey", gameKey);
        config.put("packageName", body.getString("packageName"));
        config.put("gameName", body.getString("gameName"));
        config.put("gameVersion", body.getString("gameVersion"));

        String token = UUID.randomUUID().toString();
        JSONObject result = new JSONObject();
        result.put("token", token);
        result.put("configjson", Base64.getEncoder().encodeToString(config.toJSONString().getBytes(StandardCharsets.UTF_8)));
        result.put("AccessKeyId", "STS." + UUID.randomUUID());
        result.put("AccessKeySecret", UUID.randomUUID().toString());
        result.put("SecurityToken", UUID.randomUUID().toString());
        result.put("ossobjectkey", "upload/" + token + "/input");
        result.put("ossprovider", serverMode == 0 ? "aliyun" : "aws_s3");
        result.put("ossbucketname", BUCKET);
        result.put("ossregion", "us-east-1");
        result.put("ossendpoint", mHost.toString());
        result.put("gameid", DigestUtils.md5Hex(gameKey).substring(0, 8));
        result.put("Expiration", Instant.now().plus(Duration.ofHours(1)).toString());
        mSessions.put(token, result);
        return reply(200, null, result);
    }

    /**
     * Checks the uploaded object against fileSize, fileMd5 and configJson; the outcome is kept
     * for the status request.
     */
    private void pack(JSONObject session, JSONObject body) throws IOException {
        session.remove("packedKey");
        session.remove("failure");
        byte[] uploaded = mObjects.get("/" + BUCKET + "/" + body.getString("filePath"));
        String failure = uploaded == null ? "uploaded object not found"
                : uploaded.length != body.getLongValue("fileSize") ? "fileSize does not match"
                : !DigestUtils.md5Hex(uploaded).equals(body.getString("fileMd5")) ? "fileMd5 does not match"
                : null;
        if (failure == null) {
            try {
                if (JSON.parseObject(new String(Base64.getDecoder().decode(body.getString("configJson")), StandardCharsets.UTF_8)) == null) {
                    failure = "configJson is not JSON";
                }
            } catch (RuntimeException e) {
                failure = "configJson is not JSON";
            }
        }
        if (failure != null) {
            session.put("failure", failure);
            return;
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
            gzip.write(uploaded);
        }
        String packedKey = "packed/" + UUID.randomUUID() + ".gz";
        mObjects.put("/" + BUCKET + "/" + packedKey, packed.toByteArray());
        session.put("packedKey", packedKey);
    }

    private static JSONObject reply(int flag, String msg, JSONObject result) {
        JSONObject reply = new JSONObject();
        reply.put("succ_flag", flag);
        reply.put("msg", msg);
        reply.put("result", result);
        return reply;
    }
}
