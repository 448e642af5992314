/*
 * Integration tests that run the redis listener factory against a live server. A static client
 * publishes on one connection, and each test's endpoint listens through a pub/sub connection that
 * the factory opens. Fired contexts are queued, and next waits a bounded time for each one, so a
 * missing message fails the test instead of hanging it. The tests cover channel and pattern
 * delivery, channel precedence, refusal of an endpoint with neither, stopping, the declared types,
 * and the command-line runner.
 */
package io.toro.martini.endpoint;

import static org.junit.jupiter.api.Assertions.*;

import com.google.common.util.concurrent.Uninterruptibles;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the redis listener endpoint against the redis server at the system property redis.uri.
 */
class RedisMessageDeferredTriggerFactoryTest {
    private static RedisClient client;
    private static RedisCommands<String, String> publisher;

    /**
     * Contexts in firing order, read by next, which blocks until one arrives or the wait ends.
     */
    private final BlockingQueue<Context> fired = new LinkedBlockingQueue<>();
    /**
     * Set by the factory's connection supplier whenever an endpoint is created, so stop can be
     * checked against the latest listener's connection.
     */
    private StatefulRedisPubSubConnection<String, String> connection;
    private final RedisMessageDeferredTriggerFactory<Void> factory =
            new RedisMessageDeferredTriggerFactory<>(endpoint -> connection = client.connectPubSub());

    @BeforeAll
    static void connect() {
        client = RedisClient.create(System.getProperty("redis.uri", "redis://localhost:6379"));
        publisher = client.connect().sync();
    }

    @AfterAll
    static void shutdown() {
        client.shutdown();
    }

    /**
     * Connection name test-db is what the channel test expects back as databaseName; the trigger
     * only queues its context.
     */
    private DeferredTrigger<Void> listen(String channel, String... patterns) {
        return factory.create(new RedisListenerEndpoint("test-endpoint", "test-db", channel, List.of(patterns)),
                context -> {
                    fired.add(context);
                    return null;
                });
    }

    private Context next() throws InterruptedException {
        // Gives null after five seconds with nothing queued, which the assertion turns into a
        // failure.
        Context context = fired.poll(5, TimeUnit.SECONDS);
        assertNotNull(context, "no message fired the trigger");
        return context;
    }

    // Messages on one connection arrive in order, so one that should fire nothing is published
    // first and the next context must be the later one's.
    @Test
    void channelMessagesFireWithTheirValues() throws Exception {
        listen("news");
        publisher.publish("other", "ignored");
        publisher.publish("news", "one");
        publisher.publish("news", "two");
        for (String payload : List.of("one", "two")) {
            Context context = next();
            assertEquals("test-db", context.get("databaseName"));
            assertEquals("news", context.get("channel"));
            assertNull(context.get("pattern"));
            assertEquals(payload, context.get("message"));
            assertEquals(payload, context.get("content"));
        }
    }

    @Test
    void patternMessagesFireWithTheMatchingPattern() throws Exception {
        // An empty channel leaves the endpoint to its patterns; c.1 matches neither, so the first
        // context must come from a.1.
        listen("", "a.*", "b.*");
        publisher.publish("c.1", "ignored");
        publisher.publish("a.1", "one");
        publisher.publish("b.1", "two");
        assertEquals("a.*", next().get("pattern"));
        Context context = next();
        assertEquals("b.*", context.get("pattern"));
        assertEquals("b.1", context.get("channel"));
        assertEquals("two", context.get("message"));
    }

    @Test
    void channelWinsOverPatterns() {
        listen("both", "both.*");
        // publish returns the number of receivers, so 1 then 0 shows a subscription to the channel
        // and none to both.*.
        assertEquals(1, publisher.publish("both", "x"));
        assertEquals(0, publisher.publish("both.1", "x"));
    }

    @Test
    void endpointWithNeitherIsRefusedByName() {
        // A null channel with no patterns must be refused, with the endpoint's name quoted in the
        // message.
        Exception e = assertThrows(IllegalArgumentException.class, () -> listen(null));
        assertTrue(e.getMessage().contains("'test-endpoint'"), e.getMessage());
    }

    @Test
    void stopClosesTheConnectionAndRunsTheCallback() {
        DeferredTrigger<Void> trigger = listen("stopping");
        AtomicInteger callbacks = new AtomicInteger();
        trigger.stop(callbacks::incrementAndGet);
        // The callback has run by the time stop returns, the connection is closed, and a later
        // publish reaches no one and fires nothing.
        assertEquals(1, callbacks.get());
        assertFalse(connection.isOpen());
        assertEquals(0, publisher.publish("stopping", "late"));
        assertTrue(fired.isEmpty());

        // A second stop still runs its callback.
        trigger.stop(callbacks::incrementAndGet);
        assertEquals(2, callbacks.get());
    }

    @Test
    void declaresTheTriggerTypeAndContextTypes() {
        assertEquals(Endpoint.Type.REDIS_LISTENER, factory.getTriggerType());
        // Map equality ignores order, so this fixes the keys and types but not the order the
        // runner prints them in.
        assertEquals(Map.of("databaseName", String.class, "channel", String.class, "pattern", String.class,
                "message", Object.class, "content", Object.class), factory.getContextTypeMap());
    }

    @Test
    void startPrintsEachMessageAndStopsOnEnter() throws Exception {
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Enter is pressed once a message published after the start has been printed.
        System.setIn(new InputStream() {
            @Override
            public int read() {
                // main reads only after creating the trigger, so this publish comes after the
                // listener starts; the loop then waits up to five seconds for the printed line.
                publisher.publish("started", "hello");
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
                while (!printed.toString().contains("channel=started pattern=null message=hello")
                        && System.nanoTime() < deadline) {
                    Uninterruptibles.sleepUninterruptibly(10, TimeUnit.MILLISECONDS);
                }
                return '\n';
            }
        });
        // Autoflush makes each println visible to the polling loop at once.
        System.setOut(new PrintStream(printed, true));
        // With redis.patterns unset, the runner gets an empty pattern list.
        System.setProperty("redis.channel", "started");
        try {
            RedisListener.main(new String[0]);
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
            System.clearProperty("redis.channel");
        }
        // The three lines are the start banner, one message line and the stop callback's line; an
        // extra message or a missing stop changes the count.
        String[] lines = printed.toString().split(System.lineSeparator());
        assertEquals(3, lines.length, printed.toString());
        assertTrue(lines[0].contains("REDIS_LISTENER endpoint redis-listener"), lines[0]);
        assertTrue(lines[1].contains("channel=started pattern=null message=hello content=hello"), lines[1]);
        assertEquals("stopped", lines[2]);
    }
}
