/*
 * An unchecked exception that ties a communication failure to the server address, which is
 * required and is printed in toString ahead of the message.
 */
package com.talsatra.q.client;

import com.google.common.net.HostAndPort;

import java.util.Objects;

public class QIOException extends RuntimeException {

  private final HostAndPort server;

  public QIOException(HostAndPort server, String message, Throwable cause) {
    super(message, cause);
    // A null server throws NullPointerException here.
    this.server = Objects.requireNonNull(server);
  }

  public HostAndPort getServer() {
    return server;
  }

  @Override
  public String toString() {
    // Gives e.g. "com.talsatra.q.client.QIOException: [host:5000] Cannot connect to server at
    // host:5000".
    String s = getClass().getName() + ": [" + server + "]";
    String message = getLocalizedMessage();
    // With no message, the result is just the class name and the bracketed server.
    return (message != null) ? (s + " " + message) : s;
  }

}
