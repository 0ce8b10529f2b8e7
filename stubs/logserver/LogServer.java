// Stand-in for the remote log server that AppLogger.writeLog posts to (logAddEntry.php, not reachable
// here). Plain Java, run on this machine: java logserver.LogServer <port> <output file>
// Accepts the form POST at /php/logAddEntry.php and appends each entry's fields to the file as one
// line ("name=value" joined by tabs; line breaks in a value written as \n), answering 200.
package logserver;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LogServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String outFile = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/php/logAddEntry.php", exchange -> {
            int status = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                StringBuilder line = new StringBuilder();
                for (String field : readAll(exchange.getRequestBody()).split("&")) {
                    if (field.isEmpty()) continue;
                    if (line.length() > 0) line.append('\t');
                    line.append(URLDecoder.decode(field, "UTF-8").replace("\\", "\\\\")
                            .replace("\r", "\\r").replace("\n", "\\n"));
                }
                synchronized (LogServer.class) {
                    try (OutputStream out = new FileOutputStream(outFile, true)) {
                        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                }
                status = 200;
            }
            byte[] body = (status == 200 ? "OK" : "POST only").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("LogServer on 127.0.0.1:" + port + " writing " + outFile);
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toString("UTF-8");
    }
}
