/*
 * Checks IOUtils inside a temporary folder that is new for each test. It covers the file tree with
 * and without a glob, scaling and detecting images, and reading a file whole or line by line.
 * fileTree returns maps with a path relative to the root and optional children. The paths helper
 * flattens these into one sorted list, so the assertions ignore nesting.
 */
package com.ly.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOUtilsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void fileTreeMatchesGlobsLiterallyAndListsAllWithoutOne() throws Exception {
        for (String name : new String[]{"a.txt", "atxt", "b/c.txt"})
            write(name, "");
        // The empty folder is absent from both listings, even the one without a glob.
        dir.newFolder("empty");
        String root = dir.getRoot().getAbsolutePath();

        // The dot in *.txt is literal, so atxt is left out; /b is listed because it holds c.txt.
        assertEquals(Arrays.asList("/a.txt", "/b", "/b/c.txt"), paths(IOUtils.fileTree(root, "*.txt")));
        assertEquals(Arrays.asList("/a.txt", "/atxt", "/b", "/b/c.txt"), paths(IOUtils.fileTree(root)));
    }

    @Test
    public void scaleKeepsAspectRatio() throws Exception {
        File src = new File(dir.getRoot(), "img.png");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", src);

        // For the 200x200 box the width limit gives a factor of 0.25, so 800x600 becomes 200x150,
        // and the suffix _s goes before the extension.
        String dest = IOUtils.scale(src.getPath(), 200, 200, "_s");

        assertEquals(new File(dir.getRoot(), "img_s.png").getPath(), dest);
        assertTrue(IOUtils.isImageFile(dest));
        BufferedImage scaled = ImageIO.read(new File(dest));
        assertEquals(200, scaled.getWidth());
        assertEquals(150, scaled.getHeight());
        // A text file is not taken for an image.
        assertFalse(IOUtils.isImageFile(write("a.txt", "text").getPath()));
    }

    @Test
    public void fileToStringAndEachLine() throws Exception {
        File f = write("a.txt", "x\ny\n");
        // The content comes back whole, trailing newline included.
        assertEquals("x\ny\n", IOUtils.fileToString(f));
        List<String> lines = new ArrayList<>();
        for (String line : IOUtils.eachLine(f.getPath()))
            lines.add(line);
        // eachLine drops the line ends and yields no empty last line after the final newline.
        assertEquals(Arrays.asList("x", "y"), lines);
    }

    private File write(String name, String text) throws Exception {
        File f = new File(dir.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static List<String> paths(List<Object> nodes) {
        List<String> paths = new ArrayList<>();
        for (Object node : nodes) {
            Map<?, ?> map = (Map<?, ?>) node;
            paths.add((String) map.get("path"));
            if (map.containsKey("children"))
                paths.addAll(paths((List<Object>) map.get("children")));
        }
        // Sorting here and in each recursive call gives one ordered list.
        paths.sort(null);
        return paths;
    }
}
