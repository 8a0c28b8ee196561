/*
 * Stand-in (substituto) do host de atualizações do launcher, que não existe aqui: serve os
 * arquivos de uma pasta por HTTP em 127.0.0.1 e desvia para ele as URLs https do host do
 * launcher (MainActivity.BASE). Só para os testes e para o início pelo README.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class ServidorDeAtualizacoes implements AutoCloseable {
    private static final String HOST = "atualizacoes.host", PORTA = "atualizacoes.porta";
    private final HttpServer http;

    /** Serve GET {caminho de base}/ARQUIVO a partir de pasta/ARQUIVO, com "Range: bytes=N-". */
    public ServidorDeAtualizacoes(File pasta, String base) throws IOException {
        URL b = new URL(base);
        String prefixo = b.getPath() + "/";
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext(prefixo, t -> servir(t, new File(pasta, t.getRequestURI().getPath().substring(prefixo.length()))));
        http.start();
        System.setProperty(HOST, b.getHost());
        System.setProperty(PORTA, String.valueOf(http.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new Desvio() : null);
        } catch (Error jaRegistrada) {
            // Uma por JVM; a já registrada lê a porta a cada conexão.
        }
    }

    private static void servir(HttpExchange t, File f) throws IOException {
        if (!f.isFile()) {
            t.sendResponseHeaders(404, -1);
            t.close();
            return;
        }
        long tamanho = f.length(), inicio = 0;
        String range = t.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            inicio = Long.parseLong(range.substring(6, range.length() - 1));
            t.getResponseHeaders().set("Content-Range", "bytes " + inicio + "-" + (tamanho - 1) + "/" + tamanho);
        }
        t.sendResponseHeaders(inicio > 0 ? 206 : 200, tamanho - inicio);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = t.getResponseBody()) {
            in.seek(inicio);
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    @Override public void close() {
        http.stop(0);
    }

    /** Abre as URLs https do host do launcher em http://127.0.0.1:PORTA; recusa outros hosts. */
    private static final class Desvio extends URLStreamHandler {
        @Override protected URLConnection openConnection(URL u) throws IOException {
            if (!u.getHost().equals(System.getProperty(HOST)))
                throw new IOException("host fora do stand-in: " + u.getHost());
            return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORTA)), u.getFile()).openConnection();
        }
    }
}
