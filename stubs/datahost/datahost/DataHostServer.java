/*
 * Stand-in for the app's data hosts (gibs.earthdata.nasa.gov, the NOAA and USGS servers and the others
 * listed in stubs/datahost/hosts): a small file server on this machine, using only the JDK.
 *
 * HTTPS on 127.0.0.1:443 with the self-signed certificate in stubs/datahost/datahost.p12 (its SANs are
 * the host names), HTTP on 127.0.0.1:80. https://<host>/<path>?<query> is answered with the file
 * <root>/<host>/<path> (the query is ignored; a path ending in "/" gets <root>/<host>/<path>index.html),
 * or 404 when there is none. The JVM that runs the app reaches it, without changing the app's URLs, with
 *   -Djdk.net.hosts.file=stubs/datahost/hosts
 *   -Djavax.net.ssl.trustStore=stubs/datahost/datahost.p12 -Djavax.net.ssl.trustStorePassword=datahost
 * The server reads its key from that same trust store. Binding ports 443 and 80 needs root.
 */
package datahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DataHostServer
{
    private static final List<File> roots = new CopyOnWriteArrayList<>();
    private static final Map<String, Integer> requestCounts = new ConcurrentHashMap<>();
    private static HttpsServer httpsServer;
    private static HttpServer httpServer;
    private static ExecutorService executor;

    private DataHostServer()
    {
    }

    /**
     * Starts the server on the first call in a JVM; every call puts root in front of the folders served,
     * so a file in the latest root wins.
     */
    public static synchronized void start(File root) throws IOException
    {
        if (shared("start", File.class, root) != null) return;
        roots.remove(root);
        roots.add(0, root);
        if (httpsServer != null) return;
        executor = Executors.newCachedThreadPool();
        // Listens where the hosts file points the data hosts (127.0.0.1 in stubs/datahost/hosts).
        InetAddress address = InetAddress.getByName("earthquake.usgs.gov");
        httpsServer = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        httpServer = HttpServer.create(new InetSocketAddress(address, 80), 0);
        for (HttpServer server : new HttpServer[] { httpsServer, httpServer })
        {
            server.createContext("/", DataHostServer::serve);
            server.setExecutor(executor);
            server.start();
        }
    }

    /**
     * Stops the server and forgets its roots and counts.
     */
    public static synchronized void stop() throws IOException
    {
        if (shared("stop", null, null) != null || httpsServer == null) return;
        httpsServer.stop(0);
        httpServer.stop(0);
        executor.shutdown();
        httpsServer = null;
        httpServer = null;
        roots.clear();
        requestCounts.clear();
    }

    /**
     * How often host + path (no query) was asked for since start, e.g.
     * requestCount("earthquake.usgs.gov/earthquakes/feed/v1.0/summary/all_day.geojson").
     */
    public static int requestCount(String hostAndPath) throws IOException
    {
        Object count = shared("requestCount", String.class, hostAndPath);
        return count != null ? (Integer) count : requestCounts.getOrDefault(hostAndPath, 0);
    }

    /**
     * Serves the folder given as the first argument until the process is ended.
     */
    public static void main(String[] args) throws IOException
    {
        start(new File(args[0]));
    }

    private static void serve(HttpExchange exchange) throws IOException
    {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        requestCounts.merge(host + path, 1, Integer::sum);
        File file = null;
        for (File root : roots)
        {
            File candidate = new File(new File(root, host), path.endsWith("/") ? path + "index.html" : path);
            if (file == null && candidate.isFile()) file = candidate;
        }
        if (file == null)
        {
            exchange.sendResponseHeaders(404, -1);
        }
        else
        {
            byte[] bytes = Files.readAllBytes(file.toPath());
            String type = URLConnection.guessContentTypeFromName(file.getName());
            if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream body = exchange.getResponseBody())
            {
                body.write(bytes);
            }
        }
        exchange.close();
    }

    private static SSLContext sslContext() throws IOException
    {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "datahost").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/datahost/datahost.p12")))
        {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        }
        catch (java.security.GeneralSecurityException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Robolectric loads test classes again in each of its sandboxes. A copy of this class that is not the
     * one the system class loader has hands the call to that one, so one JVM has one server; the result is
     * null when this copy is that one (or the system class loader cannot see this class).
     */
    private static Object shared(String method, Class<?> type, Object argument) throws IOException
    {
        try
        {
            Class<?> owner = Class.forName(DataHostServer.class.getName(), true, ClassLoader.getSystemClassLoader());
            if (owner == DataHostServer.class) return null;
            Object result = type == null ? owner.getMethod(method).invoke(null)
                    : owner.getMethod(method, type).invoke(null, argument);
            return result != null ? result : Boolean.TRUE;
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
        }
        catch (ReflectiveOperationException e)
        {
            throw new IOException(e);
        }
    }
}
