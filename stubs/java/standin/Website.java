package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the update website: a small HTTP server on a loopback port serving the files of a
 * folder by URL path, whatever the host. The updater reaches it as its HTTP proxy
 * (http.proxyHost/http.proxyPort), so the request line holds the whole URL.
 */
public class Website {

    private final ServerSocket server;

    public Website(final File root) throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(root, socket);
                } catch (IOException ex) {
                    // the connection or the server was closed
                }
            }
        }, "website stand-in");
        acceptor.start();
    }

    private static void serve(File root, Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] request = in.readLine().split(" ");
        for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            // headers are not needed
        }
        String path = URI.create(request[1]).getPath();
        File file = new File(root, path == null || path.isEmpty() || path.equals("/") ? "index.html" : path);
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        OutputStream out = socket.getOutputStream();
        out.write(((file.isFile() ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                + "\r\nContent-Type: " + (file.getName().endsWith(".html") ? "text/html" : "text/plain")
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * Arguments: the folder to serve, then the file to write the port into.
     */
    public static void main(String[] args) throws IOException {
        Website website = new Website(new File(args[0]));
        Files.write(new File(args[1]).toPath(), String.valueOf(website.getPort()).getBytes());
    }
}
