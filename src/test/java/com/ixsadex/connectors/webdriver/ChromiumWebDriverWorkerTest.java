package com.ixsadex.connectors.webdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.http.impl.client.BasicCookieStore;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the library through the Chromium worker, against pages served on 127.0.0.1.
 */
public class ChromiumWebDriverWorkerTest {
  private static HttpServer server;
  private static String base;
  private final List<WebDriverWorker> workers = new ArrayList<>();

  @BeforeClass
  public static void startServer() throws Exception {
    // var.dir must exist for the access log's path, which climbs two folders above it.
    new File(System.getProperty("var.dir")).mkdirs();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  @After
  public void stopWorkers() {
    workers.forEach(WebDriverWorker::stop);
  }

  /** Serves the page at the path, after the delay. */
  private static void serve(String path, long delayMs, String html) {
    server.createContext(path, exchange -> {
      try {
        Thread.sleep(delayMs);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      byte[] body = html.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
  }

  private WebDriverWorker worker(WebDriverWorkerConfig config) {
    WebDriverWorker worker = new ChromiumWebDriverWorker(config, new BasicCookieStore());
    workers.add(worker);
    return worker;
  }

  private static String render(WebDriverWorker worker, String path) throws Exception {
    WebDriverFuture future = new WebDriverFuture(base + path, path);
    worker.run(future);
    return future.get(60, TimeUnit.SECONDS).getHtml();
  }

  @Test
  public void rendersThePageAsItsScriptsLeftItAndLogsTheRequest() throws Exception {
    serve("/job1", 0, "<html><body><script>document.body.append('rendered ' + 'by script')</script></body></html>");
    String html = render(worker(new WebDriverWorkerConfig()), "/job1");
    assertTrue(html, html.contains("rendered by script"));
    String log = FileUtils.readFileToString(WebDriverWorker.WEBDRIVER_ACCESS_LOG_FILE, StandardCharsets.UTF_8);
    assertTrue(log, log.contains(",ChromiumWebDriverWorker,"));
    assertTrue(log, log.contains(",/job1,OK," + base + "/job1\n"));
  }
}
