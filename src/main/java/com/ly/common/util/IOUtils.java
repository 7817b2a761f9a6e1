/*
 * Static helpers for streams, images and files. transfer copies one stream into another and is
 * what fileToString uses. The first scale method derives a destination file name and passes it to
 * the second, which resizes the image with ImageIO. eachLine turns a reader into an Iterable of
 * lines. fileTree walks a directory recursively and builds a nested list of maps for matching
 * files, dropping folders that contain none.
 */
package com.ly.common.util;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class IOUtils {

    /**
     * Closes each non-null argument in turn. A failure is printed and does not stop the remaining
     * arguments from being closed, which makes this usable in finally blocks.
     */
    public static void close(AutoCloseable... cs) {
        for (AutoCloseable c : cs) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void transfer(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int count;
        // Copies until read signals end of stream with -1. Neither stream is flushed or closed;
        // the caller owns both.
        while ((count = in.read(buffer)) > -1) {
            out.write(buffer, 0, count);
        }
    }

    public static void transfer(Reader in, Writer out) throws IOException {
        char[] buffer = new char[1024];
        int count;
        while ((count = in.read(buffer)) > -1) {
            out.write(buffer, 0, count);
        }
    }

    public static boolean isImageFile(String filepath) {
        boolean isImage;
        try {
            Image image = ImageIO.read(new File(filepath));
            // ImageIO.read returns null when no installed reader recognizes the file, so null
            // means the file is not an image.
            isImage = image != null;
        } catch (IOException ex) {
            ex.printStackTrace();
            isImage = false;
        }

        return isImage;
    }

    public static String scale(String src, int maxWidth, int maxHeight, String suffix) {
        // Inserts the suffix before the last extension: photos/a.jpg with suffix _s gives
        // photos/a_s.jpg. The greedy (.+) makes the last dot the split point.
        String dest = src.replaceAll("(.+)(\\.\\w+)", "$1" + suffix + "$2");
        scale(src, dest, maxWidth, maxHeight);
        return dest;
    }

    /**
     * 缩放图片
     *
     * @param src       源文件路径
     * @param dest      目标文件路径
     * @param maxWidth  图片最大允许宽度
     * @param maxHeight 图片最大允许高度
     */
    public static void scale(String src,
                             String dest,
                             int maxWidth,
                             int maxHeight) {
        try {
            BufferedImage isrc = ImageIO.read(new File(src));
            if (isrc == null) {
                throw new IOException("不支持的图片格式: " + src);
            }

            int sw = isrc.getWidth();
            int sh = isrc.getHeight();

            double wr = maxWidth / (double) sw;
            double hr = maxHeight / (double) sh;

            // Using the smaller ratio keeps the aspect ratio and fits both limits. For example,
            // 800x600 into 200x200 gives r = 0.25 and a 200x150 result. A ratio above 1 enlarges
            // smaller images.
            double r = Math.min(wr, hr);
            int dw = (int) (sw * r);
            int dh = (int) (sh * r);

            Image image = isrc.getScaledInstance(dw, dh, Image.SCALE_DEFAULT);

            // TYPE_INT_RGB has no alpha channel, so transparent areas are not kept.
            BufferedImage idest = new BufferedImage(dw, dh, BufferedImage.TYPE_INT_RGB);
            Graphics g = idest.getGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();

            // The output format comes from the source's extension, so a.PNG is written as png; the
            // destination file keeps its own name.
            String suffix = src.replaceAll(".+\\.(\\w+)", "$1");
            ImageIO.write(idest, suffix.toLowerCase(), new File(dest));
        } catch (IOException e) {
            throw new RuntimeException("缩放图片失败!", e);
        }
    }

    public static String fileToString(File f) throws IOException {
        FileReader fr = null;
        StringWriter sw = null;
        try {
            fr = new FileReader(f);
            sw = new StringWriter();
            transfer(fr, sw);
            return sw.toString();
        } finally {
            close(fr, sw);
        }
    }

    public static Iterable<String> eachLine(String filepath) {
        try {
            return eachLine(new FileReader(filepath));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static Iterable<String> eachLine(InputStream in) {
        return eachLine(new InputStreamReader(in));
    }

    public static Iterable<String> eachLine(Reader reader) {
        BufferedReader br = new BufferedReader(reader);

        // hasNext reads the next line and next returns it, so hasNext must be called exactly once
        // before each next, as a for-each loop does. All iterators share one BufferedReader, so a
        // second iteration continues where the first one stopped.
        return new Iterable<String>() {
            @Override
            public Iterator<String> iterator() {

                return new Iterator<String>() {
                    String line;

                    @Override
                    public boolean hasNext() {
                        try {
                            return (line = br.readLine()) != null;
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public String next() {
                        return line;
                    }
                };
            }
        };
    }

    public static List<Object> fileTree(String dir, String... includes) {
        File file = new File(dir);
        // The start directory is passed as both the base and the current folder, so top-level
        // paths come out starting with /.
        return fileTree(file, file, new ArrayList<>(), includes);
    }

    private static List<Object> fileTree(File dir, String... includes) {
        if (dir.isDirectory()) {
            return fileTree(dir, dir, new ArrayList<>(), includes);
        }
        return null;
    }

    private static List<Object> fileTree(File baseDir, File dir, List<Object> list, String... includes) {
        // listFiles is used only to visit each entry: the filter adds entries to list and always
        // returns false, so the array listFiles builds is ignored.
        dir.listFiles(f -> {
            /*
             * 文件过滤策略：
             *      1. 为文件类型，必须是指定的扩展名后缀，扩展名后缀由入参 includes 指定
             *      2. 或者为文件夹类型，如果文件夹下没有符合 1 项指定的扩展名后缀的文件，则该文件夹也需要被过滤掉
             */
            boolean result = true;
            if (includes != null && includes.length > 0 && f.isFile()) {
                result = false;

                for (String include : includes) {
                    // Turns a glob into a regex: *.html becomes .*\.html, which matches
                    // index.html. Only * and . are translated. Directories skip this test and are
                    // kept only if they produce children.
                    include = include.replaceAll("\\.", "\\\\.").replaceAll("\\*", "\\.*");
                    if (f.getName().matches(include)) {
                        result = true;
                        break;
                    }
                }
            }

            if (result) {
                Map<String, Object> map = new HashMap<>();
                map.put("name", f.getName());
                // The path is made relative to the base and uses forward slashes: with base
                // C:\site and file C:\site\a\b.html, the result is /a/b.html.
                map.put("path", f.getAbsolutePath().replace(baseDir.getAbsolutePath(), "").replaceAll("\\\\", "/"));

                if (f.isDirectory()) {
                    List<Object> l = fileTree(baseDir, f, new ArrayList<>(), includes);
                    // 忽略没有需要的文件的文件夹
                    if (l.isEmpty()) {
                        return false;
                    }
                    map.put("children", l);
                }

                list.add(map);
            }

            return false;
        });

        return list;
    }
}
