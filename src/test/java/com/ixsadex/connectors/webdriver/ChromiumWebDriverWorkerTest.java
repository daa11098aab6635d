/*
 * Drives the Chromium worker end to end against a JDK HttpServer bound to a free port on
 * 127.0.0.1. Each test registers its own paths with serve, builds a config (loginConfig makes one
 * credential with ordered form steps), and sends requests through render or login, which wrap a
 * WebDriverFuture. POSTED is static and shared by every test, so assertions filter it by path
 * through posted, and the paths differ from test to test. The worker helper records every worker
 * it creates so that stopWorkers quits their browsers after each test.
 */
package com.ixsadex.connectors.webdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Stopwatch;
import com.ixsadex.connectors.http.HttpCredential;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;

/**
 * Each job of the library through the Chromium worker, against pages served on 127.0.0.1.
 */
public class ChromiumWebDriverWorkerTest {
  /**
   * Shared by all tests; contexts added by serve stay registered until the class ends, and
   * HttpServer refuses a second context on the same path, so each test uses paths of its own.
   */
  private static HttpServer server;
  private static String base;
  /** Each POST the server took, as path?body. */
  private static final List<String> POSTED = new CopyOnWriteArrayList<>();
  /**
   * JUnit makes a new instance for each test, so this list holds only that test's workers.
   */
  private final List<WebDriverWorker> workers = new ArrayList<>();

  @BeforeClass
  public static void startServer() throws Exception {
    // var.dir must exist for the access log's path, which climbs two folders above it.
    new File(System.getProperty("var.dir")).mkdirs();
    // Screenshots go in a folder under this directory, and the test then lists that folder.
    WebDriverWorker.CONNECTORS_LOG_DIR.mkdirs();
    // Port 0 makes the system choose a free port; a backlog of 0 uses the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Without an executor of its own, the server handles exchanges on a single thread, so a
    // delayed handler such as /slow with 8000 ms would hold up every other request.
    server.setExecutor(Executors.newCachedThreadPool());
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

  /**
   * Serves the page at the path after the delay, with {cookie} replaced by the request's cookies.
   * A POST is recorded and sets a session cookie.
   */
  private static void serve(String path, long delayMs, String html) {
    server.createContext(path, exchange -> {
      try {
        // The delay runs before any header is sent, so the browser sees a slow server rather than
        // a slow page.
        Thread.sleep(delayMs);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      if ("POST".equals(exchange.getRequestMethod())) {
        POSTED.add(path + "?" + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
        // The cookie value counts every POST taken so far in the run, so the third POST sets
        // session=s3. The cookie has no Domain attribute, so the browser scopes it to 127.0.0.1.
        exchange.getResponseHeaders().add("Set-Cookie", "session=s" + POSTED.size() + "; Path=/");
      }
      // With no Cookie header, the concatenation yields the text "null" in place of {cookie}.
      byte[] body = html.replace("{cookie}", "" + exchange.getRequestHeaders().getFirst("Cookie"))
              .getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
  }

  private static List<String> posted(String path) {
    // Matching on "path?" keeps prefixes apart: posted("/names") does not match
    // "/names-in?user=bob".
    return POSTED.stream().filter(p -> p.startsWith(path + "?")).collect(Collectors.toList());
  }

  private static Map<String, String> fields(String... keysAndValues) {
    // LinkedHashMap keeps the fields in the order given, which is the order in which the login
    // fills them. A repeated key overwrites the earlier value, and an odd argument count throws
    // ArrayIndexOutOfBoundsException.
    Map<String, String> fields = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      fields.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return fields;
  }

  @SafeVarargs
  private static WebDriverWorkerConfig loginConfig(String loginPath, Long ttl, Map<String, String>... steps) {
    HttpCredential credential = new HttpCredential();
    credential.setLoginLink(base + loginPath);
    credential.setTTL(ttl);
    credential.setMultiFormParams(Arrays.asList(steps));
    WebDriverWorkerConfig config = new WebDriverWorkerConfig();
    config.setCredentials(Arrays.asList(credential));
    return config;
  }

  private WebDriverWorker worker(WebDriverWorkerConfig config, BasicCookieStore cookieStore) {
    WebDriverWorker worker = new ChromiumWebDriverWorker(config, cookieStore);
    workers.add(worker);
    return worker;
  }

  private WebDriverWorker worker(WebDriverWorkerConfig config) {
    return worker(config, new BasicCookieStore());
  }

  private static String render(WebDriverWorker worker, String path) throws Exception {
    // The path serves as the request id, so it appears in the access log next to the status.
    WebDriverFuture future = new WebDriverFuture(base + path, path);
    worker.run(future);
    return future.get(60, TimeUnit.SECONDS).getHtml();
  }

  private static WebDriverFuture login(WebDriverWorker worker) {
    // A null URL asks for a login only; the future is returned without waiting, so a test can also
    // check that it fails.
    WebDriverFuture future = new WebDriverFuture(null, "login");
    worker.run(future);
    return future;
  }

  /** The message of the cause that failed the future. */
  private static String failure(WebDriverFuture future) {
    // The assertion fails if the future completes normally within 10 s; otherwise the message
    // comes from the ExecutionException's cause.
    return assertThrows(ExecutionException.class, () -> future.get(10, TimeUnit.SECONDS)).getCause().getMessage();
  }

  @Test
  public void rendersThePageAsItsScriptsLeftItAndLogsTheRequest() throws Exception {
    // The text is split into 'rendered ' + 'by script', so the raw source cannot contain "rendered
    // by script"; only the executed script produces it.
    serve("/rendered", 0, "<html><body><script>document.body.append('rendered ' + 'by script')</script></body></html>");
    String html = render(worker(new WebDriverWorkerConfig()), "/rendered");
    assertTrue(html, html.contains("rendered by script"));
    String log = FileUtils.readFileToString(WebDriverWorker.WEBDRIVER_ACCESS_LOG_FILE, StandardCharsets.UTF_8);
    assertTrue(log, log.contains(",ChromiumWebDriverWorker,"));
    assertTrue(log, log.contains(",/rendered,OK," + base + "/rendered\n"));
  }

  @Test
  public void waitsForAjaxRequestsWithTheRequestCounter() throws Exception {
    // The XMLHttpRequest starts 300 ms after onload and its answer comes 1500 ms later, so only a
    // wait on the counter, which lasts until loadend, sees the appended text.
    serve("/ajax", 0, "<body><script>window.onload = () => setTimeout(() => {"
            + " var x = new XMLHttpRequest(); x.open('GET', '/answer');"
            + " x.onload = () => document.body.append(x.responseText); x.send(); }, 300);</script></body>");
    serve("/answer", 1500, "answered late");
    WebDriverWorkerConfig config = new WebDriverWorkerConfig();
    config.setUseRequestCounter(true);
    String html = render(worker(config), "/ajax");
    assertTrue(html, html.contains("answered late"));
  }

  @Test
  public void givesExtraPageLoadTimeUntilThePageHasGrown() throws Exception {
    // After 1500 ms the body grows by over 500 characters, past the delta of 100, so the extra
    // load time ends early instead of lasting 20 s.
    serve("/grows", 0, "<body><script>setTimeout(() => document.body.append('x'.repeat(500) + 'late ' + 'content'), 1500)"
            + "</script></body>");
    WebDriverWorkerConfig config = new WebDriverWorkerConfig();
    config.setExtraPageLoadTimeMs(20000L);
    config.setExtraPageLoadDeltaChars(100L);
    WebDriverWorker worker = worker(config);
    // The browser is started before the stopwatch, so Chromium's startup does not count against
    // the 10 s bound.
    worker.getWebDriver();
    Stopwatch stopwatch = Stopwatch.createStarted();
    String html = render(worker, "/grows");
    assertTrue(html, html.contains("late content"));
    assertTrue(stopwatch.toString(), stopwatch.elapsed(TimeUnit.MILLISECONDS) < 10000L);
  }

  @Test
  public void logsInByFieldNamesAndSharesTheSessionCookie() throws Exception {
    serve("/names", 0, "<form action='/names-in' method='post'><input name='user'><input name='pass'></form>");
    serve("/names-in", 0, "<p>welcome</p>");
    BasicCookieStore cookieStore = new BasicCookieStore();
    WebDriverFuture future = login(worker(loginConfig("/names", null, fields("user", "bob", "pass", "pw")), cookieStore));
    // A login-only request completes with an empty result.
    assertEquals("", future.get(60, TimeUnit.SECONDS).getHtml());
    // The body keeps the form's field order, user before pass, and the action gets exactly one
    // POST.
    assertEquals(Arrays.asList("/names-in?user=bob&pass=pw"), posted("/names-in"));
    // The session cookie that the POST set reaches the shared cookie store with the host as its
    // domain and / as its path.
    Cookie cookie = cookieStore.getCookies().get(0);
    assertEquals("session", cookie.getName());
    assertEquals("127.0.0.1", cookie.getDomain());
    assertEquals("/", cookie.getPath());
  }

  @Test
  public void logsInByLocatorsConditionsAndASubmitButton() throws Exception {
    // The page also holds a search form with its own q field and button, so the login must fill
    // and submit the second form.
    serve("/locators", 0, "<p id='q' data-kind='city'>Capital of France?</p>"
            + "<form action='/search'><input name='q'><button>Search</button></form>"
            + "<form action='/locators-in' method='post'><input id='u' name='user'><input name='pass'>"
            + "<input name='answer'><input class='other' name='other'><button id='go' name='go' value='1'>Go</button></form>");
    serve("/locators-in", 0, "<p>welcome</p>");
    // Per the expected body, the text condition matches "Capital of France?" regardless of case,
    // so answer gets paris; the data-kind condition asks for country while the page has city, so
    // other stays empty; the button's name and value go along as go=1.
    WebDriverWorker worker = worker(loginConfig("/locators", null, fields(
            ";;BY_ID;;u", "bob",
            ";;BY_CSS_SELECTOR;;input[name=pass]", "pw",
            "::whenXPath:://p[@id='q']::text::capital of france?::answer", "paris",
            "::whenXPath:://p[@id='q']::@data-kind::country::;;BY_CLASS_NAME;;other", "france",
            "::submitButtonXPath::", "//button[@id='go']")));
    login(worker).get(60, TimeUnit.SECONDS);
    assertEquals(Arrays.asList("/locators-in?user=bob&pass=pw&answer=paris&other=&go=1"), posted("/locators-in"));
  }

  @Test
  public void logsInInTwoStepsWithTheSecondFormInAnIframe() throws Exception {
    serve("/steps", 0, "<form action='/steps-two' method='post'><input name='user'></form>");
    serve("/steps-two", 0, "<iframe src='/steps-frame'></iframe>");
    serve("/steps-frame", 0, "<form action='/steps-in' method='post'><input name='pass'></form>");
    serve("/steps-in", 0, "<p>welcome</p>");
    // The second step's form lies inside an iframe on the page that the first step's POST
    // returned, and it is still found and submitted.
    WebDriverWorker worker = worker(loginConfig("/steps", null, fields("user", "bob"), fields("pass", "pw")));
    login(worker).get(60, TimeUnit.SECONDS);
    assertEquals(Arrays.asList("/steps-two?user=bob"), posted("/steps-two"));
    assertEquals(Arrays.asList("/steps-in?pass=pw"), posted("/steps-in"));
  }

  @Test
  public void aRetriedStepIsFollowedByTheLaterStepsOnce() throws Exception {
    serve("/retry", 0, "<form action='/retry-two' method='post'><input name='user'></form>");
    // The Go button appears 3000 ms after this page loads, so the second step must be retried
    // until its submit button exists.
    serve("/retry-two", 0, "<form action='/retry-three' method='post'><input name='pass'></form><script>setTimeout(() =>"
            + " document.forms[0].insertAdjacentHTML('beforeend', \"<button id='go'>Go</button>\"), 3000)</script>");
    serve("/retry-three", 0, "<form action='/retry-code' method='post'><input name='code'></form>");
    // This form posts back to its own path, so running the third step twice would leave two
    // entries for /retry-code.
    serve("/retry-code", 0, "<form action='/retry-code' method='post'><input name='code'></form>");
    WebDriverWorker worker = worker(loginConfig("/retry", null, fields("user", "bob"),
            fields("pass", "pw", "::submitButtonXPath::", "//button[@id='go']"), fields("code", "42")));
    login(worker).get(60, TimeUnit.SECONDS);
    // One POST each to /retry-three and /retry-code shows that the steps after the retried one ran
    // only once.
    assertEquals(Arrays.asList("/retry-three?pass=pw"), posted("/retry-three"));
    assertEquals(Arrays.asList("/retry-code?code=42"), posted("/retry-code"));
  }

  @Test
  public void aFailedLoginFailsItsFutureAndTheNextRequestLogsInAgain() throws Exception {
    // The button is added only when localStorage.seen was already set as the page loaded, so the
    // first load lacks it.
    serve("/again", 0, "<form action='/again-in' method='post'><input name='user'></form><script>if (localStorage.seen)"
            + " document.forms[0].insertAdjacentHTML('beforeend', \"<button id='go'>Go</button>\"); localStorage.seen = 1;</script>");
    serve("/again-in", 0, "<p>welcome</p>");
    WebDriverWorker worker = worker(loginConfig("/again", null, fields("user", "bob", "::submitButtonXPath::", "//button[@id='go']")));
    // The first login request never finds the button and fails after three tries.
    assertTrue(failure(login(worker)).contains("3 times and failed, giving up"));
    // The next login request loads the page again, finds the button and posts.
    login(worker).get(60, TimeUnit.SECONDS);
    assertEquals(Arrays.asList("/again-in?user=bob"), posted("/again-in"));
  }

  @Test
  public void aMalformedWhenXPathFailsTheLoginBeforeAnythingIsPosted() {
    serve("/malformed", 0, "<form action='/malformed-in' method='post'><input name='user'></form>");
    // This condition has only an XPath, a kind and one more part, too few to parse, so the login
    // fails before any field is filled.
    WebDriverFuture future = login(worker(loginConfig("/malformed", null, fields("::whenXPath:://p::text::user", "bob"))));
    assertTrue(failure(future).contains("But it is malformed."));
    assertEquals(0, posted("/malformed-in").size());
  }

  @Test
  public void putsTheCookieStoresCookiesIntoTheBrowserWithoutJsLogin() throws Exception {
    serve("/echo", 0, "<p>cookies: {cookie}</p>");
    // With no steps and jsEnabledAuth off, the worker puts the store's cookies into the browser
    // instead of filling a form.
    WebDriverWorkerConfig config = loginConfig("/echo", null);
    config.setJsEnabledAuth(false);
    BasicCookieStore cookieStore = new BasicCookieStore();
    BasicClientCookie cookie = new BasicClientCookie("session", "fromstore");
    cookie.setDomain("127.0.0.1");
    cookie.setPath("/");
    cookieStore.addCookie(cookie);
    String html = render(worker(config, cookieStore), "/echo");
    // The server echoes the Cookie header, which shows that the store's cookie was sent with the
    // page request.
    assertTrue(html, html.contains("cookies: session=fromstore"));
  }

  @Test
  public void logsInAgainOnlyOnceTheLowestTtlHasPassed() throws Exception {
    serve("/ttl", 0, "<form action='/ttl-in' method='post'><input name='user'></form>");
    serve("/ttl-in", 0, "<p>welcome</p>");
    WebDriverWorker expiring = worker(loginConfig("/ttl", 3000L, fields("user", "bob")));
    login(expiring).get(60, TimeUnit.SECONDS);
    // Still within the 3000 ms TTL, the second login posts nothing.
    login(expiring).get(60, TimeUnit.SECONDS);
    assertEquals(1, posted("/ttl-in").size());
    Thread.sleep(3000L);
    login(expiring).get(60, TimeUnit.SECONDS);
    // Once the TTL has passed, the next login posts again.
    assertEquals(2, posted("/ttl-in").size());

    WebDriverWorker lasting = worker(loginConfig("/ttl", null, fields("user", "bob")));
    login(lasting).get(60, TimeUnit.SECONDS);
    login(lasting).get(60, TimeUnit.SECONDS);
    // The count also includes the expiring worker's two POSTs: the lasting worker posted once and
    // never again, for 3 in all.
    assertEquals(3, posted("/ttl-in").size());
  }

  @Test
  public void takesScreenshotsOfTheLoginInDiagnosticMode() throws Exception {
    serve("/shots", 0, "<form action='/shots-in' method='post'><input name='user'></form>");
    serve("/shots-in", 0, "<p>welcome</p>");
    WebDriverWorkerConfig config = loginConfig("/shots", null, fields("user", "bob"));
    config.setDiagnosticMode(true);
    config.setDsId("ds1");
    login(worker(config)).get(60, TimeUnit.SECONDS);
    String[] shots = new File(WebDriverWorker.CONNECTORS_LOG_DIR, "screenshots").list();
    // The name is the dsId, a step label, the counter 1 and a 17-digit number.
    assertTrue(Arrays.toString(shots), Arrays.stream(shots)
            .anyMatch(name -> name.matches("ds1-submitted-form-screenshot-1-\\d{17}\\.png")));
  }

  @Test
  public void failsARequestPastItsTimeoutAndRendersTheNextInAFreshBrowser() throws Exception {
    serve("/slow", 8000, "<p>slow</p>");
    serve("/fast", 0, "<p>fast</p>");
    // The document is reopened and never closed, so its readyState stays "loading".
    serve("/unclosed", 0, "<script>window.onload = () => setTimeout(() => document.open(), 0)</script>");
    WebDriverWorkerConfig config = new WebDriverWorkerConfig();
    // The 5 s limit is shorter than /slow's 8 s delay, and the 1 s ajax timeout bounds the
    // readyState wait.
    config.setTimeoutMs(5000L);
    config.setAjaxTimeoutMs(1000L);
    WebDriverWorker worker = worker(config);
    WebDriverFuture slow = new WebDriverFuture(base + "/slow", "slow");
    worker.run(slow);
    assertTrue(failure(slow).contains("TimeoutException"));
    // After the failed request, the same worker still renders the next page.
    assertTrue(render(worker, "/fast").contains("fast"));

    WebDriverFuture unclosed = new WebDriverFuture(base + "/unclosed", "unclosed");
    worker.run(unclosed);
    // The full class name shows that this failure came from the readyState wait, not from the
    // request's time limit.
    assertTrue(failure(unclosed).contains("org.openqa.selenium.TimeoutException"));
    WebDriverWorkerConfig unclosedLogin = loginConfig("/unclosed", null, fields("user", "bob"));
    unclosedLogin.setTimeoutMs(5000L);
    unclosedLogin.setAjaxTimeoutMs(1000L);
    WebDriverFuture afterLogin = new WebDriverFuture(base + "/fast", "fast");
    // The login page never finishes loading either, so the login fails and the /fast request fails
    // with it.
    worker(unclosedLogin).run(afterLogin);
    assertTrue(failure(afterLogin).contains("org.openqa.selenium.TimeoutException"));
  }

  @Test
  public void stopQuitsTheBrowserAndARequestWithoutActionFails() throws Exception {
    serve("/stop", 0, "<p>stop</p>");
    WebDriverWorker worker = worker(new WebDriverWorkerConfig());
    WebDriverFuture noAction = new WebDriverFuture(null, "none");
    // A null URL without credentials is no valid action, and run(null) must not throw.
    worker.run(noAction);
    worker.run(null);
    assertEquals("No valid action sent to web driver worker.", failure(noAction));
    render(worker, "/stop");
    // After render, this returns the live browser, so the handle can be checked once stop has quit
    // it.
    WebDriver browser = worker.getWebDriver();
    worker.stop();
    assertFalse(worker.isWebDriverInitialized());
    assertThrows(WebDriverException.class, browser::getTitle);
    // A second stop, after the browser has already been quit, must not throw.
    worker.stop();
  }

  @Test
  public void makeExecutableSetsTheBitsAndRefusesAMissingPath() throws Exception {
    File file = new File(System.getProperty("var.dir"), "driver");
    file.createNewFile();
    // The file starts with no execute bits, so the bits asserted below can only have come from
    // makeExecutable.
    Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
    WebDriverWorker worker = worker(new WebDriverWorkerConfig());
    worker.makeExecutable(file.getPath());
    assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
    assertThrows(RuntimeException.class, () -> worker.makeExecutable(file.getPath() + ".missing"));
  }
}
