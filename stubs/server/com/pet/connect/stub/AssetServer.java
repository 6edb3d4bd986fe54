// Stand-in for the game's asset server (assets-a.example and assets-b.example), which can't be
// had: a small HTTPS server of static files on 127.0.0.1:443, from the folder www beside this
// package. The build makes its certificate, which names both hosts; background.mp3, silent, is
// made when it starts.
package com.pet.connect.stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AssetServer {
    // the paths asked for, in order
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        Path www = Paths.get(System.getProperty("stub.www")).toAbsolutePath();
        byte[] music = silentMp3(2_641_075);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            Path file = www.resolve(path.substring(1)).normalize();
            byte[] body = path.equals("/pet-connect/background.mp3") ? music
                    : file.startsWith(www) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    // MPEG-1 layer III frames at 128 kbit/s and 44.1 kHz whose zero side information decodes
    // to silence, at least size bytes of them
    private static byte[] silentMp3(int size) {
        int frame = 417, frames = (size + frame - 1) / frame;
        byte[] mp3 = new byte[frames * frame];
        for (int index = 0; index < frames; index++) {
            mp3[index * frame] = (byte) 0xFF;
            mp3[index * frame + 1] = (byte) 0xFB;
            mp3[index * frame + 2] = (byte) 0x90;
        }
        return mp3;
    }
}
