package com.telnodex.stubs.zyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telnodex.zyadaggregate.ZYAGSecurity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the ZY game server (not the real service): a JDK HttpServer on localhost that
 * answers the endpoints the app calls from the data files in a folder a user can edit (stubs/data):
 *   GET  /ZYGameServer/app/v1/gameParam/{key}              gameParam.json (online parameters)
 *   GET  /ZYGameServer/app/v1/gameList/{key}?channel=...   gameList.json (promoted games)
 *   POST /ZYGameServer/app/v1/statistics                   kept in posts(), answers {"code":0}
 *   GET  /ZYConvergeServer/app/v1/gp/GetPolymerizationInfo aggregateConfig.json, encrypted with ZYAGSecurity
 *   POST /ZYConvergeServer/app/v1/gp/GetPolymerizationInfo aggregator analytics, kept in posts(), answers {"code":0}
 *   GET  /images/{name}                                     images/{name} (small placeholder PNGs)
 * "{HOST}" in a data file is replaced by url(). Anything else answers 404.
 */
public class ZYServerStub {
    private static final String PARAM = "/ZYGameServer/app/v1/gameParam/";
    private static final String GAME_LIST = "/ZYGameServer/app/v1/gameList/";
    private static final String STATISTICS = "/ZYGameServer/app/v1/statistics";
    private static final String AGGREGATE = "/ZYConvergeServer/app/v1/gp/GetPolymerizationInfo";

    private final File dataDir;
    private final HttpServer server;
    private final List<String> posts = Collections.synchronizedList(new ArrayList<String>());

    /** port 0 picks a free port. */
    public ZYServerStub(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public ZYServerStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL, without a trailing slash (the form the zy.host setting takes). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Each POST received, as "path body". */
    public List<String> posts() {
        return posts;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        int status = 200;
        byte[] body;
        try {
            if ("POST".equals(exchange.getRequestMethod()) && (path.equals(STATISTICS) || path.equals(AGGREGATE))) {
                posts.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith(PARAM)) {
                body = data("gameParam.json");
            } else if (path.startsWith(GAME_LIST)) {
                body = data("gameList.json");
            } else if (path.equals(AGGREGATE)) {
                body = ZYAGSecurity.encryptData(data("aggregateConfig.json"));
                type = "application/octet-stream";
            } else if (path.startsWith("/images/")) {
                body = Files.readAllBytes(new File(new File(dataDir, "images"), new File(path).getName()).toPath());
                type = "image/png";
            } else {
                throw new IOException("no such endpoint");
            }
        } catch (IOException e) {
            status = 404;
            body = ("{\"code\":404,\"message\":\"" + path + " not found\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] data(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
        return text.replace("{HOST}", url()).getBytes(StandardCharsets.UTF_8);
    }
}
