/*
 * Extends Jetty's ProxyServlet so that each overridable method can be replaced at run time by a
 * Clojure function stored in a map keyed by the method's name. Every override reads the shared map
 * field once and looks up its own name. If a function is found, it is invoked with this instance
 * followed by the method's arguments, with primitives boxed and the result cast or unboxed;
 * otherwise the ProxyServlet behaviour runs. Mappings are installed with __initClojureFnMappings
 * and may later be merged with __updateClojureFnMappings. Overloads share one key, so a mapped
 * function has to accept every arity it will be called with.
 */
package puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentProvider;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.log.Logger;

/**
 * Beyond the function map, the class keeps no state of its own; everything else lives in
 * ProxyServlet.
 */
public class ProxyServlet$ff19274a
  extends ProxyServlet
  implements IProxy
{
  /**
   * Serialization is refused in both directions: writing or reading an instance always throws
   * NotSerializableException, raised through rethrow because neither method declares it.
   */
  private void writeObject(ObjectOutputStream output) {
    throw rethrow(new NotSerializableException("puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy.ProxyServlet$ff19274a"));
  }
  
  private void readObject(ObjectInputStream input) {
    throw rethrow(new NotSerializableException("puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy.ProxyServlet$ff19274a"));
  }
  
  /**
   * Read by every override. It is volatile so that a map installed or merged on one thread is seen
   * by request threads without locking. Until it is set, RT.get on the null map finds nothing and
   * every call falls through to ProxyServlet.
   */
  private volatile IPersistentMap __clojureFnMap;
  
  /**
   * Replaces the whole mapping outright, so any functions installed before are dropped.
   */
  public void __initClojureFnMappings(IPersistentMap m) {
    this.__clojureFnMap = m;
  }
  
  /**
   * Merges m into the current map with cons: keys in m replace entries of the same name and other
   * keys stay. For example, {doGet f} merged with {doGet g, log h} leaves doGet bound to g and
   * adds log. The current map must already be set, since cons is called on it.
   */
  public void __updateClojureFnMappings(IPersistentMap m) {
    this.__clojureFnMap = (IPersistentMap)this.__clojureFnMap.cons(m);
  }
  
  /**
   * Returns the same map reference that every override reads from.
   */
  public IPersistentMap __getClojureFnMappings() {
    return this.__clojureFnMap;
  }
  
  public String getInitParameter(String name) {
    Object f = RT.get(this.__clojureFnMap, "getInitParameter");
    // The function's result is cast to String, so returning any other non-null type throws
    // ClassCastException here.
    return f != null ? (String)((IFn)f).invoke(this, name) : super.getInitParameter(name);
  }
  
  public long getLastModified(HttpServletRequest request) {
    Object f = RT.get(this.__clojureFnMap, "getLastModified");
    // The result only needs to be some Number: an Integer 1000 or a Long 1000 both give 1000L
    // through longValue. A null result fails when unboxed.
    return f != null ? ((Number)((IFn)f).invoke(this, request)).longValue() : super.getLastModified(request);
  }
  
  public void log(String message) {
    Object f = RT.get(this.__clojureFnMap, "log");
    // Both log overloads look up the same key, so one function serves both forms and must accept
    // (this, message) as well as (this, message, failure).
    if (f != null) {
      ((IFn)f).invoke(this, message);
      return;
    }
    super.log(message);
  }
  
  public void addViaHeader(HttpServletRequest request, Request proxyRequest) {
    // Shares the addViaHeader key with the one-argument overload further down, so the mapped
    // function is called with either (this, request, proxyRequest) or (this, proxyRequest).
    Object f = RT.get(this.__clojureFnMap, "addViaHeader");
    if (f != null) {
      ((IFn)f).invoke(this, request, proxyRequest);
      return;
    }
    super.addViaHeader(request, proxyRequest);
  }
  
  public Set getBlackListHosts() {
    Object f = RT.get(this.__clojureFnMap, "getBlackListHosts");
    return f != null ? (Set)((IFn)f).invoke(this) : super.getBlackListHosts();
  }
  
  public HttpClient newHttpClient() {
    Object f = RT.get(this.__clojureFnMap, "newHttpClient");
    return f != null ? (HttpClient)((IFn)f).invoke(this) : super.newHttpClient();
  }
  
  public void sendProxyRequest(HttpServletRequest request, HttpServletResponse response, Request proxyRequest) {
    Object f = RT.get(this.__clojureFnMap, "sendProxyRequest");
    // When a function is mapped, the superclass sending step does not run at all, so nothing else
    // in this method sends proxyRequest.
    if (f != null) {
      ((IFn)f).invoke(this, request, response, proxyRequest);
      return;
    }
    super.sendProxyRequest(request, response, proxyRequest);
  }
  
  public Enumeration getInitParameterNames() {
    Object f = RT.get(this.__clojureFnMap, "getInitParameterNames");
    return f != null ? (Enumeration)((IFn)f).invoke(this) : super.getInitParameterNames();
  }
  
  public void doGet(HttpServletRequest request, HttpServletResponse response) {
    // The try exists because the superclass handler throws checked servlet and I/O exceptions. The
    // catch passes any throwable, whether from the function or from super, to rethrow, so it
    // leaves this method unchanged rather than wrapped.
    try {
      Object f = RT.get(this.__clojureFnMap, "doGet");
      if (f != null) {
        ((IFn)f).invoke(this, request, response);
        return;
      }
      super.doGet(request, response);
    } catch (Throwable thrown) {
      // The throw keyword is written only so the compiler treats this path as ending; rethrow
      // itself never returns normally.
      throw rethrow(thrown);
    }
  }
  
  public void addProxyHeaders(HttpServletRequest request, Request proxyRequest) {
    Object f = RT.get(this.__clojureFnMap, "addProxyHeaders");
    if (f != null) {
      ((IFn)f).invoke(this, request, proxyRequest);
      return;
    }
    super.addProxyHeaders(request, proxyRequest);
  }
  
  public String getServletInfo() {
    Object f = RT.get(this.__clojureFnMap, "getServletInfo");
    return f != null ? (String)((IFn)f).invoke(this) : super.getServletInfo();
  }
  
  public String toString() {
    Object f = RT.get(this.__clojureFnMap, "toString");
    return f != null ? (String)((IFn)f).invoke(this) : super.toString();
  }
  
  public ContentProvider proxyRequestContent(HttpServletRequest request, HttpServletResponse response, Request proxyRequest) {
    try {
      Object f = RT.get(this.__clojureFnMap, "proxyRequestContent");
      // The same try-and-rethrow pattern lets any exception raised while building the content
      // provider leave as its original type.
      return f != null ? (ContentProvider)((IFn)f).invoke(this, request, response, proxyRequest) : super.proxyRequestContent(request, response, proxyRequest);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  public int getRequestId(HttpServletRequest request) {
    Object f = RT.get(this.__clojureFnMap, "getRequestId");
    // intValue narrows whatever Number the function returns, so a Long outside int range is
    // truncated: 4294967297L becomes 1.
    return f != null ? ((Number)((IFn)f).invoke(this, request)).intValue() : super.getRequestId(request);
  }
  
  public void onServerResponseHeaders(HttpServletRequest request, HttpServletResponse response, Response serverResponse) {
    Object f = RT.get(this.__clojureFnMap, "onServerResponseHeaders");
    if (f != null) {
      ((IFn)f).invoke(this, request, response, serverResponse);
      return;
    }
    super.onServerResponseHeaders(request, response, serverResponse);
  }
  
  public boolean equals(Object other) {
    Object f = RT.get(this.__clojureFnMap, "equals");
    // equals and hashCode are looked up under separate keys, so if either is mapped the two
    // functions must agree: equal instances need equal hash codes. The result is cast to Boolean,
    // so nil fails on unboxing and any other non-Boolean value throws ClassCastException.
    return f != null ? ((Boolean)((IFn)f).invoke(this, other)).booleanValue() : super.equals(other);
  }
  
  public String rewriteTarget(HttpServletRequest request) {
    Object f = RT.get(this.__clojureFnMap, "rewriteTarget");
    return f != null ? (String)((IFn)f).invoke(this, request) : super.rewriteTarget(request);
  }
  
  public void doOptions(HttpServletRequest request, HttpServletResponse response) {
    try {
      Object f = RT.get(this.__clojureFnMap, "doOptions");
      if (f != null) {
        ((IFn)f).invoke(this, request, response);
        return;
      }
      super.doOptions(request, response);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  public void doTrace(HttpServletRequest request, HttpServletResponse response) {
    try {
      Object f = RT.get(this.__clojureFnMap, "doTrace");
      if (f != null) {
        ((IFn)f).invoke(this, request, response);
        return;
      }
      super.doTrace(request, response);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  public void addViaHeader(Request proxyRequest) {
    Object f = RT.get(this.__clojureFnMap, "addViaHeader");
    if (f != null) {
      ((IFn)f).invoke(this, proxyRequest);
      return;
    }
    super.addViaHeader(proxyRequest);
  }
  
  public void onProxyRewriteFailed(HttpServletRequest request, HttpServletResponse response) {
    Object f = RT.get(this.__clojureFnMap, "onProxyRewriteFailed");
    if (f != null) {
      ((IFn)f).invoke(this, request, response);
      return;
    }
    super.onProxyRewriteFailed(request, response);
  }
  
  public void doDelete(HttpServletRequest request, HttpServletResponse response) {
    try {
      Object f = RT.get(this.__clojureFnMap, "doDelete");
      if (f != null) {
        ((IFn)f).invoke(this, request, response);
        return;
      }
      super.doDelete(request, response);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  /**
   * The try lets the checked exception that the inherited clone may declare, or any error from the
   * function, pass out through rethrow.
   */
  public Object clone() {
    try {
      Object f = RT.get(this.__clojureFnMap, "clone");
      // Unlike the other overrides, the function's result is returned with no cast, so whatever
      // object it returns becomes the clone.
      return f != null ? ((IFn)f).invoke(this) : super.clone();
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  public void onProxyResponseFailure(HttpServletRequest request, HttpServletResponse response, Response serverResponse, Throwable failure) {
    Object f = RT.get(this.__clojureFnMap, "onProxyResponseFailure");
    if (f != null) {
      ((IFn)f).invoke(this, request, response, serverResponse, failure);
      return;
    }
    super.onProxyResponseFailure(request, response, serverResponse, failure);
  }
  
  public long getTimeout() {
    Object f = RT.get(this.__clojureFnMap, "getTimeout");
    // If only setTimeout is mapped, super.setTimeout never runs, so this fallback returns the
    // superclass value, which the mapped setter left untouched.
    return f != null ? ((Number)((IFn)f).invoke(this)).longValue() : super.getTimeout();
  }
  
  public void onClientRequestFailure(HttpServletRequest request, Request proxyRequest, HttpServletResponse response, Throwable failure) {
    Object f = RT.get(this.__clojureFnMap, "onClientRequestFailure");
    if (f != null) {
      ((IFn)f).invoke(this, request, proxyRequest, response, failure);
      return;
    }
    super.onClientRequestFailure(request, proxyRequest, response, failure);
  }
  
  public boolean expects100Continue(HttpServletRequest request) {
    Object f = RT.get(this.__clojureFnMap, "expects100Continue");
    return f != null ? ((Boolean)((IFn)f).invoke(this, request)).booleanValue() : super.expects100Continue(request);
  }
  
  public void onProxyResponseSuccess(HttpServletRequest request, HttpServletResponse response, Response serverResponse) {
    Object f = RT.get(this.__clojureFnMap, "onProxyResponseSuccess");
    if (f != null) {
      ((IFn)f).invoke(this, request, response, serverResponse);
      return;
    }
    super.onProxyResponseSuccess(request, response, serverResponse);
  }
  
  public HttpClient getHttpClient() {
    Object f = RT.get(this.__clojureFnMap, "getHttpClient");
    return f != null ? (HttpClient)((IFn)f).invoke(this) : super.getHttpClient();
  }
  
  /**
   * javac adds a bridge with the Response.CompleteListener return of AbstractProxyServlet that
   * calls this method, so a function mapped under "newProxyResponseListener" serves every call of
   * it, and it must return a Response.Listener.
   */
  public Response.Listener newProxyResponseListener(HttpServletRequest request, HttpServletResponse response) {
    Object f = RT.get(this.__clojureFnMap, "newProxyResponseListener");
    return f != null ? (Response.Listener)((IFn)f).invoke(this, request, response) : super.newProxyResponseListener(request, response);
  }
  
  public Logger createLogger() {
    Object f = RT.get(this.__clojureFnMap, "createLogger");
    return f != null ? (Logger)((IFn)f).invoke(this) : super.createLogger();
  }
  
  /**
   * Besides direct calls, this overload is reached when the ServletRequest overload below falls
   * through to super, because HttpServlet's version casts its arguments and calls back into this
   * one by virtual dispatch. That second lookup uses the same service key.
   */
  public void service(HttpServletRequest request, HttpServletResponse response) {
    try {
      Object f = RT.get(this.__clojureFnMap, "service");
      if (f != null) {
        ((IFn)f).invoke(this, request, response);
        return;
      }
      super.service(request, response);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  public void onContinue(HttpServletRequest request, Request proxyRequest) {
    Object f = RT.get(this.__clojureFnMap, "onContinue");
    if (f != null) {
      ((IFn)f).invoke(this, request, proxyRequest);
      return;
    }
    super.onContinue(request, proxyRequest);
  }
  
  public int hashCode() {
    Object f = RT.get(this.__clojureFnMap, "hashCode");
    return f != null ? ((Number)((IFn)f).invoke(this)).intValue() : super.hashCode();
  }
  
  /**
   * Like doGet, each HTTP method handler here is fully replaced by its mapped function when one
   * exists; the superclass handler is then never called.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) {
    try {
      Object f = RT.get(this.__clojureFnMap, "doPost");
      if (f != null) {
        ((IFn)f).invoke(this, request, response);
        return;
      }
      super.doPost(request, response);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  /**
   * Invoked with only (this), while the ServletConfig overload invokes the same init key with
   * (this, config), so one function under init must handle both arities.
   */
  public void init() {
    try {
      Object f = RT.get(this.__clojureFnMap, "init");
      if (f != null) {
        ((IFn)f).invoke(this);
        return;
      }
      super.init();
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  public Set getWhiteListHosts() {
    Object f = RT.get(this.__clojureFnMap, "getWhiteListHosts");
    return f != null ? (Set)((IFn)f).invoke(this) : super.getWhiteListHosts();
  }
  
  public void doHead(HttpServletRequest request, HttpServletResponse response) {
    try {
      Object f = RT.get(this.__clojureFnMap, "doHead");
      if (f != null) {
        ((IFn)f).invoke(this, request, response);
        return;
      }
      super.doHead(request, response);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  public String getServletName() {
    Object f = RT.get(this.__clojureFnMap, "getServletName");
    return f != null ? (String)((IFn)f).invoke(this) : super.getServletName();
  }
  
  public void service(ServletRequest request, ServletResponse response) {
    try {
      // Shares the service key with the HTTP overload. If a function is mapped, it receives the
      // raw ServletRequest here, and for calls entering through this overload the HTTP overload is
      // never reached.
      Object f = RT.get(this.__clojureFnMap, "service");
      if (f != null) {
        ((IFn)f).invoke(this, request, response);
        return;
      }
      super.service(request, response);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  public String getViaHost() {
    Object f = RT.get(this.__clojureFnMap, "getViaHost");
    return f != null ? (String)((IFn)f).invoke(this) : super.getViaHost();
  }
  
  public void addXForwardedHeaders(HttpServletRequest request, Request proxyRequest) {
    Object f = RT.get(this.__clojureFnMap, "addXForwardedHeaders");
    if (f != null) {
      ((IFn)f).invoke(this, request, proxyRequest);
      return;
    }
    super.addXForwardedHeaders(request, proxyRequest);
  }
  
  public void destroy() {
    // No try is needed because destroy declares no checked exception. A mapped function replaces
    // the superclass teardown entirely.
    Object f = RT.get(this.__clojureFnMap, "destroy");
    if (f != null) {
      ((IFn)f).invoke(this);
      return;
    }
    super.destroy();
  }
  
  public void log(String message, Throwable failure) {
    Object f = RT.get(this.__clojureFnMap, "log");
    if (f != null) {
      ((IFn)f).invoke(this, message, failure);
      return;
    }
    super.log(message, failure);
  }
  
  public boolean validateDestination(String host, int port) {
    Object f = RT.get(this.__clojureFnMap, "validateDestination");
    // The int port is boxed with Integer.valueOf, so port 8080 reaches the function as Integer
    // 8080 rather than as a Long.
    return f != null ? ((Boolean)((IFn)f).invoke(this, host, Integer.valueOf(port))).booleanValue() : super.validateDestination(host, port);
  }
  
  public void copyRequestHeaders(HttpServletRequest request, Request proxyRequest) {
    Object f = RT.get(this.__clojureFnMap, "copyRequestHeaders");
    if (f != null) {
      ((IFn)f).invoke(this, request, proxyRequest);
      return;
    }
    super.copyRequestHeaders(request, proxyRequest);
  }
  
  public String filterServerResponseHeader(HttpServletRequest request, Response serverResponse, String headerName, String headerValue) {
    Object f = RT.get(this.__clojureFnMap, "filterServerResponseHeader");
    // The four arguments after this reach the function in their declared order, and its return
    // value must be a String or null to pass the cast.
    return f != null ? (String)((IFn)f).invoke(this, request, serverResponse, headerName, headerValue) : super.filterServerResponseHeader(request, serverResponse, headerName, headerValue);
  }
  
  public void sendProxyResponseError(HttpServletRequest request, HttpServletResponse response, int status) {
    Object f = RT.get(this.__clojureFnMap, "sendProxyResponseError");
    if (f != null) {
      ((IFn)f).invoke(this, request, response, Integer.valueOf(status));
      return;
    }
    super.sendProxyResponseError(request, response, status);
  }
  
  public Set findConnectionHeaders(HttpServletRequest request) {
    Object f = RT.get(this.__clojureFnMap, "findConnectionHeaders");
    return f != null ? (Set)((IFn)f).invoke(this, request) : super.findConnectionHeaders(request);
  }
  
  public void onResponseContent(HttpServletRequest request, HttpServletResponse response, Response serverResponse, byte[] buffer, int offset, int length, Callback callback) {
    Object f = RT.get(this.__clojureFnMap, "onResponseContent");
    if (f != null) {
      ((IFn)f).invoke(this, request, response, serverResponse, buffer, Integer.valueOf(offset), Integer.valueOf(length), callback);
      return;
    }
    super.onResponseContent(request, response, serverResponse, buffer, offset, length, callback);
  }
  
  public void setTimeout(long timeout) {
    Object f = RT.get(this.__clojureFnMap, "setTimeout");
    if (f != null) {
      ((IFn)f).invoke(this, Numbers.num(timeout));
      return;
    }
    super.setTimeout(timeout);
  }
  
  public void init(ServletConfig config) {
    try {
      // If a function is mapped under init, it is called with (this, config) and
      // super.init(config) never runs. GenericServlet then stores no config, and the superclass
      // getServletConfig returns null unless that method is mapped too.
      Object f = RT.get(this.__clojureFnMap, "init");
      if (f != null) {
        ((IFn)f).invoke(this, config);
        return;
      }
      super.init(config);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  public int proxyResponseStatus(Throwable failure) {
    Object f = RT.get(this.__clojureFnMap, "proxyResponseStatus");
    return f != null ? ((Number)((IFn)f).invoke(this, failure)).intValue() : super.proxyResponseStatus(failure);
  }
  
  public ServletContext getServletContext() {
    Object f = RT.get(this.__clojureFnMap, "getServletContext");
    return f != null ? (ServletContext)((IFn)f).invoke(this) : super.getServletContext();
  }
  
  public Request newProxyRequest(HttpServletRequest request, String rewrittenTarget) {
    Object f = RT.get(this.__clojureFnMap, "newProxyRequest");
    return f != null ? (Request)((IFn)f).invoke(this, request, rewrittenTarget) : super.newProxyRequest(request, rewrittenTarget);
  }
  
  public void doPut(HttpServletRequest request, HttpServletResponse response) {
    try {
      Object f = RT.get(this.__clojureFnMap, "doPut");
      if (f != null) {
        ((IFn)f).invoke(this, request, response);
        return;
      }
      super.doPut(request, response);
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  public ServletConfig getServletConfig() {
    Object f = RT.get(this.__clojureFnMap, "getServletConfig");
    return f != null ? (ServletConfig)((IFn)f).invoke(this) : super.getServletConfig();
  }
  
  public String getHostHeader() {
    Object f = RT.get(this.__clojureFnMap, "getHostHeader");
    return f != null ? (String)((IFn)f).invoke(this) : super.getHostHeader();
  }
  
  public int clientRequestStatus(Throwable failure) {
    Object f = RT.get(this.__clojureFnMap, "clientRequestStatus");
    return f != null ? ((Number)((IFn)f).invoke(this, failure)).intValue() : super.clientRequestStatus(failure);
  }
  
  public HttpClient createHttpClient() {
    try {
      Object f = RT.get(this.__clojureFnMap, "createHttpClient");
      // Wrapped in try because the superclass version declares a checked exception. A mapped
      // function must return an HttpClient or null to pass the cast.
      return f != null ? (HttpClient)((IFn)f).invoke(this) : super.createHttpClient();
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }
  
  public boolean hasContent(HttpServletRequest request) {
    Object f = RT.get(this.__clojureFnMap, "hasContent");
    return f != null ? ((Boolean)((IFn)f).invoke(this, request)).booleanValue() : super.hasContent(request);
  }
  
  // Rethrows any throwable, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    // The cast to T is unchecked and erased, so the same throwable object is thrown. Because T is
    // inferred as RuntimeException at each call site, checked exceptions pass through without a
    // throws clause.
    throw ((T)throwable);
  }
}
