// Replacement for the family server, which is not available here: a small working server on the
// JDK alone for what the app calls. It keeps what it is sent and answers from that.
// Run: java stubs/FamilyServer.java PORT [hazards.json]   (hazards.json: a JSON array of hazards)
// Post into it: /stub/alerta (an alerta_pendente object), /stub/despertar (a modo_baba_despertar
// object), /stub/perigo (one hazard object); GET /stub/log lists every request it received.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class FamilyServer {
    private static final List<String> log = new ArrayList<>();
    private static final ArrayDeque<String> alertas = new ArrayDeque<>();
    private static final ArrayDeque<String> despertares = new ArrayDeque<>();
    private static final List<String> perigos = new ArrayList<>();
    private static int chamadas = 0;
    private static boolean chamadaAtiva = false;
    private static int porta;

    public static void main(String[] args) throws IOException {
        porta = Integer.parseInt(args[0]);
        if (args.length > 1) {
            String arr = Files.readString(Path.of(args[1])).trim();
            arr = arr.substring(1, arr.length() - 1).trim();
            if (!arr.isEmpty()) perigos.add(arr);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        server.createContext("/", FamilyServer::tratar);
        server.start();
        System.out.println("FamilyServer on http://127.0.0.1:" + porta);
    }

    private static synchronized void tratar(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String linha = ex.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body);
        if (!path.equals("/stub/log")) {
            log.add(linha);
            System.out.println(linha);
        }
        switch (path) {
            case "/api/familia/localizacao": {
                // each fix is kept in the log, batch_offline with it; pending alerts go out once
                String alerta = alertas.poll();
                String desp = despertares.poll();
                responder(ex, 200, "{\"ok\":true,\"alerta_pendente\":" + (alerta == null ? "null" : alerta)
                        + ",\"modo_baba_despertar\":" + (desp == null ? "null" : desp) + "}");
                return;
            }
            case "/api/familia/percurso/finalizar":
                responder(ex, 200, "{\"ok\":true}");
                return;
            case "/api/perigos_via":
                responder(ex, 200, "{\"perigos\":[" + String.join(",", perigos) + "]}");
                return;
            case "/api/dropin/start":
                if (chamadaAtiva) {
                    responder(ex, 200, "{\"ok\":false,\"erro\":\"Já existe uma chamada Drop-In em andamento\"}");
                } else {
                    chamadaAtiva = true;
                    chamadas++;
                    responder(ex, 200, "{\"ok\":true,\"dropin_url\":\"http://127.0.0.1:" + porta + "/dropin/" + chamadas + "\"}");
                }
                return;
            case "/api/dropin/stop":
                chamadaAtiva = false;
                responder(ex, 200, "{\"ok\":true}");
                return;
            case "/stub/alerta":
                alertas.add(body);
                responder(ex, 200, "{\"ok\":true}");
                return;
            case "/stub/despertar":
                despertares.add(body);
                responder(ex, 200, "{\"ok\":true}");
                return;
            case "/stub/perigo":
                perigos.add(body);
                responder(ex, 200, "{\"ok\":true}");
                return;
            case "/stub/log":
                responder(ex, 200, String.join("\n", log) + "\n");
                return;
            default:
                if (path.startsWith("/dropin/")) {
                    responder(ex, 200, "<html><body><h3>Drop-In " + path.substring(8) + "</h3>"
                            + "<button onclick=\"DropInBridge.ativarVivaVoz()\">Viva-voz</button>"
                            + "<button onclick=\"DropInBridge.encerrarChamada()\">Encerrar</button>"
                            + "<button onclick=\"DropInBridge.fecharTela()\">Fechar</button></body></html>");
                } else {
                    responder(ex, 404, "{\"ok\":false,\"erro\":\"not found\"}");
                }
        }
    }

    private static void responder(HttpExchange ex, int code, String texto) throws IOException {
        byte[] out = texto.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
