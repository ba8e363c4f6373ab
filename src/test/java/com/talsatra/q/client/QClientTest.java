/*
 * Tests QClient against QServer threads, a separate QServer process and a hand-written
 * single-connection javakdb server. Each server and client a test creates is recorded in running,
 * and stopAll closes them after the test. The tests cover connecting with and without credentials,
 * raw and wrapped replies, and round trips of every q type. They also cover errors that keep the
 * connection, close waiting for a call in progress, reconnecting, stopping the server, and how
 * Qipc shifts temporal values into its zone.
 */
package com.talsatra.q.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.appiancorp.types.ads.Timespan;
import com.google.common.net.HostAndPort;
import com.google.common.util.concurrent.UncheckedTimeoutException;
import com.kx.c;
import kdb.QServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class QClientTest {

  /**
   * Closed in registration order by stopAll, so servers started mid-test are stopped too.
   */
  private final List<AutoCloseable> running = new ArrayList<>();

  @AfterEach
  void stopAll() throws Exception {
    for (AutoCloseable each : running) {
      each.close();
    }
  }

  /**
   * Binding to port 0 lets the system choose an unused loopback port; the socket closes on return
   * so a server can bind the same number.
   */
  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  /**
   * The server runs on its own thread so the test thread is free to act as the client.
   */
  private QServer startServer(int port, boolean wrapped, String user) throws IOException {
    QServer server = new QServer(port, wrapped, user);
    new Thread(server::run).start();
    running.add(server);
    return server;
  }

  /**
   * The client is returned uninitialised; each test calls init itself, with or without a timeout.
   */
  private QClient client(int port, ServerProtocol protocol, String user) {
    QClient client = new QClient(HostAndPort.fromParts("127.0.0.1", port), protocol, user);
    running.add(client);
    return client;
  }

  /**
   * A javakdb server that takes one connection only, so a client that reconnects is refused. It records each
   * message, and answers a sync one with the message itself, or with the error "boom" for the expression boom. It
   * answers the expression slow half a second after it has recorded it.
   */
  private static BlockingQueue<Object> serveOneConnection(int port) throws IOException {
    BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    // The listening socket is bound before the thread starts, so a client that connects as soon as
    // this returns finds it ready.
    ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try {
        // Accepts a single connection and then closes the listener, so any later connection
        // attempt is refused.
        c connection = new c(socket);
        socket.close();
        while (true) {
          // The code treats message[0] equal to 1 as a sync message and message[1] as its payload.
          Object[] message = connection.readMsg();
          // Each message is recorded before it is answered, so a test that takes it from the queue
          // knows the server already holds it.
          received.add(message[1]);
          if (message[1] instanceof char[] && new String((char[]) message[1]).equals("boom")) {
            connection.ke("boom");
          } else if (message[0].equals((byte) 1)) {
            if (message[1] instanceof char[] && new String((char[]) message[1]).equals("slow")) {
              // The delay comes after recording, which lets closeWaitsForACallInProgress close the
              // client while this reply is still pending.
              Thread.sleep(500);
            }
            connection.kr(message[1]);
          }
        }
      } catch (Exception e) {
        // the client closed its connection
      }
    }).start();
    return received;
  }

  /**
   * Runs QServer in a separate JVM with this test's classpath and discards its output, so
   * stopServer can be checked to end a real process with exit code 0.
   */
  private static Process startServerProcess(int port) throws IOException {
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "kdb.QServer", String.valueOf(port))
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
  }

  /**
   * A wrong password is not reported as an error: init keeps failing until its 300 ms deadline and
   * throws UncheckedTimeoutException, just as it does for a port where nothing listens.
   */
  @Test
  void connectsWithAndWithoutCredentials() throws Exception {
    int open = freePort();
    startServer(open, false, null);
    QClient client = client(open, ServerProtocol.RAW, null);
    client.init();
    assertEquals(4L, client.fn("2+2"));

    int guarded = freePort();
    startServer(guarded, false, "user:secret");
    client(guarded, ServerProtocol.RAW, "user:secret").init(5, TimeUnit.SECONDS);
    assertThrows(UncheckedTimeoutException.class, () -> client(guarded, ServerProtocol.RAW, "user:wrong").init(300, TimeUnit.MILLISECONDS));
    QClient nowhere = client(freePort(), ServerProtocol.RAW, null);
    assertThrows(UncheckedTimeoutException.class, () -> nowhere.init(300, TimeUnit.MILLISECONDS));
    assertFalse(nowhere.isInitialized());
  }

  @Test
  void reachesAServerThatStartsLate() throws Exception {
    int port = freePort();
    // The server appears 700 ms after init starts, so init has to keep retrying inside its
    // ten-second window.
    Thread late = new Thread(() -> {
      try {
        Thread.sleep(700);
        startServer(port, false, null);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    late.start();
    QClient client = client(port, ServerProtocol.RAW, null);
    client.init(10, TimeUnit.SECONDS);
    // Joining gives the test thread a happens-before edge on the late thread's addition to
    // running, so stopAll sees that server.
    late.join();
    assertTrue(client.isServerAvailable());
  }

  @Test
  void rawFnEvaluatesAndReturnsValuesOfEveryTypeUnchanged() throws Exception {
    int port = freePort();
    startServer(port, false, null);
    QClient client = client(port, ServerProtocol.RAW, null);
    client.init();
    assertEquals(5L, client.fn("2 + 3"));

    Timestamp timestamp = Timestamp.from(Instant.parse("2026-12-17T10:30:00.123456789Z"));
    java.sql.Date date = new java.sql.Date(Instant.parse("2026-12-17T00:00:00Z").toEpochMilli());
    java.util.Date datetime = new java.util.Date(Instant.parse("2026-12-17T10:30:00.123Z").toEpochMilli());
    Time time = new Time(45_296_789L);
    // Holds an atom and a vector of each q type, and each vector includes that type's q null; the
    // datetime null comes from Qipc.NULL('z').
    Object[] samples = {
        true, new boolean[] {true, false}, UUID.randomUUID(), new UUID[] {UUID.randomUUID(), QConstant.NULL_UUID},
        (byte) 1, new byte[] {1, 2}, (short) 2, new short[] {2, QConstant.NULL_SHORT}, 3, new int[] {3, QConstant.NULL_INT},
        4L, new long[] {4, QConstant.NULL_LONG}, 1.5f, new float[] {1.5f, Float.NaN}, 2.5, new double[] {2.5, QConstant.NULL_DOUBLE},
        'c', "chars".toCharArray(), "sym", new String[] {"a", ""},
        timestamp, new Timestamp[] {timestamp, QConstant.NULL_TIMESTAMP}, date, new java.sql.Date[] {date, QConstant.NULL_DATE},
        time, new Time[] {time, QConstant.NULL_TIME}, datetime, new java.util.Date[] {datetime, (java.util.Date) Qipc.NULL('z')},
        new Timespan(123_456_789L), new Timespan[] {new Timespan(-5L), QConstant.NULL_TIMESPAN},
        new Qipc.Month(311), new Qipc.Month[] {new Qipc.Month(1)}, new Qipc.Minute(61), new Qipc.Minute[] {new Qipc.Minute(2)},
        new Qipc.Second(3661), new Qipc.Second[] {new Qipc.Second(3)}};
    List<Object> values = new ArrayList<>(List.of(samples));
    for (QType type : QType.values()) {
      values.add(type.nullValue());
    }
    // The samples array itself is added as one more value, a general list mixing every type.
    values.add(samples); // a mixed list
    for (Object value : values) {
      Object back = client.fn("{x}", value);
      // java.sql.Date and Time inherit equals from java.util.Date, which compares only
      // milliseconds, so a value returning as the wrong one of those classes would still pass
      // deepEquals; the class check catches that.
      assertEquals(value.getClass(), back.getClass());
      assertTrue(Objects.deepEquals(value, back), QToStringFunction.Q_TO_STRING_FN.apply(value) + " came back as " + QToStringFunction.Q_TO_STRING_FN.apply(back));
    }
    // A table with a timestamp column holding a null, sent as both key and value of a keyed table;
    // tableEquals compares names and columns deeply.
    Qipc.Flip table = new Qipc.Flip(new String[] {"at", "n"}, new Object[] {new Timestamp[] {timestamp, QConstant.NULL_TIMESTAMP}, new long[] {1, 2}});
    Qipc.Dict keyed = (Qipc.Dict) client.fn("{x}", new Qipc.Dict(table, table));
    assertTrue(QipcConverter.tableEquals(table, (Qipc.Flip) keyed.x) && QipcConverter.tableEquals(table, (Qipc.Flip) keyed.y));

    Qipc.QException error = assertThrows(Qipc.QException.class, () -> client.fn("no such thing"));
    assertEquals("no such thing", error.getMessage());
    // Applying the unknown name f to 1 raises an error whose text is just f.
    assertEquals("f", assertThrows(Qipc.QException.class, () -> client.fn("f", 1L)).getMessage());
  }

  @Test
  void wrappedFnUnpacksTheValueOrTheError() throws Exception {
    int port = freePort();
    startServer(port, true, null);
    QClient client = client(port, ServerProtocol.WRAPPED, null);
    client.init();
    assertEquals(4L, client.fn("2+2"));
    assertArrayEquals(new long[] {1, 2}, (long[]) client.fn("{x}", new long[] {1, 2}));
    assertEquals("oops", assertThrows(Qipc.QException.class, () -> client.fn("oops")).getMessage());
  }

  @Test
  void qErrorsAndValuesQCannotCarryAreThrownWithoutReconnectingAndFnAsyncSends() throws Exception {
    int port = freePort();
    BlockingQueue<Object> received = serveOneConnection(port);
    QClient client = client(port, ServerProtocol.RAW, null);
    client.init();
    assertEquals("boom", assertThrows(Qipc.QException.class, () -> client.fn("boom")).getMessage());
    assertThrows(Qipc.UnsupportedTypeException.class, () -> client.fn("{x}", new HashMap<>()));
    assertThrows(Qipc.UnsupportedTypeException.class, () -> client.fn("{x}", new Object[] {1L, new Object[] {new Object()}}));
    // A null argument is rejected even for an async send, before anything is written.
    assertThrows(Qipc.UnsupportedTypeException.class, () -> client.fnAsync("{x}", (Object) null));
    client.fnAsync("{x}", 7L);
    assertArrayEquals("after".toCharArray(), (char[]) client.fn("after"));
    assertArrayEquals("boom".toCharArray(), (char[]) received.take());
    // fn with arguments sends a general list: the function text as chars, followed by each
    // argument.
    Object[] async = (Object[]) received.take();
    assertArrayEquals("{x}".toCharArray(), (char[]) async[0]);
    assertEquals(7L, async[1]);
    assertArrayEquals("after".toCharArray(), (char[]) received.take());
    // The queue ends with these three messages, so the values that were rejected never reached the
    // server.
    assertTrue(received.isEmpty());
  }

  @Test
  void closeWaitsForACallInProgress() throws Exception {
    int port = freePort();
    BlockingQueue<Object> received = serveOneConnection(port);
    QClient client = client(port, ServerProtocol.RAW, null);
    client.init();
    // The call runs on another thread; take() returns once the server has recorded slow, so close
    // happens during its 500 ms delay.
    CompletableFuture<Object> call = CompletableFuture.supplyAsync(() -> client.fn("slow"));
    received.take();
    client.close();
    // The call still gets its echo, so close waited for it, and afterwards the client reports it
    // is no longer initialised.
    assertArrayEquals("slow".toCharArray(), (char[]) call.get());
    assertFalse(client.isInitialized());
  }

  @Test
  void reconnectsOnceTheServerIsBack() throws Exception {
    int port = freePort();
    QServer first = startServer(port, false, null);
    QClient client = client(port, ServerProtocol.RAW, null);
    client.init();
    assertEquals(4L, client.fn("2+2"));
    first.close();
    // The first call after the server stops throws QIOException; the next call, made once a new
    // server holds the port, succeeds without another init.
    assertThrows(QIOException.class, () -> client.fn("2+2"));
    startServer(port, false, null);
    assertEquals(4L, client.fn("2+2"));
  }

  @Test
  void stopServerEndsTheServerProcess() throws Exception {
    QClient unready = client(freePort(), ServerProtocol.RAW, null);
    // Before init, fn and fnAsync both throw IllegalStateException.
    assertThrows(IllegalStateException.class, () -> unready.fn("2+2"));
    assertThrows(IllegalStateException.class, () -> unready.fnAsync("2+2"));

    int port = freePort();
    Process server = startServerProcess(port);
    QClient client = client(port, ServerProtocol.RAW, null);
    // The generous timeout leaves room for starting a new JVM.
    client.init(20, TimeUnit.SECONDS);
    client.stopServer();
    assertTrue(server.waitFor(10, TimeUnit.SECONDS));
    assertEquals(0, server.exitValue());

    // A second process takes the same port, and the client is closed and initialised again to
    // reach it.
    server = startServerProcess(port);
    client.close();
    assertFalse(client.isInitialized());
    client.init(20, TimeUnit.SECONDS);
    assertTrue(client.isServerAvailable());
    client.stopServer(10, TimeUnit.SECONDS);
    assertTrue(server.waitFor(10, TimeUnit.SECONDS));
    assertEquals(0, server.exitValue());
    assertFalse(client.isServerAvailable());
    client.close();
    // After close, isServerAvailable throws instead of returning false.
    assertThrows(IllegalStateException.class, client::isServerAvailable);
  }

  @Test
  void qipcSendsAndReadsTemporalValuesAsLocalTimesOfItsZone() throws Exception {
    int port = freePort();
    BlockingQueue<Object> received = serveOneConnection(port);
    Qipc connection = new Qipc("127.0.0.1", port);
    connection.tz = TimeZone.getTimeZone("America/New_York"); // four hours behind GMT in July
    Instant instant = Instant.parse("2026-07-01T03:04:05.123456789Z");
    Object[] request = {"f".toCharArray(), Timestamp.from(instant), new java.sql.Date(instant.toEpochMilli()), new Time(instant.toEpochMilli())};
    Object[] reply = (Object[]) connection.k(request);
    // Closed before the checks; take() blocks until the server has recorded the request.
    connection.close();

    Object[] sent = (Object[]) received.take();
    assertEquals(Instant.parse("2026-06-30T23:04:05.123456789Z"), sent[1]); // javakdb's timestamps count from midnight GMT
    assertEquals(LocalDate.of(2026, 6, 30), sent[2]);
    assertEquals(LocalTime.of(23, 4, 5, 123_000_000), sent[3]);
    // The timestamp returns equal to what was sent, nanoseconds included.
    assertEquals(request[1], reply[1]);
    assertEquals(Instant.parse("2026-06-30T04:00:00Z").toEpochMilli(), ((java.sql.Date) reply[2]).getTime());
    assertEquals(Instant.parse("1970-01-02T04:04:05.123Z").toEpochMilli(), ((Time) reply[3]).getTime()); // on 1970-01-01, five hours behind
    // Only the one sync request reached the server.
    assertNull(received.poll());
  }
}
