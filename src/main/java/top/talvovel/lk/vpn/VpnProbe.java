/*
 * Checks whether the proxy server described by an Xray-style JSON config is reachable. gateway
 * extracts the single proxy endpoint and labels its protocol, transport and security. resolve
 * looks up its host on a given Android Network, and tcp then connects to the returned addresses
 * within a fixed time budget. Each step yields a Check that serializes to a Capacitor JSObject,
 * and failure and classify map exception messages to Failure categories.
 */
package top.talvovel.lk.vpn;

import android.net.Network;
import android.os.SystemClock;

import com.getcapacitor.JSObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class VpnProbe {
  enum Failure {
    DEADLINE,
    TLS_TIMEOUT,
    TLS_CERTIFICATE,
    TLS_HANDSHAKE,
    DNS_LOOKUP,
    CONNECTION_REFUSED,
    CONNECTION_RESET,
    NETWORK_UNREACHABLE,
    PERMISSION_DENIED,
    HTTP_STATUS,
    RESPONSE_ENDED,
    CONFIGURATION,
    CORE_STOPPED,
    UNKNOWN
  }
  record Check(String status, long elapsedMs, Failure failure, int httpStatus) {
    /**
     * Optional fields are omitted: elapsedMs when negative (skipped and unknown use -1), failure
     * when null, and httpStatus when 0.
     */
    JSObject json() {
      var value = new JSObject().put("status", status);
      if (elapsedMs >= 0) value.put("elapsedMs", elapsedMs);
      if (failure != null) value.put("failure", failure.name());
      if (httpStatus != 0) value.put("httpStatus", httpStatus);
      return value;
    }
    static Check ok(long started) { return new Check("ok", elapsed(started), null, 0); }
    static Check failed(long started, Failure failure) { return new Check("failed", elapsed(started), failure, 0); }
    static Check skipped() { return new Check("skipped", -1, null, 0); }
    static Check unknown() { return new Check("unknown", -1, null, 0); }
  }
  /**
   * tcp tells whether a plain TCP connect probe applies to this protocol and transport.
   */
  record Gateway(String address, int port, String protocol, String transport, String security, boolean tcp) {
    JSObject json() { return new JSObject().put("protocol", protocol).put("transport", transport).put("security", security).put("tcpApplicable", tcp); }
  }
  record Resolution(Check check, InetAddress[] addresses) {}
  private static final List<String> PROTOCOLS = Arrays.asList("vless", "vmess", "trojan", "shadowsocks", "socks", "http", "hysteria", "hysteria2", "wireguard");
  private static final List<String> TRANSPORTS = Arrays.asList("tcp", "raw", "ws", "websocket", "grpc", "http", "h2", "httpupgrade", "xhttp", "splithttp", "kcp", "mkcp", "quic", "hysteria", "hysteria2");
  private static final List<String> TCP = Arrays.asList("tcp", "raw", "ws", "websocket", "grpc", "http", "h2", "httpupgrade", "xhttp", "splithttp");
  private static final List<String> TCP_PROTOCOLS = Arrays.asList("vless", "vmess", "trojan", "shadowsocks", "socks", "http");
  private static final List<String> SECURITY = Arrays.asList("none", "tls", "reality");
  /**
   * Captures a three-digit status after "invalid status:". The lookahead rejects longer numbers,
   * so "invalid status: 503" gives 503, while "invalid status: 5031" does not match.
   */
  private static final Pattern HTTP_STATUS = Pattern.compile("invalid status:\\s*([1-5][0-9]{2})(?![0-9])");
  private VpnProbe() {}

  /**
   * Only the first outbound tagged "proxy" is examined, because every path after the tag match
   * returns. Null means the config can't be probed directly: the JSON is unparseable, there is no
   * such outbound, a vnext/servers list has other than one entry, the address or port is bad,
   * proxySettings chains the outbound, or dialerProxy is something other than "fragment".
   */
  static Gateway gateway(String config) {
    try {
      var outbounds = new JSONObject(config).optJSONArray("outbounds");
      if (outbounds == null) return null;
      for (int index = 0; index < outbounds.length(); index++) {
        var outbound = outbounds.optJSONObject(index);
        if (outbound == null || !"proxy".equals(outbound.optString("tag"))) continue;
        var settings = outbound.optJSONObject("settings");
        if (settings == null) return null;
        var endpoints = settings.optJSONArray("vnext");
        // When neither list exists, address and port are read from settings itself.
        if (endpoints == null) endpoints = settings.optJSONArray("servers");
        if (endpoints != null && endpoints.length() != 1) return null;
        if (endpoints != null) settings = endpoints.optJSONObject(0);
        if (settings == null) return null;
        var address = settings.optString("address", "");
        int port = settings.optInt("port");
        if (address.isEmpty() || port <= 0 || port > 65535 || outbound.optJSONObject("proxySettings") != null) return null;
        var stream = outbound.optJSONObject("streamSettings");
        var sockopt = stream == null ? null : stream.optJSONObject("sockopt");
        var dialerProxy = sockopt == null ? "" : sockopt.optString("dialerProxy", "");
        if (!dialerProxy.isEmpty() && !"fragment".equals(dialerProxy)) return null;
        var protocol = outbound.optString("protocol");
        var transport = stream == null ? "tcp" : stream.optString("network", "tcp");
        var security = stream == null ? "none" : stream.optString("security", "none");
        var tls = stream == null ? null : stream.optJSONObject("tlsSettings");
        var alpn = tls == null ? null : tls.optJSONArray("alpn");
        // Without reality, xhttp or splithttp stays TCP-probeable only with exactly one ALPN entry
        // not starting with "h3". For example, ["h2"] falls through to the general return, while
        // ["h3"], several entries or no ALPN return early with tcp false.
        if (stream != null && !"reality".equals(security) && ("xhttp".equals(transport) || "splithttp".equals(transport))) {
          if (alpn != null && alpn.length() == 1 && !alpn.optString(0).startsWith("h3")) transport = "xhttp";
          else return new Gateway(address, port, safe(protocol, PROTOCOLS), "xhttp", safe(security, SECURITY), false);
        }
        // The tcp flag tests the raw protocol and transport strings, not the values sanitized by
        // safe.
        return new Gateway(address, port, safe(protocol, PROTOCOLS), safe(transport, TRANSPORTS), safe(security, SECURITY), TCP.contains(transport) && TCP_PROTOCOLS.contains(protocol));
      }
    } catch (JSONException ignored) {}
    return null;
  }
  /**
   * Maps values outside the allow-list to "unknown", e.g. protocol "foo".
   */
  private static String safe(String value, List<String> allowed) { return allowed.contains(value) ? value : "unknown"; }
  static Resolution resolve(Network network, String host) {
    long started = SystemClock.elapsedRealtime();
    try {
      var addresses = network.getAllByName(host);
      // An empty result counts as a DNS failure but still carries the empty array. On exceptions
      // the array is null.
      return new Resolution(addresses.length == 0 ? Check.failed(started, Failure.DNS_LOOKUP) : Check.ok(started), addresses);
    } catch (UnknownHostException ignored) { return new Resolution(Check.failed(started, Failure.DNS_LOOKUP), null); }
    catch (SecurityException ignored) { return new Resolution(Check.failed(started, Failure.PERMISSION_DENIED), null); }
  }
  static Check tcp(Network network, InetAddress[] addresses, int port) {
    long started = SystemClock.elapsedRealtime();
    var failure = Failure.UNKNOWN;
    // At most four addresses are tried, and all of them share one 4000 ms budget.
    int attempts = Math.min(addresses.length, 4);
    for (int index = 0; index < attempts; index++) {
      long remaining = 4_000 - elapsed(started);
      if (remaining <= 0) break;
      try (var socket = network.getSocketFactory().createSocket()) {
        // The remaining time is split evenly over the attempts left. With three addresses the
        // first gets 4000/3 = 1333 ms, and after a timeout the second gets about 2667/2 = 1333 ms.
        // Math.max keeps the timeout at 1 ms or more, because 0 would mean no timeout.
        socket.connect(new InetSocketAddress(addresses[index], port), (int) Math.max(1, remaining / (attempts - index)));
        return Check.ok(started);
      } catch (IOException | SecurityException e) { failure = classify(e); }
    }
    // With no addresses nothing is tried and the failure is UNKNOWN. Otherwise it carries the
    // category of the last error.
    return Check.failed(started, failure);
  }
  /**
   * A status code found in the message takes priority over text classification and is reported
   * with HTTP_STATUS.
   */
  static Check failure(long started, Exception error) {
    var status = HTTP_STATUS.matcher(error.getMessage() == null ? "" : error.getMessage());
    if (status.find()) return new Check("failed", elapsed(started), Failure.HTTP_STATUS, Integer.parseInt(status.group(1)));
    return Check.failed(started, classify(error));
  }
  /**
   * Checks run in order and the first match wins. An SSLException whose message mentions
   * "connection reset" becomes TLS_HANDSHAKE, and "tls handshake timeout" becomes TLS_TIMEOUT
   * rather than DEADLINE. Lowercasing with Locale.ROOT keeps matching independent of the device
   * locale.
   */
  static Failure classify(Exception error) {
    var message = (error.getMessage() == null ? "" : error.getMessage()).toLowerCase(java.util.Locale.ROOT);
    if (message.contains("tls handshake timeout")) return Failure.TLS_TIMEOUT;
    if (message.contains("x509:") || message.contains("certificate verify failed") || message.contains("certificate is not trusted")) return Failure.TLS_CERTIFICATE;
    if (error instanceof javax.net.ssl.SSLException || message.contains("tls:") || message.contains("handshake failure")) return Failure.TLS_HANDSHAKE;
    if (error instanceof UnknownHostException || message.contains("no such host") || message.contains("dns lookup") || message.contains("failed to resolve")) return Failure.DNS_LOOKUP;
    if (message.contains("connection refused") || message.contains("econnrefused")) return Failure.CONNECTION_REFUSED;
    if (message.contains("connection reset") || message.contains("econnreset")) return Failure.CONNECTION_RESET;
    if (message.contains("unreachable") || message.contains("no route to host") || message.contains("enetdown")) return Failure.NETWORK_UNREACHABLE;
    if (error instanceof SocketTimeoutException || message.contains("deadline exceeded") || message.contains("timed out") || message.contains("i/o timeout")) return Failure.DEADLINE;
    if (error instanceof SecurityException || message.contains("permission denied") || message.contains("eacces")) return Failure.PERMISSION_DENIED;
    // The word-boundary pattern matches "eof" only as a whole word, and (?s) lets it span line
    // breaks.
    if (message.matches("(?s).*\\beof\\b.*") || message.contains("unexpected end of") || message.contains("closed pipe") || message.contains("broken pipe") || message.contains("closed network connection") || message.contains("connection closed")) return Failure.RESPONSE_ENDED;
    if (message.contains("config error") || message.contains("failed to parse json config")) return Failure.CONFIGURATION;
    if (message.contains("core instance is nil") || message.contains("ядро xray не запустилось")) return Failure.CORE_STOPPED;
    return Failure.UNKNOWN;
  }
  /**
   * elapsedRealtime is monotonic, so wall-clock changes do not skew durations.
   */
  private static long elapsed(long started) { return SystemClock.elapsedRealtime() - started; }
}
