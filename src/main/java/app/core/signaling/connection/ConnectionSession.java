/*
 * Runs one connection to the signaling server on its own daemon thread. The thread opens the
 * socket and sends the connect request with the token. It then reads one JSON line at a time and
 * hands each to the handler registered for the line's service, until the stream ends or the socket
 * fails. send may be called from other threads, and close stops the reader by closing the socket.
 * The client clears state.active before close, so that run can tell an expected stop from a
 * failure.
 */
package app.core.signaling.connection;

import com.stringee.StringeeClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.core.signaling.connection.message.SignalingResponse;
import app.signaling.response.BaseResponseHandler;
import app.signaling.response.ConnectionHandler;
import app.signaling.response.ConversationInfoHandler;
import app.signaling.response.ConversationListHandler;

/**
 * One connection to the signaling server: its thread opens the socket, sends the connect request
 * and hands each reply to the handler of its service until the session is closed.
 */
public class ConnectionSession extends Thread {
    /**
     * Static, so every session shares these three handler objects; a reply whose service has no
     * entry here is dropped.
     */
    private static final Map<String, BaseResponseHandler> HANDLERS = new HashMap<>();

    static {
        HANDLERS.put("connect", new ConnectionHandler());
        HANDLERS.put("getConversation", new ConversationInfoHandler());
        HANDLERS.put("getConversationsWithUser", new ConversationListHandler());
    }

    /**
     * Public so the client can clear active before it calls close.
     */
    public final SessionState state = new SessionState();
    private final StringeeClient client;
    private final String host;
    private final int port;
    private final String token;
    /**
     * Assigned on the session thread in run and read by close and send on other threads, hence
     * volatile.
     */
    private volatile Socket socket;
    private volatile PrintWriter writer;

    public ConnectionSession(StringeeClient client, String host, int port, String token) {
        this.client = client;
        this.host = host;
        this.port = port;
        this.token = token;
        // A daemon thread does not keep the JVM alive once the other threads end.
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            // Connecting blocks this thread only; connect() on the client has already returned.
            socket = new Socket(host, port);
            // Autoflush is on, so each println in send goes out at once.
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            // The connect request is the first line on the socket, written before any reply is
            // read.
            send(SignalingResponse.create("service", "connect", "token", token));
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // active is checked before each read. A read already blocked ends when close() shuts
            // the socket, and a null line at end of stream ends the loop without an error.
            while (state.active && (line = reader.readLine()) != null) {
                SignalingResponse response = new SignalingResponse(line);
                // A reply with no service key gives a null key, which this HashMap maps to no
                // handler.
                BaseResponseHandler handler = HANDLERS.get(response.get("service"));
                if (handler != null) {
                    // Handlers run on this reader thread, so the next line is not read until
                    // handle returns.
                    handler.handle(client, response);
                }
            }
        } catch (IOException e) {
            // A socket closed by the client's connect() comes here with active already false and
            // is not reported. Any other I/O failure clears the client's connecting flag through
            // d(false).
            if (state.active) {
                e.printStackTrace();
                client.d(false);
            }
        }
    }

    /**
     * Synchronized so lines written from several threads never interleave. It may be called only
     * once run has created writer.
     */
    public synchronized void send(SignalingResponse message) {
        writer.println(message);
    }

    /**
     * Closing the socket makes a readLine blocked in run return or throw, which ends the thread.
     */
    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
