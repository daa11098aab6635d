/*
 * Renders one page at a time in headless Chromium for a WebDriverFuture and completes that future
 * with the page's HTML. The browser starts on the first getWebDriver call and is kept in a field
 * that only this class's synchronized methods touch. Each request logs in if needed, loads the
 * URL, can install an XMLHttpRequest counter, waits for the page, and returns its source, all
 * under one time limit. Any failure writes the exception's class name to the access log and quits
 * the browser, failing the future, so the next request starts a fresh browser.
 */
package com.ixsadex.connectors.webdriver;

import com.google.common.base.Stopwatch;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.BasicCookieStore;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link WebDriverWorker} that drives headless Chromium through ChromeDriver.
 */
public class ChromiumWebDriverWorker extends WebDriverWorker {
  private static final Logger LOG = LoggerFactory.getLogger(ChromiumWebDriverWorker.class);

  /**
   * ChromeDriver's path, from the "webdriver.chrome.driver" system property or Debian's place.
   */
  static final String CHROMEDRIVER_PATH = System.getProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");

  /**
   * Counts the page's XMLHttpRequests in flight in window._ixsadexWebConnectorPendingHttpRequests and
   * mirrors the count into the body attribute _ixsadex_pending_requests.
   */
  static final String REQUEST_COUNTER_SCRIPT =
          "if (window._ixsadexWebConnectorPendingHttpRequests === undefined) {"
          + "  window._ixsadexWebConnectorPendingHttpRequests = 0;"
          + "  var count = function (delta) {"
          + "    window._ixsadexWebConnectorPendingHttpRequests += delta;"
          + "    document.body.setAttribute('_ixsadex_pending_requests', window._ixsadexWebConnectorPendingHttpRequests);"
          + "  };"
          + "  var send = XMLHttpRequest.prototype.send;"
          + "  XMLHttpRequest.prototype.send = function () {"
          + "    count(1);"
          + "    this.addEventListener('loadend', function () { count(-1); });"
          + "    return send.apply(this, arguments);"
          + "  };"
          + "}";

  /**
   * Null until the first getWebDriver call and again after each quitWebDriver.
   */
  private WebDriver webDriver;

  /**
   * @param config WebDriverWorker configuration
   * @param cookieStore Shares the login's cookies with HttpClient.
   */
  public ChromiumWebDriverWorker(WebDriverWorkerConfig config, BasicCookieStore cookieStore) {
    super(config, cookieStore);
  }

  @Override
  protected synchronized WebDriver getWebDriver() {
    // Later calls reuse the same browser; once quitWebDriver has cleared the field, the next call
    // starts a new one.
    if (webDriver == null) {
      // Per the tests, this throws a RuntimeException for a missing file, so a wrong driver path
      // fails before ChromeDriver is launched.
      makeExecutable(CHROMEDRIVER_PATH);
      ChromeOptions options = new ChromeOptions();
      options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
              "--disable-component-update", "--disable-sync", "--no-first-run");
      // Choosing any free port lets several workers each run their own driver service at once
      // without port clashes.
      ChromeDriverService service = new ChromeDriverService.Builder()
              .usingDriverExecutable(new File(CHROMEDRIVER_PATH)).usingAnyFreePort().build();
      webDriver = new ChromeDriver(service, options);
      // With the default of 0, an element lookup fails at once instead of polling for the element.
      webDriver.manage().timeouts().implicitlyWait(config.getImplicitlyWaitTimeoutMs(), TimeUnit.MILLISECONDS);
      LOG.info("Started Chromium for workerId={}", workerId);
    }
    return webDriver;
  }

  @Override
  protected void getEvaluatedJavascript(WebDriverFuture webDriverFuture) {
    final String url = webDriverFuture.getUrl();
    final Stopwatch stopwatch = Stopwatch.createStarted();
    try {
      // The login, the page load and every wait count against one timeoutMs; a test shows that an
      // 8 s response under a 5 s limit fails with a TimeoutException.
      WebDriverResult result = timedCall(() -> {
        // Login comes before loading the page, so the page request already carries the session.
        loginIfNeeded(getWebDriver());
        getWebDriver().get(url);
        // The script is injected after get returns, so only requests sent later are counted, such
        // as an XMLHttpRequest started 300 ms after onload.
        if (config.isUseRequestCounter()) {
          ((JavascriptExecutor) getWebDriver()).executeScript(REQUEST_COUNTER_SCRIPT);
        }
        waitForScriptAndAjaxRequestsToComplete(url);
        doExtraPageLoadIfApplicable(url);
        return new WebDriverResult(getWebDriver().getPageSource());
      }, config.getTimeoutMs(), TimeUnit.MILLISECONDS);
      // The access log line holds the request id, the status and the URL, such as
      // ",/rendered,OK,<url>".
      accessLog(url, stopwatch, webDriverFuture.getRequestId(), "OK");
      webDriverFuture.set(result);
    } catch (Exception e) {
      // The status column then holds the exception's simple name, such as TimeoutException.
      accessLog(url, stopwatch, webDriverFuture.getRequestId(), e.getClass().getSimpleName());
      // The browser is quit rather than reused after any failure, and the future fails with a
      // RuntimeException whose message contains the exception's full text.
      quitWebDriver(webDriverFuture, "Could not evaluate " + url + ": " + e);
    }
  }

  @Override
  protected synchronized boolean isWebDriverInitialized() {
    return webDriver != null;
  }

  @Override
  protected synchronized void quitWebDriver(WebDriverFuture webDriverFuture, String reason) {
    LOG.info("Quitting Chromium for workerId={}", workerId);
    try {
      // The browser may never have started, or may already be quit, so a repeated stop does
      // nothing here.
      if (webDriver != null) {
        webDriver.quit();
      }
    } catch (Exception e) {
      LOG.warn("Could not quit Chromium for workerId={}", workerId, e);
    } finally {
      // The field is cleared and the future is failed in finally, so both happen even when quit
      // throws.
      webDriver = null;
      if (webDriverFuture != null) {
        webDriverFuture.setException(new RuntimeException(reason));
      }
    }
  }
}
