/*
 * Stand-in for the vendor's update server, which can't be had here. It serves, on 127.0.0.1,
 * the version folders under a folder (named as 2014-11-17_17-12-19) at /update/SahiUpgrader.php:
 * without from and to, their names, one a line; with from=F&to=T, a zip of the files of T that
 * F lacks or holds with other content, plus files_to_delete.txt listing the files of F that T lacks.
 * Usage: java -cp target/classes updateserver.UpdateServer VERSIONS_FOLDER PORT
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Update server on http://127.0.0.1:" + server.getAddress().getPort() + "/update/SahiUpgrader.php");
    }

    public static HttpServer start(final File versions, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/update/SahiUpgrader.php", exchange -> {
            Map<String, String> query = new HashMap<String, String>();
            String rawQuery = exchange.getRequestURI().getQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
            if (!query.containsKey("from") || !query.containsKey("to")) {
                StringBuilder names = new StringBuilder();
                for (String name : new TreeSet<String>(Arrays.asList(versions.list((dir, n) -> new File(dir, n).isDirectory())))) {
                    names.append(name).append('\n');
                }
                send(exchange, 200, names.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path from = new File(versions, query.get("from")).toPath();
            Path to = new File(versions, query.get("to")).toPath();
            if (!Files.isDirectory(from) || !Files.isDirectory(to)) {
                send(exchange, 404, "No such version\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, zipDifference(from, to));
        });
        server.start();
        return server;
    }

    private static byte[] zipDifference(Path from, Path to) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : files(to)) {
                byte[] content = Files.readAllBytes(to.resolve(name));
                Path old = from.resolve(name);
                if (!Files.isRegularFile(old) || !Arrays.equals(content, Files.readAllBytes(old))) {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(content);
                }
            }
            StringBuilder toDelete = new StringBuilder();
            for (String name : files(from)) {
                if (!Files.isRegularFile(to.resolve(name))) {
                    toDelete.append(name).append('\n');
                }
            }
            zip.putNextEntry(new ZipEntry("files_to_delete.txt"));
            zip.write(toDelete.toString().getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /**
     * The paths of the files under a folder, relative to it, with / between names.
     */
    private static List<String> files(Path folder) throws IOException {
        try (Stream<Path> paths = Files.walk(folder)) {
            return paths.filter(Files::isRegularFile)
                    .map(path -> folder.relativize(path).toString().replace(File.separatorChar, '/'))
                    .sorted().collect(Collectors.toList());
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
