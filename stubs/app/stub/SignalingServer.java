package app.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the signaling server and its stats address, for the tests and the example; the
 * real server is not part of this project. It listens on loopback, speaks the client's wire (one
 * JSON object per line, its kind in "service"), answers each request from the conversations that
 * it is given at its start and keeps every request and stats body that it received, in order.
 */
public class SignalingServer {
    private static final int PROJECT_ID = 1;
    private final JSONArray conversations;
    private final ServerSocket serverSocket;
    private final HttpServer httpServer;
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final AtomicInteger connectionIds = new AtomicInteger();

    public SignalingServer(int port, JSONArray conversations) throws IOException {
        this.conversations = conversations;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpServer.createContext("/stats", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    received.add(new JSONObject(body).put("service", "stats"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        httpServer.start();
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * An unsigned token for userId that expires at exp, in seconds.
     */
    public static String token(String userId, long exp) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String payload = "{\"userId\":\"" + userId + "\",\"exp\":" + exp + "}";
        return encoder.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".unsigned";
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public String statsAddress() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + httpServer.getAddress().getPort() + "/stats";
    }

    /**
     * What was received for service, in order, waiting up to ten seconds for count of them.
     */
    public List<JSONObject> received(String service, int count) throws InterruptedException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            found.clear();
            for (JSONObject object : received) {
                if (service.equals(object.optString("service"))) {
                    found.add(object);
                }
            }
            if (found.size() >= count) {
                break;
            }
            Thread.sleep(100);
        }
        return found;
    }

    public void close() throws IOException {
        serverSocket.close();
        httpServer.stop(0);
    }

    private void serve(Socket socket) {
        String user = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            String line;
            while ((line = reader.readLine()) != null) {
                JSONObject request = new JSONObject(line);
                received.add(request);
                String service = request.getString("service");
                JSONObject reply = new JSONObject().put("service", service).put("r", 0).put("requestId", request.optInt("requestId"));
                if (service.equals("connect")) {
                    user = connect(request.optString("token"), reply);
                } else if (service.equals("getConversation")) {
                    JSONArray list = new JSONArray();
                    for (int i = 0; i < conversations.length(); i++) {
                        if (conversations.getJSONObject(i).getString("convId").equals(request.getString("convId"))) {
                            list.put(conversations.getJSONObject(i));
                        }
                    }
                    reply.put("r", list.length() > 0 ? 0 : 1).put("listConvs", list);
                } else if (service.equals("getConversationsWithUser")) {
                    JSONArray list = new JSONArray();
                    for (int i = 0; i < conversations.length(); i++) {
                        JSONObject conversation = conversations.getJSONObject(i);
                        if (hasParticipant(conversation, user) && hasParticipant(conversation, request.getString("userId"))) {
                            list.put(conversation);
                        }
                    }
                    reply.put("conversations", list);
                }
                writer.println(reply);
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    private static boolean hasParticipant(JSONObject conversation, String user) throws JSONException {
        JSONArray participants = conversation.getJSONArray("participants");
        for (int i = 0; i < participants.length(); i++) {
            if (participants.getJSONObject(i).getString("user").equals(user)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the token and fills the connect reply; returns the connected user, or null.
     */
    private String connect(String token, JSONObject reply) throws JSONException {
        if (token.isEmpty()) {
            reply.put("r", 1);
            return null;
        }
        JSONObject payload;
        try {
            payload = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8));
            payload.getString("userId");
        } catch (RuntimeException | JSONException e) {
            reply.put("r", 2);
            return null;
        }
        if (payload.optLong("exp") < System.currentTimeMillis() / 1000) {
            reply.put("r", 6);
            return null;
        }
        reply.put("userId", payload.getString("userId")).put("projectId", PROJECT_ID).put("connectionId", connectionIds.incrementAndGet());
        return payload.getString("userId");
    }
}
