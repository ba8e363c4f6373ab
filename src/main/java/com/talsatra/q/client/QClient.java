package com.talsatra.q.client;

import com.talsatra.ads.core.base.Stopwatch;
import com.talsatra.ads.core.base.StopwatchImpl;
import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;
import com.google.common.net.HostAndPort;
import com.google.common.util.concurrent.UncheckedTimeoutException;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper client around Qipc, which handles some of the details of working properly with the API.
 *
 * This client will (re)initialize connections as needed, and provide tolerance for the q process dying and restarting
 * all without exposing connection details to the caller.
 */
public class QClient implements AutoCloseable {

  private static final Logger LOG = LoggerFactory.getLogger(QClient.class);

  private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

  /**
   * The port and host are passed straight to the Qipc constructor on every reconnect.
   */
  private final HostAndPort serverHp;
  private final ServerProtocol serverProtocol;
  private final String usernameAndPassword; // Q-style username and password
  private Qipc qConn;
  private boolean isInitialized;

  public QClient(HostAndPort serverHp, ServerProtocol serverProtocol) {
    this(serverHp, serverProtocol, null);
  }

  /**
   * usernameAndPassword may be null, and initConn then connects without credentials.
   * serverProtocol is only compared with RAW, so null behaves like a non-RAW protocol.
   */
  public QClient(HostAndPort serverHp, ServerProtocol serverProtocol, String usernameAndPassword) {
    this.serverHp = Objects.requireNonNull(serverHp);
    this.serverProtocol = serverProtocol;
    this.usernameAndPassword = usernameAndPassword;
  }

  public HostAndPort getServerHp() {
    return serverHp;
  }

  public boolean isInitialized() {
    return isInitialized;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .addValue(serverHp)
        .add("isInitialized", isInitialized)
        .toString();
  }

  /**
   * Idempotent. isInitialized is set only after initConn succeeds, so a failed attempt leaves the
   * client uninitialized and a later call tries again.
   */
  public synchronized void init() throws QIOException {
    if (isInitialized) {
      return;
    }
    initConn();
    isInitialized = true;
  }

  /**
   * Only QIOException is retried, and initConn wraps every connect failure in one. The timeout is
   * checked after each 250 ms sleep, so a timeout of 0 still makes one attempt and sleeps once.
   * The total wait can exceed the timeout by up to one sleep plus one connect.
   */
  public void init(long timeout, TimeUnit unit) throws UncheckedTimeoutException {
    Stopwatch sw = StopwatchImpl.createStarted();
    while (true) {
      try {
        init();
        return;
      } catch (QIOException last) {
        Uninterruptibles.sleepUninterruptibly(250, TimeUnit.MILLISECONDS);
        if (sw.elapsed(unit) >= timeout) {
          throw new UncheckedTimeoutException("Could not connect to server on " + serverHp + " within " + timeout + " " + unit.name(), last);
        }
      }
    }

  }

  /**
   * If closeConn throws, the fields below are not reset and the client still reports itself
   * initialized.
   */
  @Override
  public synchronized void close() {
    if (!isInitialized) {
      return;
    }
    closeConn();
    qConn = null;
    isInitialized = false;
  }

  /**
   * Opens a fresh connection to the server.
   */
  private synchronized void initConn() {
    LOG.debug("Creating new connection to server: " + serverHp);
    try {
      Qipc c = usernameAndPassword == null ?
          new Qipc(serverHp.getHost(), serverHp.getPort()) :
          new Qipc(serverHp.getHost(), serverHp.getPort(), usernameAndPassword);
      c.tz = GMT; // convert timestamps between java and q using GMT
      // The connection is published only after its time zone is set, so qConn never holds a
      // connection still using the default zone.
      qConn = c;
    } catch (Exception e) {
      throw new QIOException(serverHp, "Cannot connect to server at " + serverHp, e);
    }
  }

  /**
   * Requires a non-null qConn, which holds only while initialized.
   */
  private synchronized void closeConn() {
    LOG.debug("Closing connection to server: " + serverHp);
    try {
      qConn.close();
    } catch (Exception e) {
      throw new QIOException(serverHp, "Error closing connection to server at " + serverHp, e);
    }
  }

  /**
   * Closes the current connection to the server and opens a new one.
   */
  private void reinitConn() {
    try {
      closeConn();
    } catch (QIOException e) {
      // the broken connection may fail to close; a new one is opened all the same
    }
    initConn();
  }

  /**
   * Any failure counts as unavailable, server-side q errors included. A dead server costs two
   * attempts, because fn reconnects once before giving up. Throws instead of returning false when
   * the client is not initialized.
   */
  public boolean isServerAvailable() {
    requireInitialized();
    try {
      fn("2+2"); // arbitrary function to test if server is up and running
      return true;
    } catch (Exception e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Error trying to call server at " + serverHp, e);
      }
      return false;
    }
  }

  /**
   * Send a message to the remote server to shutdown.
   */
  public void stopServer() {
    // Sent without waiting for a reply, since the server is being asked to exit.
    fnAsync("exit", 0);
  }

  /**
   * Send a message to the remote server to shutdown, and wait for it to do so, throwing an exception if it has not
   * shutdown by the timeout.
   */
  public void stopServer(long timeout, TimeUnit unit) throws UncheckedTimeoutException {
    // Availability is checked before sleeping, so a server that is already gone returns at once.
    // Each poll goes through fn, which tries a fresh connection after a failure.
    stopServer();
    Stopwatch sw = StopwatchImpl.createStarted();
    while (true) {
      if (!isServerAvailable()) {
        return;
      }
      Uninterruptibles.sleepUninterruptibly(250, TimeUnit.MILLISECONDS);
      if (sw.elapsed(unit) >= timeout) {
        throw new UncheckedTimeoutException("Server on " + serverHp + " did not shutdown within " + timeout + " " + unit.name());
      }
    }
  }

  private void requireInitialized() {
    if (!isInitialized) {
      throw new IllegalStateException("Client must be initialized (server: " + serverHp + ")");
    }
  }

  /**
   * Anything other than a server-reported error or a type conversion error counts as connection
   * trouble. This includes the IllegalStateException fn0 throws for a malformed result.
   */
  private boolean isConnectionException(Throwable t) {
    return !(t instanceof Qipc.QException)
        && !(t instanceof Qipc.UnsupportedTypeException);
  }

  /**
   * Always throws. The return type lets callers write "throw propagate(e)" so the compiler sees
   * the path end. A QIOException is rethrown as is, so a failed reconnect is not wrapped twice.
   */
  private RuntimeException propagate(Throwable t) {
    if (t instanceof QIOException) {
      throw (QIOException) t;
    }
    if (isConnectionException(t)) {
      throw new QIOException(serverHp, "Error communicating with " + serverHp, t);
    }
    throw Throwables.propagate(t);
  }

  /**
   * Calls a function on the associated q server, and synchronously waits for the result.
   *
   * With no args, "fn" is sent as a character string for the server to evaluate (e.g. "2+2").  With args, "fn" is
   * sent as a char array followed by the args.
   *
   * For errors that indicate that the connection may be bad, e.g. for IO errors, this method will re-initialize the
   * connection once and re-attempt the request.  If the request fails again the exception is thrown.
   * This is not done for exceptions of type Qipc.QException or Qipc.UnsupportedTypeException, which are forwarded
   * as they are.
   */
  public synchronized Object fn(String fn, Object...args) {
    requireInitialized();
    logFnCall(fn, args);
    // Built once and reused for the retry.
    Object request = buildRequest(fn, args);
    try {
      return fn0(request); // if this call throws an exception that isn't a QException, rebuild connection and try again one time
    } catch (Exception e) {
      if (isConnectionException(e)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Connection problem when calling server at " + serverHp + "; re-creating connection", e);
        }
        try {
          // Only one reconnect. A second failure of any kind goes to the caller.
          reinitConn();
          return fn0(request);
        } catch (Exception e2) {
          throw propagate(e2);
        }
      }
      throw propagate(e); // if the exception was a QException, just forward that along
    }
  }

  /**
   * Sends the request and, unless the protocol is RAW, unpacks the (success, result) pair returned by the server,
   * throwing a Qipc.QException if the server reported a failure.
   */
  private Object fn0(Object request) throws IOException, Qipc.QException {
    // For non-RAW protocols the reply must be a two-element array of (success flag, payload). On
    // failure the payload is a char array holding the error text, e.g. (false, "type") throws
    // QException("type").
    Object result = qConn.k(request);
    logFnResult(result);
    if (serverProtocol == ServerProtocol.RAW) {
      return result;
    }
    try {
      boolean success = (boolean) Array.get(result, 0);
      Object nestedResult = Array.get(result, 1);
      if (!success) {
        throw new Qipc.QException(String.valueOf((char[]) nestedResult));
      }
      return nestedResult;
    } catch (Qipc.QException e) {
      throw e;
    } catch (RuntimeException e) {
      throw new IllegalStateException("Unexpected result: " + QToStringFunction.Q_TO_STRING_FN.apply(result), e);
    }
  }

  /**
   * Calls a function on the associated q server, but *does not synchronously wait* for the result.
   *
   * With no args, "fn" is sent as a character string for the server to evaluate.  With args, "fn" is sent as a char
   * array followed by the args.
   *
   * For errors that indicate that the connection may be bad, e.g. for IO errors, this method will re-initialize the
   * connection once and re-attempt the request.  If the request fails again the exception is thrown.
   */
  public synchronized void fnAsync(String fn, Object...args) {
    // No reply is read, so only send failures trigger the reconnect and errors raised by the
    // server never reach the caller.
    requireInitialized();
    logFnCall(fn, args);
    Object request = buildRequest(fn, args);
    try {
      fnAsync0(request); // if this call throws an exception that isn't a QException, rebuild connection and try again one time
    } catch (Exception e) {
      if (isConnectionException(e)) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Connection problem when calling server at " + serverHp + "; re-creating connection", e);
        }
        try {
          reinitConn();
          fnAsync0(request);
        } catch (Exception e2) {
          throw propagate(e2);
        }
      } else {
        throw propagate(e); // if the exception was a QException, just forward that along
      }
    }
  }

  /**
   * Sends the request without waiting for a result.
   */
  private void fnAsync0(Object request) throws IOException {
    qConn.ks(request);
  }


  /**
   * args must be non-null. For example, fn("f", 1, 2) becomes {"f" as char[], 1, 2}, while
   * fn("2+2") becomes just the char array.
   */
  private Object buildRequest(String fn, Object[] args) {
    if (args.length == 0) {
      return fn.toCharArray();
    }
    Object[] request = new Object[args.length + 1];
    request[0] = fn.toCharArray(); // for calls with arguments, the function is passed in as a char array, not as a String object
    System.arraycopy(args, 0, request, 1, args.length);
    return request;
  }

  private void logFnCall(String fn, Object[] args) {
    if (LOG.isDebugEnabled()) {
      String msg = fn;
      if (args != null && args.length > 0) {
        String argsStr = QToStringFunction.Q_TO_STRING_FN.apply(args);
        // For args {1, 2} the rendering is "(1; 2)", so the message becomes "f[1; 2]".
        msg += "[" + argsStr.substring(1, argsStr.length() - 1) + "]"; // replace the surrounding parens with square brackets
      }
      LOG.debug(msg);
    }
  }

  private void logFnResult(Object result) {
    // A null reply is not logged.
    if (result == null) {
      return;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug(QToStringFunction.Q_TO_STRING_FN.apply(result));
    }
  }
}
