/*
 * Stand-in for the interface server at ServiceAddress, which can't be had here: a small HTTP server
 * on 127.0.0.1 that answers what ConnectMgr.Send posts.
 * BalanceQuery with <HPNO>n</HPNO> answers 200 with that account's balance from the table below;
 * an unknown account or InterfaceName answers 404 with <Error>.
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InterfaceServer {

    private static final Map<String, String> BALANCES = Map.of("100001", "1250.00", "100002", "0.00");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7820;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Headers headers = exchange.getRequestHeaders();
            String name = headers.getFirst("InterfaceName");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("InterfaceName=" + name + " SystemId=" + headers.getFirst("SystemId") + " Bingip="
                    + headers.getFirst("Bingip") + " Hpno=" + headers.getFirst("Hpno") + " body=" + body);
            Matcher hpno = Pattern.compile("<HPNO>(.*?)</HPNO>").matcher(body);
            String account = hpno.find() ? hpno.group(1) : "";
            int status = 404;
            String reply;
            if (!"BalanceQuery".equals(name)) {
                reply = "<Error>Unknown InterfaceName " + name + "</Error>";
            } else if (!BALANCES.containsKey(account)) {
                reply = "<Error>Unknown HPNO " + account + "</Error>";
            } else {
                status = 200;
                reply = "<HPNO>" + account + "</HPNO><Balance>" + BALANCES.get(account) + "</Balance>";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("InterfaceServer listening on 127.0.0.1:" + port);
    }
}
