/*
 * Stand-in for the VPN provider's servers, on this machine: serves servers.json over HTTP with every
 * address set to its own tunnel port, and takes tunnels there ("CONNECT" answered by "OK").
 */
package vpnserver;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer implements AutoCloseable {
    private final HttpServer http;
    private final ServerSocket tunnel;
    private final List<Socket> tunnels = new CopyOnWriteArrayList<>();
    /** The list served, as JSON. */
    public volatile String list;
    /** False: tunnels are taken but their handshake is never answered. */
    public volatile boolean answer = true;

    public StubServer(int httpPort, String listFile) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tunnel = new ServerSocket(0, 50, loopback);
        list = new String(Files.readAllBytes(Paths.get(listFile)), StandardCharsets.UTF_8)
                .replace("TUNNEL", loopback.getHostAddress() + ":" + tunnel.getLocalPort());
        acceptAll(tunnel, this::serveTunnel);
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", exchange -> {
            byte[] body = list.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
    }

    public String listUrl() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort() + "/servers";
    }

    private interface Connection {
        void serve(Socket socket) throws IOException;
    }

    private static void acceptAll(ServerSocket server, Connection connection) {
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (Socket s = socket) {
                            connection.serve(s);
                        } catch (IOException ignored) {
                        }
                    }).start();
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    private void serveTunnel(Socket socket) throws IOException {
        tunnels.add(socket);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            if ("CONNECT".equals(in.readLine()) && answer) send(socket, "OK");
            while (in.readLine() != null) {
                // the client sends nothing more; this waits until the tunnel closes
            }
        } finally {
            tunnels.remove(socket);
        }
    }

    private static void send(Socket socket, String line) throws IOException {
        socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    public int tunnelCount() {
        return tunnels.size();
    }

    /** Tells every open tunnel that P2P traffic was seen. */
    public void sendP2pNotice() throws IOException {
        for (Socket socket : tunnels) send(socket, "P2P");
    }

    /** Drops every open tunnel, as a server that goes down. */
    public void dropTunnels() throws IOException {
        for (Socket socket : tunnels) socket.close();
    }

    @Override
    public void close() throws IOException {
        http.stop(0);
        tunnel.close();
        dropTunnels();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080, "stubs/vpnserver/servers.json");
        System.out.println("Server list at " + server.listUrl());
    }
}
