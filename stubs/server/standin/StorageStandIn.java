/*
 * Stand-in for Cloudflare R2 and for MEGA's API and storage servers, which can't be reached here:
 * one small HTTPS server on this machine that serves the files of one folder.
 * - R2: GET /NAME on https://bucket.r2.cloudflarestorage.com serves the file NAME.
 * - MEGA: share(NAME) keeps a copy of the file encrypted as MEGA stores it (AES-CTR under a fresh
 *   key and nonce, with the file MAC that MegaTransfer checks) and gives its share link,
 *   https://mega.nz/file/ID#KEY. The API (POST /cs on g.api.mega.co.nz) answers
 *   [{"a":"g","g":1,"ssl":2,"p":ID}] with [{"s":SIZE,"g":"https://gfs.userstorage.mega.co.nz/dl/ID"}],
 *   or a number for an unknown id, and that address plus /0-N serves the encrypted bytes.
 * The app reaches it through settings: stubs/tls/hosts points those names at this machine and
 * stubs/tls/stand-in.p12 holds the certificate, as key store here and trust store for the app.
 * Run from the project folder, as root for port 443:
 *   java stubs/server/standin/StorageStandIn.java FOLDER
 * It prints each file's R2 address and MEGA link.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StorageStandIn {
    private static final String R2_HOST = "bucket.r2.cloudflarestorage.com";
    private static final String DOWNLOAD_HOST = "gfs.userstorage.mega.co.nz";
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static final Pattern FILE_ID = Pattern.compile("\"p\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern RANGE = Pattern.compile("/dl/([^/]+)/(\\d+)-(\\d+)");

    private final Path folder;
    private final Map<String, byte[]> encrypted = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** provider is the TLS provider's name, or null for the JDK's default. */
    public StorageStandIn(Path folder, int port, String provider) throws Exception {
        this.folder = folder.toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream store = Files.newInputStream(Path.of("stubs/tls/stand-in.p12"))) {
            keys.load(store, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = provider == null ? SSLContext.getInstance("TLS") : SSLContext.getInstance("TLS", provider);
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        StorageStandIn standIn = new StorageStandIn(Path.of(args[0]), 443, null);
        try (Stream<Path> files = Files.list(standIn.folder)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                String name = file.getFileName().toString();
                System.out.println(name + "\n  R2:   " + standIn.object(name) + "\n  MEGA: " + standIn.share(name));
            }
        }
    }

    /** The R2 address of a file in the folder. */
    public String object(String name) {
        return "https://" + R2_HOST + "/" + name;
    }

    /** Keeps the file encrypted as MEGA stores it and returns its share link. */
    public String share(String name) throws IOException, GeneralSecurityException {
        byte[] plain = Files.readAllBytes(folder.resolve(name));
        byte[] aes = new byte[16];
        byte[] key = new byte[32];
        random.nextBytes(aes);
        random.nextBytes(key);
        SecretKeySpec secret = new SecretKeySpec(aes, "AES");
        // Bytes 16-23 of the link's key are the nonce and 24-31 the condensed file MAC; the AES
        // key is bytes 0-15 XOR 16-31.
        byte[] nonce = Arrays.copyOfRange(key, 16, 24);
        System.arraycopy(mac(plain, secret, nonce), 0, key, 24, 8);
        for (int index = 0; index < 16; index++) key[index] = (byte) (aes[index] ^ key[index + 16]);
        Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
        ctr.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(Arrays.copyOf(nonce, 16)));
        byte[] idBytes = new byte[6];
        random.nextBytes(idBytes);
        String id = Base64.getUrlEncoder().withoutPadding().encodeToString(idBytes);
        encrypted.put(id, ctr.doFinal(plain));
        return "https://mega.nz/file/" + id + "#" + Base64.getUrlEncoder().withoutPadding().encodeToString(key);
    }

    /**
     * MEGA's file MAC: a CBC-MAC per chunk (128 KiB, growing by 128 KiB up to 1 MiB) over the
     * zero-padded plaintext with the nonce twice as IV, each folded into the file MAC through ECB,
     * then condensed to 8 bytes.
     */
    private static byte[] mac(byte[] plain, SecretKeySpec secret, byte[] nonce) throws GeneralSecurityException {
        byte[] iv = Arrays.copyOf(nonce, 16);
        System.arraycopy(nonce, 0, iv, 8, 8);
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, secret);
        byte[] mac = new byte[16];
        for (int offset = 0, chunk = 128 * 1024; offset < plain.length; offset += chunk, chunk = Math.min(1024 * 1024, chunk + 128 * 1024)) {
            int length = Math.min(chunk, plain.length - offset);
            cbc.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
            byte[] chained = cbc.doFinal(Arrays.copyOfRange(plain, offset, offset + ((length + 15) & ~15)));
            for (int index = 0; index < 16; index++) mac[index] ^= chained[chained.length - 16 + index];
            mac = ecb.doFinal(mac);
        }
        byte[] condensed = new byte[8];
        for (int index = 0; index < 4; index++) {
            condensed[index] = (byte) (mac[index] ^ mac[index + 4]);
            condensed[index + 4] = (byte) (mac[index + 8] ^ mac[index + 12]);
        }
        return condensed;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try (exchange) {
            if (exchange.getRequestMethod().equals("POST") && path.equals("/cs")) {
                Matcher id = FILE_ID.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                byte[] data = id.find() ? encrypted.get(id.group(1)) : null;
                // MEGA answers a number, its error code, for a file it does not have.
                String answer = data == null ? "[-9]"
                        : "[{\"s\":" + data.length + ",\"g\":\"https://" + DOWNLOAD_HOST + "/dl/" + id.group(1) + "\"}]";
                send(exchange, "application/json", answer.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Matcher range = RANGE.matcher(path);
            if (range.matches() && encrypted.containsKey(range.group(1))) {
                byte[] data = encrypted.get(range.group(1));
                int from = Integer.parseInt(range.group(2));
                int to = Math.min(data.length - 1, Integer.parseInt(range.group(3)));
                send(exchange, "application/octet-stream", Arrays.copyOfRange(data, from, to + 1));
                return;
            }
            Path file = folder.resolve(path.substring(1)).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String name = file.getFileName().toString();
            String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
            send(exchange, type, Files.readAllBytes(file));
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().put("Content-Type", List.of(type));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
