// Stand-in for a q (kdb+) server, which no registry serves: just enough of q for this library's jobs and its
// example, built on javakdb's server side. It listens on 127.0.0.1 only and serves each connection on its own thread.
//
// Arguments: port [--wrapped] [--user name:password]
// - A char vector alone is an expression: integers joined by + give their sum as a long; anything else fails with
//   its own text as the error.
// - A list (function; args...): {x} with one argument returns it; exit with one integer ends this process with that
//   exit code; any other function fails with its own text as the error.
// - A sync message gets the value or a q error; with --wrapped it gets (1b; value) or (0b; "error text"). An async
//   message is evaluated with no reply.
// - With --user, a connection with other credentials is refused.
package kdb;

import com.kx.c;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class QServer implements Closeable {

  private static final byte ASYNC = 0;

  private final ServerSocket serverSocket;
  private final boolean wrapped;
  private final String user;
  private final Set<c> connections = ConcurrentHashMap.newKeySet();

  public QServer(int port, boolean wrapped, String user) throws IOException {
    this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    this.wrapped = wrapped;
    this.user = user;
  }

  public static void main(String[] args) throws IOException {
    int userAt = Arrays.asList(args).indexOf("--user");
    QServer server = new QServer(Integer.parseInt(args[0]), Arrays.asList(args).contains("--wrapped"),
        userAt < 0 ? null : args[userAt + 1]);
    System.out.println("q stand-in listening on 127.0.0.1:" + server.serverSocket.getLocalPort());
    server.run();
  }

  /**
   * Accepts connections until closed.
   */
  public void run() {
    while (!serverSocket.isClosed()) {
      try {
        c connection = user == null ? new c(serverSocket) : new c(serverSocket, user::equals);
        connections.add(connection);
        if (serverSocket.isClosed()) { // accepted while closing: close drops what it found, so drop this one too
          connection.close();
          return;
        }
        new Thread(() -> serve(connection)).start();
      } catch (IOException e) {
        // a refused login or a closed server socket: the loop's condition tells which
      }
    }
  }

  @Override
  public void close() throws IOException {
    serverSocket.close();
    for (c connection : connections) {
      connection.close();
    }
  }

  private void serve(c connection) {
    try {
      while (true) {
        Object[] message = connection.readMsg();
        Object value;
        String error = null;
        try {
          value = eval(message[1]);
        } catch (IllegalArgumentException e) {
          value = null;
          error = e.getMessage();
        }
        if (message[0].equals(ASYNC)) {
          continue;
        }
        if (wrapped) {
          connection.kr(new Object[] {error == null, error == null ? value : error.toCharArray()});
        } else if (error == null) {
          connection.kr(value);
        } else {
          connection.ke(error);
        }
      }
    } catch (Exception e) {
      connections.remove(connection); // the client went away
    }
  }

  /**
   * Evaluates a message; a q error is an IllegalArgumentException carrying its text.
   */
  private static Object eval(Object message) {
    if (message instanceof char[]) {
      String expression = new String((char[]) message).trim();
      if (!expression.matches("-?\\d+(\\s*\\+\\s*-?\\d+)*")) {
        throw new IllegalArgumentException(expression);
      }
      return Arrays.stream(expression.split("\\+")).mapToLong(term -> Long.parseLong(term.trim())).sum();
    }
    if (!(message instanceof Object[]) || ((Object[]) message).length == 0 || !(((Object[]) message)[0] instanceof char[])) {
      throw new IllegalArgumentException("type");
    }
    Object[] list = (Object[]) message;
    String function = new String((char[]) list[0]);
    if (function.equals("{x}") && list.length == 2) {
      return list[1];
    }
    if (function.equals("exit") && list.length == 2 && (list[1] instanceof Integer || list[1] instanceof Long || list[1] instanceof Short)) {
      System.exit(((Number) list[1]).intValue());
    }
    throw new IllegalArgumentException(function);
  }
}
