/*
 * Connects a client as alice, asks for two conversations and then checks whether a local user row
 * for alice exists. It then reconnects with two rooms registered, and finally connects a second
 * client with a different token. Each listener and callback method, except onConnectionError,
 * releases one permit of the done semaphore. Each step waits for the number of permits it expects,
 * for at most ten seconds.
 */
import com.stringee.ClientTestBase;
import com.stringee.StringeeClient;
import com.stringee.conference.StringeeRoom;
import com.stringee.exception.StringeeError;
import com.stringee.listener.StringeeConnectionListener;
import com.stringee.messaging.Conversation;
import com.stringee.messaging.User;
import com.stringee.messaging.listeners.CallbackListener;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.database.ConversationDatabase;
import app.stub.SignalingServer;

/**
 * The README's example, run by mvn -B -q test -Dtest=Example: an app that uses the client against
 * the stand-in signaling server on loopback, printing what it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Starts with no permits, so each await blocks until the callbacks have released that many.
     */
    private final Semaphore done = new Semaphore(0);

    private final StringeeConnectionListener listener = new StringeeConnectionListener() {
        @Override
        public void onConnectionConnected(StringeeClient client, boolean isReconnecting) {
            System.out.println("Connected as " + client.getUserId() + (isReconnecting ? ", reconnecting" : ", not reconnecting"));
            done.release();
        }

        @Override
        public void onConnectionError(StringeeClient client, StringeeError error) {
            System.out.println("Connection error " + error.getCode() + ": " + error.getMessage());
        }

        @Override
        public void onRequestNewToken(StringeeClient client) {
            System.out.println("The server asks for a new token");
            done.release();
        }
    };

    private final CallbackListener<Conversation> callback = new CallbackListener<Conversation>() {
        @Override
        public void onSuccess(Conversation conversation) {
            StringBuilder names = new StringBuilder();
            for (User user : conversation.getParticipants()) {
                names.append(" ").append(user.getName());
            }
            System.out.println("Conversation " + conversation.getName() + ", participants:" + names);
            done.release();
        }

        @Override
        public void onError(StringeeError error) {
            System.out.println("Request error " + error.getCode() + ": " + error.getMessage());
            done.release();
        }
    };

    private void await(int count) throws InterruptedException {
        // After ten seconds tryAcquire gives up, takes no permits and returns false, and the
        // result is ignored, so the test carries on.
        done.tryAcquire(count, 10, TimeUnit.SECONDS);
    }

    @Test
    public void run() throws Exception {
        SignalingServer server = ClientTestBase.server();
        StringeeClient client = ClientTestBase.client(server, listener);
        client.connect(ClientTestBase.token("alice", 3600));
        // connect has just cleared connected, so these two requests wait on incoming unless the
        // client is marked connected first.
        client.getConversation("conv-team", callback);
        client.getConversationWithUser("bob", callback);
        // Three permits: one from the connected callback and one from each request's onSuccess or
        // onError.
        await(3);
        System.out.println("User row for alice: " + (ConversationDatabase.getInstance(client.i()).getUser("alice") != null));

        // The rooms are registered before the second connect, with ids 0 and 5.
        client.o().put(0, new StringeeRoom(0));
        client.o().put(5, new StringeeRoom(5));
        // Closes the first session, whose reader stops without reporting an error, and opens a new
        // one.
        client.connect(ClientTestBase.token("alice", 3600));
        await(1);
        System.out.println("Room subscribes received: " + server.received("subscribeRoom", 1));

        // A separate client whose single await is released by either onConnectionConnected or
        // onRequestNewToken.
        ClientTestBase.client(server, listener).connect(ClientTestBase.token("bob", -60));
        await(1);
        server.close();
    }
}
