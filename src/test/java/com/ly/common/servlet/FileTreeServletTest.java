package com.ly.common.servlet;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTreeServletTest {
    /**
     * As a class rule the folder exists before start runs and is deleted only after stop, so the
     * static server can serve it for every test.
     */
    @ClassRule
    public static TemporaryFolder root = new TemporaryFolder();
    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Parent folders are made first so nested names work; css holds only a .css file, so the
        // default listing should leave it out.
        for (String name : new String[]{"index.html", "a/b.html", "a/c.css", "css/d.css"}) {
            File f = new File(root.getRoot(), name);
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        // Port 0 lets the OS choose; the real port is read back from the first connector once the
        // server has started.
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.setResourceBase(root.getRoot().getAbsolutePath());
        context.addServlet(FileTreeServlet.class, "/file/*");
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/file/";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void treeListsHtmlByDefaultAndLeavesOutFoldersWithoutMatch() throws Exception {
        HttpURLConnection conn = open("tree");
        assertEquals("application/json;charset=utf-8", conn.getContentType().toLowerCase());
        // By default only .html files appear; /a is listed as a folder node because it holds
        // b.html, while /css holds no match and is missing.
        assertEquals(set("/a", "/a/b.html", "/index.html"), paths(conn));
    }

    @Test
    public void treeTakesPathAndFileParameters() throws Exception {
        // path=/a makes paths relative to folder a, and a repeated file parameter adds a second
        // pattern, so both files in a match.
        assertEquals(set("/b.html", "/c.css"), paths(open("tree?path=/a&file=*.css&file=*.html")));
    }

    @Test
    public void unknownNameAnswers404() throws Exception {
        assertEquals(404, open("nothing").getResponseCode());
    }

    private static HttpURLConnection open(String path) throws Exception {
        return (HttpURLConnection) new URL(base + path).openConnection();
    }

    private static Set<String> paths(HttpURLConnection conn) throws Exception {
        // The \A delimiter makes next() return the whole body as one token.
        try (InputStream in = conn.getInputStream(); Scanner sc = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            Set<String> paths = new TreeSet<>();
            // Gson reads untyped JSON into Lists and Maps, which collect walks.
            collect(new Gson().fromJson(sc.next(), List.class), paths);
            return paths;
        }
    }

    private static void collect(List<?> nodes, Set<String> paths) {
        for (Object node : nodes) {
            Map<?, ?> map = (Map<?, ?>) node;
            paths.add((String) map.get("path"));
            // Only folder nodes carry children, which are walked recursively.
            if (map.containsKey("children"))
                collect((List<?>) map.get("children"), paths);
        }
    }

    private static Set<String> set(String... paths) {
        return new TreeSet<>(Arrays.asList(paths));
    }
}
