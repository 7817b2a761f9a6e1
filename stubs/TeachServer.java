// Stand-in for the teaching server that TeachHelper talks to, which is not part of this project.
// It serves FOLDER: the class number from FOLDER/clsSn, lists of the files in FOLDER/CLASS/DIR, and
// the files themselves. Start it as: java stubs/TeachServer.java PORT FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TeachServer {
  private static File root;

  public static void main(String[] args) throws IOException {
    root = new File(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
    server.createContext("/", TeachServer::handle);
    server.start();
  }

  private static void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    Map<String, String> query = query(ex.getRequestURI().getRawQuery());
    if (path.equals("/user/get")) {
      String clsSn = new String(Files.readAllBytes(new File(root, "clsSn").toPath()), StandardCharsets.UTF_8);
      send(ex, "application/json;charset=UTF-8", ("{\"clsSn\":\"" + clsSn.trim() + "\"}").getBytes(StandardCharsets.UTF_8));
    } else if (path.equals("/getCode")) {
      String clsSn = query.getOrDefault("clsSn", "");
      String dir = query.getOrDefault("dir", "");
      if (dir.isEmpty()) {
        // the newest sub-folder of the class, by name
        String[] dirs = new File(root, clsSn).list((d, n) -> new File(d, n).isDirectory());
        if (dirs != null && dirs.length > 0) {
          Arrays.sort(dirs);
          dir = dirs[dirs.length - 1];
        }
      }
      StringBuilder json = new StringBuilder("[");
      File[] files = dir.isEmpty() ? null : new File(root, clsSn + "/" + dir).listFiles(File::isFile);
      if (files != null) {
        Arrays.sort(files);
        for (File f : files) {
          json.append(json.length() > 1 ? "," : "").append('"').append(clsSn + "/" + dir + "/" + f.getName()).append('"');
        }
      }
      send(ex, "application/json;charset=UTF-8", json.append("]").toString().getBytes(StandardCharsets.UTF_8));
    } else {
      File f = new File(root, path);
      if (f.isFile()) {
        send(ex, "application/octet-stream", Files.readAllBytes(f.toPath()));
      } else {
        ex.sendResponseHeaders(404, -1);
        ex.close();
      }
    }
  }

  private static Map<String, String> query(String raw) throws IOException {
    Map<String, String> query = new HashMap<>();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
    }
    return query;
  }

  private static void send(HttpExchange ex, String contentType, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", contentType);
    ex.sendResponseHeaders(200, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }
}
