/*
 * Stand-in for the car maker's backend (api.companion.example), the app update server
 * (updates.example) and the map tile server (tile.openstreetmap.org): one plain local HTTPS
 * server for tests and runs, not the real thing. It commands no car.
 *
 * Usage: java -cp <classes>:json.jar standin.server.StandInServer <keystore.p12> <password>
 * Listens on 127.0.0.1:443 (system property standin.port overrides the port) and routes by Host.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import standin.server.Http.ApiError;
import standin.server.Http.Reply;
import standin.server.Http.Req;

public final class StandInServer {
    static final String API_HOST = "api.companion.example";
    static final String UPDATE_HOST = "updates.example";
    static final String TILE_HOST = "tile.openstreetmap.org";

    private final Backend backend;
    private final UpdateHost updates;
    private final TileHost tiles = new TileHost();

    private StandInServer() {
        updates = new UpdateHost();
        backend = new Backend(updates);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: StandInServer <keystore.p12> <password>");
            System.exit(2);
        }
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);

        int port = Integer.getInteger("standin.port", 443);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        StandInServer standIn = new StandInServer();
        server.createContext("/", standIn::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in server listening on https://127.0.0.1:" + port);
    }

    private void dispatch(HttpExchange exchange) {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        try {
            Req request = new Req(exchange);
            line = request.method + " https://" + request.host + request.pathWithQuery();
            Reply reply;
            try {
                reply = switch (request.host) {
                    case API_HOST -> backend.handle(request);
                    case UPDATE_HOST -> updates.handle(request);
                    case TILE_HOST -> tiles.handle(request);
                    default -> throw new ApiError(421, "unknown_host", "Host não atendido por este servidor.");
                };
            } catch (ApiError error) {
                reply = error.reply();
            } catch (RuntimeException error) {
                error.printStackTrace();
                reply = new ApiError(500, "internal_error", "Falha interna do servidor substituto: " + error).reply();
            }
            System.out.println(line + " -> " + reply.status);
            Http.send(exchange, reply);
        } catch (Exception error) {
            System.out.println(line + " -> failed: " + error);
            exchange.close();
        }
    }
}
