;; Runs ProxyServlet$ff19274a in Jetty on PORT of 127.0.0.1.
;; Given TARGET, a mapped "rewriteTarget" sends each request there with its path and query kept:
;; a reverse proxy. Given none, nothing is mapped and Jetty's own forward proxy runs.
;; Usage: examples/proxy.clj PORT [TARGET]
(import '(puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy ProxyServlet$ff19274a)
        '(java.net InetSocketAddress)
        '(org.eclipse.jetty.server Server)
        '(org.eclipse.jetty.servlet ServletContextHandler ServletHolder))

(let [[port target] *command-line-args*
      servlet (ProxyServlet$ff19274a.)
      context (ServletContextHandler.)
      server (Server. (InetSocketAddress. "127.0.0.1" (Integer/parseInt port)))]
  (when target
    (init-proxy servlet
                {"rewriteTarget"
                 (fn [this request]
                   (str target (.getRequestURI request)
                        (when-let [query (.getQueryString request)] (str "?" query))))}))
  (.addServlet context (ServletHolder. servlet) "/*")
  (.setHandler server context)
  (.start server)
  (.join server))
