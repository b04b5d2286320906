/*
 * Stand-in for the account server (a sign-in service, not rebuilt): a local HTTP server on this
 * machine that answers the register path with the user record and the config path with the
 * I-frame interval list it is started with. The example's OkHttp client is pointed at it.
 */
package com.galrevan.account;

import com.galrevan.link.entities.IFrameIntervalData;
import com.galrevan.link.user.UserBean;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class AccountServer {
    private final HttpServer server;

    public AccountServer(UserBean.Data user, List<IFrameIntervalData> intervals) throws IOException {
        Gson gson = new Gson();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/rcg/account/user/phone/register", exchange -> answer(exchange, gson.toJsonTree(user), gson));
        server.createContext("/rcg//basic/v4/phone/config", exchange -> answer(exchange, gson.toJsonTree(intervals), gson));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, com.google.gson.JsonElement data, Gson gson) throws IOException {
        exchange.getRequestBody().readAllBytes();
        JsonObject body = new JsonObject();
        body.addProperty("statusCode", 200);
        body.addProperty("errorMsg", "");
        body.add("data", data);
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
