/*
 * Keeps a per-class folder of lesson files up to date. At start it reads the current class number
 * from a server and confirms it in a dialog. It then loads or creates th.cfg beside the code
 * location to get the resource directory. A timer syncs every ten minutes: it copies files from
 * the local MP4 folder whose modification time falls in the current session, and downloads the
 * server's file list into a folder named by date and session. A console thread runs the same sync
 * on demand or fetches a named server directory. action is synchronized so these two callers never
 * overlap while sharing clsSn and timeName.
 */
package com.ly.desktop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class TeachHelper {

  /**
   * resDir is the base folder; clsSn is the current class number as a digit string; timeName is
   * the last session name computed, and a change in it triggers a class refresh.
   */
  private String resDir, clsSn, timeName;
  private File srcDirFile;
  private SimpleDateFormat mmdd = new SimpleDateFormat("MMdd");
  private SimpleDateFormat mmddhhmm = new SimpleDateFormat("MM-dd HH:mm");
  private SimpleDateFormat yyyymmdd = new SimpleDateFormat("yyyyMMdd");
  private Calendar cal = Calendar.getInstance();

  public void init() throws FileNotFoundException, UnsupportedEncodingException {
    int option;
    do {
      // Each pass re-reads the class number, so choosing No shows whatever the server reports now;
      // only Yes leaves the loop and Cancel aborts.
      refreshClsSn();
      option =
          JOptionPane.showConfirmDialog(
              null,
              new StringBuilder()
                  .append("请确认当前班级: ")
                  .append(clsSn)
                  .append(" 班 ? ")
                  .append("\n是:       确认并继续")
                  .append("\n否:       修改班级后继续")
                  .append("\n取消:  终止操作")
                  .toString());
      if (option == JOptionPane.CANCEL_OPTION) {
        throw new RuntimeException("用户终止操作");
      }
    } while (option != JOptionPane.YES_OPTION);
    // 类目录或 jar 所在目录, 经 URI 解码路径中的空格等
    URL codeSource = TeachHelper.class.getProtectionDomain().getCodeSource().getLocation();
    // Resolving "." against the code location gives the folder holding the classes or jar, and
    // toURI decodes escapes such as %20 in the path.
    String path = call(args -> new File(new URL(codeSource, ".").toURI()).getPath());
    File file = new File(path + "/th.cfg");
    Properties props = new Properties();
    // The config is first read in the platform charset; if it names a different charset, it is
    // reloaded in that charset, overwriting the earlier values.
    String charset = Charset.defaultCharset().name();
    if (!file.exists()) {
      exec(args -> file.createNewFile());
    }
    try (InputStreamReader fr = new InputStreamReader(new FileInputStream(file), charset); ) {
      props.load(fr);
    } catch (IOException e) {
      e.printStackTrace();
    }
    String cfgCharset = props.getProperty("charset");
    if (cfgCharset != null && !charset.equalsIgnoreCase(cfgCharset)) {
      try (InputStreamReader fr = new InputStreamReader(new FileInputStream(file), cfgCharset); ) {
        props.load(fr);
        charset = cfgCharset;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    resDir = props.getProperty("resDir");
    // On first run the user is asked for resDir. It is saved together with the charset, so the
    // next start reads the file in the same encoding.
    if (resDir == null) {
      resDir = JOptionPane.showInputDialog("请求输入视频保存目录(resDir)");
      if (resDir == null) {
        throw new FileNotFoundException("算了吧,不想用了!");
      }
      props.put("resDir", resDir);
      props.put("charset", charset);
      try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file), charset)) {
        props.store(osw, "save config");
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // resDir/MP4 is the local source folder scanned by action.
    srcDirFile = new File(getSrcDir());
    if (!srcDirFile.exists()) {
      srcDirFile.mkdirs();
    }
    refreshClsSn();
    // The class number is fetched again; with no usable value the program exits.
    if (clsSn == null || resDir == null) {
      log("未读取到配置参数!退出系统!");
      System.exit(-1);
    }
    log("charset:\t" + charset);
    log("resDir:\t" + resDir);
  }

  private String getSrcDir() {
    return resDir + "/MP4";
  }

  /** 启动服务, 定时同步资源目录下的视频文件, 并用户读取用户输入进行资源下载 */
  public void start() throws FileNotFoundException, UnsupportedEncodingException {
    log("视频分发器启动......");
    // today only fills the example format shown in prompts.
    String today = yyyymmdd.format(new Date());
    try {
      init();
      // The first sync runs at once, then every 600000 ms, which is ten minutes.
      new Timer()
          .schedule(
              new TimerTask() {
                @Override
                public void run() {
                  try {
                    action(null);
                  } catch (RuntimeException e) {
                    // 服务器暂时不可用时, 定时同步不终止
                    e.printStackTrace();
                  }
                }
              },
              0,
              600_000);
      new Thread(
              () -> {
                Scanner sc = new Scanner(System.in);
                while (true) {
                  log("手动下载, 请输入下载目录 ( 参考格式[%s_上午], 直接回车将下载当前班级最新文件 ):", today);
                  String s = sc.nextLine();
                  try {
                    if (s.trim().isEmpty()) {
                      log("下载当前课堂资源!");
                      action(null);
                      continue;
                    }
                    // Accepted inputs are an empty line for the current session, yyyyMMdd followed
                    // by _上午, _下午 or _晚上 for that server directory, or a raw path starting with
                    // getCode. Anything else returns to the prompt.
                    if (!s.matches("\\d{8}_(上午|下午|晚上)") && !s.startsWith("getCode")) {
                      log("目录格式错误[%s]! 参考格式[%s_上午], 现在开始下载当前课堂资源!", s, today);
                      continue;
                    }
                    action(s);
                  } catch (RuntimeException e) {
                    // 服务器暂时不可用时, 继续读取用户输入
                    e.printStackTrace();
                  }
                }
              })
          .start();
    } catch (Exception e) {
      log(e.getMessage());
    }
  }

  /** 同步资源目录下的视频文件并下载服务器资源 ( serverPath 以 getCode 开头时只下载指定服务器资源 ) */
  private synchronized void action(String serverPath) {
    refreshClsSn();
    String dirName;
    // A getCode path or no path uses the current session name, while "yyyyMMdd_下午" becomes
    // "MMdd下午".
    if (serverPath == null || serverPath.startsWith("getCode")) {
      dirName = buildDirName(new Date());
    } else {
      dirName = buildDirName(serverPath);
    }
    // This local shadows the field and is the target folder resDir/clsSn/dirName.
    String resDir = this.resDir + "/" + clsSn + "/" + dirName;
    File resDirFile = new File(resDir);
    if (!resDirFile.exists()) {
      resDirFile.mkdirs();
    }
    if (serverPath != null && serverPath.startsWith("getCode")) {
      // 下载指定服务器资源, 不需要同步本地资源
      downToResDir(resDirFile, serverPath);
      return;
    }
    // 本地同步
    // 获取目标目录中已有的文件列表
    List<String> list = Arrays.asList(resDirFile.list());
    // The filter is used only for its side effects and always returns false. Source files from the
    // current session are copied unless their name has the form digits_digits.ext or already
    // exists in the target. Files from other sessions are deleted from the source folder.
    srcDirFile.listFiles(
        f -> {
          String dn = buildDirName(new Date(f.lastModified()));
          if (dn.equals(dirName)) {
            if (!(f.getName().matches("\\d+_\\d+\\.\\w+")) && !list.contains(f.getName())) {
              // 文件名不是 数字_数字.后缀 并且 在目标目录下不存在, 则拷贝
              copy(f, resDirFile);
            }
          } else if (f.delete()) {
            log("删除  %s", f);
          }
          return false;
        });
    // 服务器资源下载到本地
    downToResDir(resDirFile, serverPath);
  }

  private String url(String path) {
    StringBuilder sb = new StringBuilder();
    Pattern p = Pattern.compile("([\u4e00-\u9fa5]+)");
    Matcher m = p.matcher(path);
    int i = 0;
    while (m.find(i)) {
      sb.append(path.substring(i, m.start()));
      exec(args -> sb.append(URLEncoder.encode(m.group(1), "utf-8")));
      i = m.end();
    }
    // A positive i means at least one run was encoded and only the tail remains to copy; otherwise
    // the whole path is used.
    if (i > 0) {
      sb.append(path.substring(i, path.length()));
    } else {
      sb.append(path);
    }
    return System.getProperty("server", "http://203.0.113.10:8080/") + sb;
  }

  /** 下载资源到指定目录 */
  private void downToResDir(File resDirFile, String serverPath) {
    // A getCode path is used as given. Otherwise the request carries clsSn and the dir, and dir is
    // left empty for the current session.
    String url;
    if (serverPath != null && serverPath.startsWith("getCode")) {
      url = serverPath;
    } else {
      url = "getCode?clsSn=" + clsSn + "&dir=";
      if (serverPath != null) {
        url += serverPath;
      }
    }
    // 编码
    url = url(url);
    // 获取
    String res = get(url);
    // A response with no "[" is treated as having no file list.
    if (!res.contains("[")) {
      log(url + " 没有资源!");
      return;
    }
    String[] files = parseFiles(res);
    if (files.length == 0) {
      log(url + " 没有资源!");
      return;
    }
    // 下载文件
    Arrays.stream(files).forEach(
        f -> {
          // Only entries that are not .mp4 are downloaded. A name ending in "_m.ext" is requested
          // without the "_m"; e.g. x/b_m.pdf becomes x/b.pdf.
          if (!f.matches(".+\\.mp4")) {
            if (f.matches("(.+)_m(\\.\\w+)")) {
              f = f.replaceAll("(.+)_m(\\.\\w+)", "$1$2");
            }
            // The last path segment is checked against the current target listing, so files
            // already downloaded are skipped on later syncs.
            String fileName = f.replaceAll(".+/(.+\\.\\w+)", "$1");
            if (Arrays.stream(resDirFile.list()).noneMatch(lf -> lf.equals(fileName))) {
              String filepath = resDirFile.getAbsolutePath() + "/" + f.replaceAll(".+/(.+)", "$1");
              try {
                String downpath = url(f);
                log("下载 %s 到 %s", f, filepath);
                get(downpath, filepath);
              } catch (Exception e) {
                e.printStackTrace();
                // 删除不完整的文件, 下次同步时重新下载
                new File(filepath).delete();
                log(" 失败! 原因: " + e.getCause().getMessage());
              }
            }
          }
        });
  }

  /** 解析返回的资源列表 */
  private String[] parseFiles(String s) {
    // Collects every run of non-quote characters that ends in .ext and keeps those containing "/".
    // For example, ["x/a.pdf","b.txt"] yields only x/a.pdf.
    Pattern p = Pattern.compile("([^\"]+\\.\\w+)");
    Matcher m = p.matcher(s);
    int index = 0;
    List<String> list = new ArrayList<>();
    while (m.find(index)) {
      if (m.group(1).contains("/")) {
        list.add(m.group(1));
      }
      index = m.end();
    }
    return list.toArray(new String[list.size()]);
  }

  /** 拷贝本地文件 */
  private void copy(File f, File resDirFile) {
    // The copy keeps the source file name inside the target folder.
    File rf = new File(resDirFile, f.getName());
    try (FileInputStream fis = new FileInputStream(f);
        FileOutputStream fos = new FileOutputStream(rf); ) {
      byte[] bytes = new byte[1024];
      int count;
      while ((count = fis.read(bytes)) > 0) {
        fos.write(bytes, 0, count);
      }
    } catch (Exception e) {
      e.printStackTrace();
      // 删除不完整的文件, 下次同步时重新拷贝
      rf.delete();
      return;
    }
    log("拷贝 %s 到 %s", f, rf);
  }

  /**
   * 将服务器目录转换为本地保存目录
   *
   * @param serverDir 服务器目录
   * @return 本地目录
   */
  public String buildDirName(String serverDir) {
    // Turns "yyyyMMdd_下午" into "MMdd下午" by dropping the year and underscore; text that does not
    // match is returned unchanged.
    return serverDir.replaceAll("\\d{4}(\\d{4})_(上午|下午|晚上)", "$1$2");
  }

  /**
   * 根据时间获取本地保存目录 ( 如1205下午 )
   *
   * @param date 时间
   * @return 保存目录
   */
  public String buildDirName(Date date) {
    // Hours 18 and later map to 晚上, hours 13 to 17 map to 下午, and earlier hours map to 上午; e.g.
    // 14:30 gives MMdd下午.
    cal.setTime(date);
    int h = cal.get(Calendar.HOUR_OF_DAY);
    String timeName;
    if (h >= 18) timeName = "晚上";
    else if (h >= 13) timeName = "下午";
    else timeName = "上午";
    timeName = mmdd.format(date) + timeName;
    // The class number is re-read whenever the session name changes.
    if (!timeName.equals(this.timeName)) {
      this.timeName = timeName;
      refreshClsSn();
    }
    return this.timeName;
  }

  /** 刷新当前班级号 */
  public void refreshClsSn() {
    // All non-digits are stripped from the reply. An empty result or an unchanged number leaves
    // clsSn as it was.
    String ret = get(url("user/get?id=1&fields=clsSn"));
    String clsSn = ret.replaceAll("\\D", "");
    if (clsSn.matches("\\d+") && !clsSn.equals(this.clsSn)) {
      if (this.clsSn != null) {
        log("切换班级:\t\t%s => %s", this.clsSn, clsSn);
      } else {
        log("设置班级:\t\t%s", clsSn);
      }
      this.clsSn = clsSn;
    }
  }

  public static void main(String[] args) throws FileNotFoundException, UnsupportedEncodingException {
    new TeachHelper().start();
  }

  public interface Caller<T> {
    T handle(Object... args) throws Exception;
  }

  public interface Execer {
    void handle(Object... args) throws Exception;
  }

  /**
   * Opens the URL. A JSON content type is read in full as UTF-8 and returned as a String. Any
   * other content type is streamed to the file named by exp[0], and that File is returned. The
   * generic T is unchecked, so the type the caller assigns to must match the content type.
   */
  public static <T> T get(String path, String... exp) {
    return (T) TeachHelper.<Object>call(
        params -> {
          URL url = new URL(path);
          URLConnection conn = url.openConnection();
          String contentType = conn.getContentType();
          InputStream in = conn.getInputStream();
          if (contentType != null && contentType.startsWith("application/json")) {
            InputStreamReader isr = new InputStreamReader(in, "utf-8");
            // Passing the reader or streams as params makes call close them after the handler
            // finishes.
            return call(
                readParams -> {
                  StringBuilder sb = new StringBuilder();
                  char[] chars = new char[1024];
                  int c;
                  while ((c = isr.read(chars)) > 0) {
                    sb.append(new String(chars, 0, c));
                  }
                  return sb.toString();
                },
                isr);
          } else {
            String filepath = exp[0];
            File file = new File(filepath);
            FileOutputStream out = new FileOutputStream(file);
            exec(
                copyParams -> {
                  byte[] bytes = new byte[1024];
                  int c;
                  while ((c = in.read(bytes)) > 0) {
                    out.write(bytes, 0, c);
                  }
                },
                in,
                out);
            return file;
          }
        });
  }

  /**
   * Runs the handler, rethrows runtime exceptions as they are, and wraps checked ones as "call
   * error". The finally block then closes every AutoCloseable param in order. A close failure
   * thrown there replaces any exception already in flight.
   */
  public static <T> T call(Caller<T> caller, Object... params) {
    try {
      return caller.handle(params);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException("call error", e);
    } finally {
      for (Object p : params) {
        if (p instanceof AutoCloseable) {
          try {
            ((AutoCloseable) p).close();
          } catch (Exception e) {
            throw new RuntimeException("close error", e);
          }
        }
      }
    }
  }

  public static void exec(Execer execer, Object... params) {
    call(
        args -> {
          execer.handle(args);
          return null;
        },
        params);
  }

  /**
   * With params the message is a printf format; without params it is printed literally, so a % in
   * it is not interpreted.
   */
  private void log(String msg, Object... params) {
    String d = mmddhhmm.format(new Date()) + " : ";
    if (params.length > 0) {
      System.out.printf(d + msg + "\n", params);
    } else {
      System.out.println(d + msg);
    }
  }
}
