/*
 * Connects to the q server named by the first argument, using the protocol named by the second and
 * an optional user:password third argument. Once connected, it evaluates an expression, sends a
 * converted Java map through the identity function {x}, and prints the reply both as q text and
 * converted back to Java.
 */
import com.google.common.net.HostAndPort;
import com.talsatra.q.client.QClient;
import com.talsatra.q.client.QToStringFunction;
import com.talsatra.q.client.QipcConverter;
import com.talsatra.q.client.ServerProtocol;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Connects to a q server, calls it, and sends a Java map there and back.
 * Arguments: host:port RAW|WRAPPED [user:password]
 */
public class QClientExample {

  public static void main(String[] args) {
    HostAndPort server = HostAndPort.fromString(args[0]);
    ServerProtocol protocol = ServerProtocol.valueOf(args[1]);
    // The try-with-resources closes the client even if a call throws; with only two arguments, the
    // credentials passed are null.
    try (QClient client = new QClient(server, protocol, args.length > 2 ? args[2] : null)) {
      client.init(5, TimeUnit.SECONDS);
      System.out.println("isServerAvailable: " + client.isServerAvailable());
      System.out.println("2+2: " + client.fn("2+2"));

      Map<String, Object> map = new LinkedHashMap<>();
      map.put("name", "example");
      map.put("count", 42L);
      map.put("items", Arrays.asList(1L, 2L, 3L));
      // A null map value is sent too; in the converter tests a null entry renders as NaN, the
      // float null.
      map.put("missing", null);
      map.put("at", Timestamp.valueOf("2026-12-17 10:30:00.123456789"));
      Object reply = client.fn("{x}", QipcConverter.toQipc(map));
      System.out.println("{x} replied: " + QToStringFunction.Q_TO_STRING_FN.apply(reply));
      System.out.println("fromQipc: " + QipcConverter.fromQipc(reply));
    }
  }
}
