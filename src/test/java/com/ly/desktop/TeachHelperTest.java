/*
 * Server data lives in a temporary folder: clsSn holds 5, class 5 has two half-day folders and
 * class 6 has one. The stub is pointed to by the server system property. Before each test a fresh
 * TeachHelper gets its private resDir and srcDirFile set by reflection to a new temporary folder
 * and its MP4 subfolder, and fetches its class number. The tests call the private action method
 * with no path, a folder name or a getCode query, then check the files copied, kept, removed and
 * downloaded.
 */
package com.ly.desktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs TeachHelper against stubs/TeachServer.java, started as a process, without its dialogs. */
public class TeachHelperTest {
  @ClassRule public static TemporaryFolder server = new TemporaryFolder();
  @Rule public TemporaryFolder res = new TemporaryFolder();
  private static Process stub;
  private TeachHelper helper;

  @BeforeClass
  public static void startStub() throws Exception {
    write(server.getRoot(), "clsSn", "5");
    // Folder names sort by date, so under 5 the newest is 20261217_上午.
    write(server.getRoot(), "5/20261216_下午/a.txt", "A");
    write(server.getRoot(), "5/20261217_上午/b.txt", "B");
    write(server.getRoot(), "5/20261217_上午/b_m.txt", "BM");
    write(server.getRoot(), "5/20261217_上午/v.mp4", "V");
    write(server.getRoot(), "6/20261216_下午/z.txt", "Z");
    int port;
    // Binding port 0 and closing the socket yields a free port for the stub.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    // The java launcher of the running JDK runs the stub straight from its source file.
    String java = System.getProperty("java.home") + "/bin/java";
    stub =
        new ProcessBuilder(java, "stubs/TeachServer.java", "" + port, server.getRoot().getPath())
            .inheritIO()
            .start();
    // Tries up to 101 connects, 200 ms apart, for about 20 s, until the stub listens, and rethrows
    // the last failure.
    for (int i = 0; ; i++) {
      try (Socket s = new Socket("localhost", port)) {
        break;
      } catch (Exception e) {
        if (i == 100) throw e;
        Thread.sleep(200);
      }
    }
    // Set before createHelper makes any TeachHelper.
    System.setProperty("server", "http://localhost:" + port + "/");
  }

  @AfterClass
  public static void stopStub() {
    stub.destroy();
  }

  @Before
  public void createHelper() throws Exception {
    helper = new TeachHelper();
    set("resDir", res.getRoot().getPath());
    set("srcDirFile", new File(res.getRoot(), "MP4"));
    // Fetches class 5 from the stub, which decides the local 5/ folder used by every test.
    helper.refreshClsSn();
  }

  @Test
  public void syncCopiesThisHalfDayAndDownloadsTheNewestFiles() throws Exception {
    File mp4 = new File(res.getRoot(), "MP4");
    write(mp4, "lesson.mp4", "L");
    // A name of the digits_digits form stays in MP4 but is not copied.
    write(mp4, "123_456.mp4", "N");
    write(mp4, "kept.mp4", "new");
    // Dated one day back (86,400,000 ms), old.mp4 should vanish from MP4 and not be copied.
    write(mp4, "old.mp4", "O").setLastModified(System.currentTimeMillis() - 86_400_000L);
    File dir = new File(res.getRoot(), "5/" + helper.buildDirName(new Date()));
    // A file already in the target keeps its content, checked below.
    write(dir, "kept.mp4", "mine");

    // With a null path the sync copies this half-day's videos and downloads from the newest server
    // folder.
    action(null);

    assertArrayEquals(new String[] {"123_456.mp4", "kept.mp4", "lesson.mp4"}, sorted(mp4));
    // Only b.txt arrives from the server; b_m.txt and v.mp4 beside it are not downloaded.
    assertArrayEquals(new String[] {"b.txt", "kept.mp4", "lesson.mp4"}, sorted(dir));
    assertEquals("mine", read(new File(dir, "kept.mp4")));
    assertEquals("B", read(new File(dir, "b.txt")));
  }

  @Test
  public void typedFolderDownloadsIntoItsHalfDay() throws Exception {
    // The typed folder maps through buildDirName to 1216下午 under class 5.
    action("20261216_下午");
    assertEquals("A", read(new File(res.getRoot(), "5/1216下午/a.txt")));
  }

  @Test
  public void typedGetCodeOnlyDownloads() throws Exception {
    File old = write(new File(res.getRoot(), "MP4"), "old.mp4", "O");
    old.setLastModified(System.currentTimeMillis() - 86_400_000L);

    // Files of class 6 land in this half-day's folder under the helper's class 5, and old.mp4
    // survives, so no MP4 cleanup ran.
    action("getCode?clsSn=6&dir=20261216_下午");

    File dir = new File(res.getRoot(), "5/" + helper.buildDirName(new Date()));
    assertArrayEquals(new String[] {"z.txt"}, sorted(dir));
    assertTrue(old.exists());
  }

  @Test
  public void buildDirNameRules() {
    assertEquals("1216下午", helper.buildDirName("20261216_下午"));
    Calendar cal = Calendar.getInstance();
    // At 12:59 the result is still 上午; from 13:00 it is 下午 and from 18:00 晚上.
    cal.set(2026, Calendar.DECEMBER, 17, 12, 59);
    assertEquals("1217上午", helper.buildDirName(cal.getTime()));
    cal.set(Calendar.HOUR_OF_DAY, 13);
    assertEquals("1217下午", helper.buildDirName(cal.getTime()));
    cal.set(Calendar.HOUR_OF_DAY, 18);
    assertEquals("1217晚上", helper.buildDirName(cal.getTime()));
  }

  private void action(String serverPath) throws Exception {
    // action is private, so it is called by reflection; anything it throws arrives wrapped in
    // InvocationTargetException.
    Method action = TeachHelper.class.getDeclaredMethod("action", String.class);
    action.setAccessible(true);
    action.invoke(helper, serverPath);
  }

  private void set(String name, Object value) throws Exception {
    Field f = TeachHelper.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(helper, value);
  }

  private static File write(File dir, String name, String text) throws Exception {
    File f = new File(dir, name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  private static String[] sorted(File dir) {
    // list() gives no fixed order, so the names are sorted before comparing.
    String[] names = dir.list();
    Arrays.sort(names);
    return names;
  }
}
