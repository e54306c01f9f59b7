// Stand-in for the game's payment server (a game's server is not rebuilt here): a small HTTP server on
// this machine, at the address of the app's payment_server_url setting. GET ping answers 200; POST
// verify answers the JSON IapManager reads, {"code": verdict}, where the verdict is "c" (refused)
// unless a test's own call to setVerdict makes it "o" (accepted) or "t".
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class PaymentServer
{
    private static HttpServer s_cServer;
    private static volatile String s_strVerdict = "c";
    /** The bodies of the verify requests, in order. */
    public static final List<String> verified = new ArrayList<>();

    public static synchronized void start(String strUrl) throws IOException
    {
        s_strVerdict = "c";
        verified.clear();
        if (s_cServer != null)
        {
            return;
        }
        URI cUri = URI.create(strUrl);
        s_cServer = HttpServer.create(new InetSocketAddress(cUri.getHost(), cUri.getPort()), 0);
        s_cServer.createContext(cUri.getPath() + "ping", cExchange -> answer(cExchange, 200, ""));
        s_cServer.createContext(cUri.getPath() + "verify", PaymentServer::verify);
        s_cServer.start();
    }

    public static synchronized void stop()
    {
        if (s_cServer != null)
        {
            s_cServer.stop(0);
            s_cServer = null;
        }
    }

    public static void setVerdict(String strVerdict)
    {
        s_strVerdict = strVerdict;
    }

    private static void verify(HttpExchange cExchange) throws IOException
    {
        if (!"POST".equals(cExchange.getRequestMethod()))
        {
            answer(cExchange, 405, "");
            return;
        }
        try (InputStream cIn = cExchange.getRequestBody())
        {
            synchronized (verified)
            {
                verified.add(new String(cIn.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        answer(cExchange, 200, "{\"code\":\"" + s_strVerdict + "\"}");
    }

    private static void answer(HttpExchange cExchange, int nStatus, String strBody) throws IOException
    {
        byte[] aBody = strBody.getBytes(StandardCharsets.UTF_8);
        cExchange.getResponseHeaders().set("Content-Type", "application/json");
        cExchange.sendResponseHeaders(nStatus, aBody.length == 0 ? -1 : aBody.length);
        try (OutputStream cOut = cExchange.getResponseBody())
        {
            cOut.write(aBody);
        }
    }
}
