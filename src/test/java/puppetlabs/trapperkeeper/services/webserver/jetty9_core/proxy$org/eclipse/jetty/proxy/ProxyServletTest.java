/*
 * Tests a servlet that Jetty serves on loopback as an HTTP forward proxy in front of a small JDK
 * HttpServer backend. Clojure functions installed with init-proxy or update-proxy replace single
 * servlet methods, keyed by method name. Before each test, the backend starts first so its URL is
 * known, then Jetty starts with the servlet on a free port. The send helper reaches the backend
 * either through the servlet as a proxy or by calling the servlet directly, and reduces each reply
 * to a "status header body" string for comparison.
 */
package puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import clojure.java.api.Clojure;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.RT;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test mounts the servlet in Jetty on loopback, as a Clojure caller would, in front of a
 * backend that answers with the method, path, query and body it got.
 */
public class ProxyServletTest {
  /**
   * Replies with its own view of the request and marks every reply with X-Backend: yes, so a
   * missing header shows the backend was never reached.
   */
  private HttpServer backend;
  private String backendUrl;
  private Server jetty;
  private int proxyPort;
  private ProxyServlet$ff19274a servlet;

  @Before
  public void start() throws Exception {
    // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
    backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    backend.createContext("/", exchange -> {
      // Trimming drops the trailing space when the body is empty, so a GET to /file?x=1 yields
      // "GET /file?x=1".
      String got = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + read(exchange.getRequestBody());
      byte[] answer = got.trim().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("X-Backend", "yes");
      // Answering POST with 201 lets tests check that the backend's status, not only 200, is
      // relayed.
      exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 201 : 200, answer.length);
      exchange.getResponseBody().write(answer);
      exchange.close();
    });
    backend.start();
    // Built from the port actually bound, which is known only after create.
    backendUrl = "http://127.0.0.1:" + backend.getAddress().getPort();

    servlet = new ProxyServlet$ff19274a();
    // The port is chosen at bind time and read back after start.
    jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(servlet), "/*");
    jetty.setHandler(context);
    jetty.start();
    proxyPort = ((ServerConnector)jetty.getConnectors()[0]).getLocalPort();
  }

  @After
  public void stop() throws Exception {
    jetty.stop();
    backend.stop(0);
  }

  // Evaluates Clojure source to a function, as a caller's program holds it, and applies it to args.
  private static Object clojure(String source, Object... args) {
    // With no args, RT.seq gives null and the function is applied to nothing, as the atom makers
    // below need.
    IFn f = (IFn)Clojure.var("clojure.core", "eval").invoke(Clojure.read(source));
    return f.applyTo(RT.seq(args));
  }

  private static String read(InputStream in) {
    // The "\A" delimiter makes the whole stream one token, and an empty stream yields "".
    Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
    return scanner.hasNext() ? scanner.next() : "";
  }

  // Sends a request, through the servlet as a forward proxy when proxied, and returns
  // "status X-Backend body", the body left out of an error.
  private String send(String method, String url, String body, boolean proxied) throws IOException {
    // Through the proxy, the request line carries the absolute backend URL. Without it, the tests
    // point url at the servlet itself.
    Proxy proxy = proxied ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)) : Proxy.NO_PROXY;
    HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection(proxy);
    connection.setRequestMethod(method);
    // A proxied request that never completes fails the test instead of hanging it.
    connection.setReadTimeout(10000);
    if (body != null) {
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = connection.getResponseCode();
    // For statuses of 400 and up, getInputStream would throw, so the body is skipped. An absent
    // header prints as "null", as in "403 null".
    return status + " " + connection.getHeaderField("X-Backend") + (status < 400 ? " " + read(connection.getInputStream()) : "");
  }

  private static Object deref(Object atom) {
    return Clojure.var("clojure.core", "deref").invoke(atom);
  }

  private void initProxy(Object mappings) {
    // init-proxy replaces the whole mapping. Passing null leaves no methods mapped.
    Clojure.var("clojure.core", "init-proxy").invoke(servlet, mappings);
  }

  @Test
  public void forwardProxyWithNothingMapped() throws Exception {
    // With no mappings, the servlet's own behaviour forwards the query and the POST body, and
    // relays the backend's 201.
    assertEquals("200 yes GET /file?x=1", send("GET", backendUrl + "/file?x=1", null, true));
    assertEquals("201 yes POST /post hello", send("POST", backendUrl + "/post", "hello", true));
  }

  @Test
  public void mappedFunctionsReplaceMethods() throws Exception {
    // Sent directly to the servlet, so the target comes only from rewriteTarget. The header filter
    // turns the backend's "yes" into "YES".
    initProxy(clojure("(fn [backend] {"
        + " \"rewriteTarget\" (fn [this request] (str backend (.getRequestURI request) \"?\" (.getQueryString request)))"
        + " \"filterServerResponseHeader\" (fn [this request response name value]"
        + "   (if (.equalsIgnoreCase \"X-Backend\" name) (.toUpperCase value) value))})", backendUrl));
    assertEquals("200 YES GET /file?x=1", send("GET", "http://127.0.0.1:" + proxyPort + "/file?x=1", null, false));
  }

  @Test
  public void initReplacesUpdateMergesMappingsRead() throws Exception {
    String url = backendUrl + "/a";
    // The mapped rewrite turns path /a into backend /rewritten/a.
    initProxy(clojure("(fn [backend] {\"rewriteTarget\" (fn [this request] (str backend \"/rewritten\" (.getRequestURI request)))})", backendUrl));
    assertEquals("200 yes GET /rewritten/a", send("GET", url, null, true));

    // rewriteTarget goes back to Jetty's, which asks validateDestination, here mapped to refuse.
    Object ports = clojure("(fn [] (atom []))");
    // The refusal means the backend is never reached: the status is 403 and X-Backend is absent.
    initProxy(clojure("(fn [ports] {\"validateDestination\" (fn [this host port] (swap! ports conj port) false)"
        + " \"getTimeout\" (fn [this] 1234)})", ports));
    assertEquals("403 null", send("GET", url, null, true));
    // validateDestination was asked exactly once, with the backend's port.
    assertEquals(RT.vector(backend.getAddress().getPort()), deref(ports));

    // The new validateDestination wins; getTimeout stays.
    Object allow = clojure("(fn [] (fn [this host port] true))");
    // update-proxy merges into the current mapping, so getTimeout from the previous init-proxy
    // survives.
    Clojure.var("clojure.core", "update-proxy").invoke(servlet, RT.map("validateDestination", allow));
    assertEquals("200 yes GET /a", send("GET", url, null, true));
    // The Clojure function returns a Long, and getTimeout hands it back as the long 1234.
    assertEquals(1234L, servlet.getTimeout());
    IPersistentMap mappings = (IPersistentMap)Clojure.var("clojure.core", "proxy-mappings").invoke(servlet);
    assertEquals(2, mappings.count());
    // The mapping holds the very function object that was passed in.
    assertSame(allow, mappings.valAt("validateDestination"));
  }

  @Test
  public void overloadsShareOneKey() throws Exception {
    Object calls = clojure("(fn [] (atom []))");
    // The listener is counted, then delegates to the superclass method, so the response still
    // reaches the client. One multi-arity log function serves both log overloads under the single
    // key "log".
    initProxy(clojure("(fn [calls] {"
        + " \"newProxyResponseListener\" (fn [this request response]"
        + "   (swap! calls conj :listener)"
        + "   (proxy-call-with-super (fn [] (.newProxyResponseListener this request response)) this \"newProxyResponseListener\"))"
        + " \"log\" (fn ([this message] (swap! calls conj message)) ([this message failure] (swap! calls conj message failure)))})", calls));
    assertEquals("200 yes GET /b", send("GET", backendUrl + "/b", null, true));
    IOException failure = new IOException("failed");
    servlet.log("one");
    servlet.log("two", failure);
    // The listener entry comes first because it is recorded during the request, before the two
    // direct log calls.
    assertEquals(RT.vector(Clojure.read(":listener"), "one", "two", failure), deref(calls));
  }

  @Test
  public void failuresReachTheCaller() throws Exception {
    int closed;
    // The socket is bound and then closed, leaving a loopback port that no longer listens.
    // Proxying to it yields 502 without X-Backend.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closed = socket.getLocalPort();
    }
    assertEquals("502 null", send("GET", "http://127.0.0.1:" + closed + "/down", null, true));

    // A nil target makes the servlet refuse the request with 403.
    initProxy(clojure("(fn [] {\"rewriteTarget\" (fn [this request] nil)"
        + " \"doGet\" (fn [this request response] (throw (java.io.IOException. \"checked\")))})"));
    assertEquals("403 null", send("GET", "http://127.0.0.1:" + proxyPort + "/x", null, false));
    try {
      // A direct call to the mapped doGet surfaces the checked IOException itself, not a wrapper.
      servlet.doGet(null, null);
      fail("doGet returned");
    } catch (Exception e) {
      assertTrue(e instanceof IOException);
      assertEquals("checked", e.getMessage());
    }

    // After the mapping is cleared, clone throws CloneNotSupportedException.
    initProxy(null);
    try {
      servlet.clone();
      fail("clone returned");
    } catch (Exception e) {
      assertTrue(e instanceof CloneNotSupportedException);
    }
  }

  @Test
  public void serializationIsRefusedBothWays() throws Exception {
    // Both refusals carry the class name as their message.
    String name = ProxyServlet$ff19274a.class.getName();
    try {
      // A servlet not yet started holds no HttpClient, which would be refused first.
      new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(new ProxyServlet$ff19274a());
      fail("written");
    } catch (NotSerializableException e) {
      assertEquals(name, e.getMessage());
    }
    // Deserialization calls the private readObject the same way.
    Method readObject = ProxyServlet$ff19274a.class.getDeclaredMethod("readObject", ObjectInputStream.class);
    // readObject is private, so it is opened for reflection. Its exception arrives wrapped in
    // InvocationTargetException and is checked through getCause.
    readObject.setAccessible(true);
    try {
      readObject.invoke(servlet, (Object)null);
      fail("read");
    } catch (InvocationTargetException e) {
      assertTrue(e.getCause() instanceof NotSerializableException);
      assertEquals(name, e.getCause().getMessage());
    }
  }
}
