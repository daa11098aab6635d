package com.ixsadex.connectors.webdriver;

import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.impl.client.BasicCookieStore;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides shared methods for managing threads that are used to get various things like cookies or javascript evaluated html.
 *
 */
public abstract class WebDriverWorker {
  private static final Logger LOG = LoggerFactory.getLogger(WebDriverWorker.class);

  /**
   * Resolves to log/connectors/connectors-classic two levels above the "var.dir" system property.
   * If that property is unset, the path begins with the literal text "null".
   */
  protected static final File CONNECTORS_LOG_DIR = new File(System.getProperty("var.dir") + File.separator + ".." + File.separator + ".." + File.separator +
          "log" + File.separator + "connectors" + File.separator + "connectors-classic");

  protected static final File WEBDRIVER_ACCESS_LOG_FILE = new File(CONNECTORS_LOG_DIR, "webdriver-access.log");

  /**
   * Timestamps run from year down to milliseconds, so screenshot file names sort by time and two
   * shots rarely collide.
   */
  protected static final DateTimeFormatter SCREENSHOT_FILENAME_DTF = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

  protected final WebDriverWorkerConfig config;
  /**
   * Eight hex characters of a random UUID are used only to tell workers apart in logs. They are
   * short enough that uniqueness is not guaranteed.
   */
  protected final String workerId = UUID.randomUUID().toString().substring(0, 8);
  protected WebDriverSmartFormLogin webDriverSmartFormLogin;

  /**
   * Base constructor used to configure internal webDriverSmartFormLogin to keep track of logins.
   * @param config WebDriverWorker configuration
   * @param cookieStore Used to store cookies.
   */
  public WebDriverWorker(WebDriverWorkerConfig config, BasicCookieStore cookieStore) {
    this.config = config;

    // Smart login is set up only when credentials exist. Otherwise the field stays null, and run()
    // rejects a request with no URL.
    if (config.getCredentials() != null && !config.getCredentials().isEmpty()) {
      webDriverSmartFormLogin = new WebDriverSmartFormLogin(
              config.getCredentials(),
              config.getImplicitlyWaitTimeoutMs(),
              TimeUnit.MILLISECONDS.toSeconds(config.getAjaxTimeoutMs()),
              config.isDiagnosticMode(),
              cookieStore,
              config.isJsEnabledAuth(),
              config.getDsId());
    }
  }

  /**
   * Thread pool for timed calls, with named threads.
   */
  private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool(  new ThreadFactoryBuilder()
          .setNameFormat("evaljs-worker-%d")
          .build() );

  /**
   * Calls a method with a timeout.
   * @param c The callable to be called.
   * @param timeout The timeout value.
   * @param timeUnit TimeUnit that is used.
   * @param <T> The type we call on.
   * @return Returns the type T we requested.
   * @throws InterruptedException
   * @throws ExecutionException
   * @throws TimeoutException
   */
  protected static <T> T timedCall(Callable<T> c, long timeout, TimeUnit timeUnit)
          throws InterruptedException, ExecutionException, TimeoutException
  {
    FutureTask<T> task = new FutureTask<T>(c);
    THREAD_POOL.execute(task);
    // A timeout only ends this wait. The task itself is not cancelled and keeps running on its
    // pool thread.
    return task.get(timeout, timeUnit);
  }

  /**
   * Performs a smart form login with the current web driver and completes the future with an empty result, or fails
   * it with the login's error.
   * @param webDriverFuture A future that is used to handoff requests asynchronously.
   */
  private void getSmartLoginCookies(WebDriverFuture webDriverFuture) {
    try {
      webDriverSmartFormLogin.loginIfNeeded(getWebDriver());
      webDriverFuture.set(new WebDriverResult());
     } catch (IOException e) {
      LOG.error("Could not perform smart login", e);
      webDriverFuture.setException(e);
    }
  }

  /**
   * Gives the page extra time to load if configured, stopping early once the page has grown by enough characters.
   *
   * @param webUrl URL where the page load occurred
   * @throws UnsupportedEncodingException
   * @throws InterruptedException
   */
  protected void doExtraPageLoadIfApplicable(String webUrl) throws UnsupportedEncodingException, InterruptedException {
    // This also gives the starting size against which growth is measured.
    byte[] pageBytes = getWebDriver().getPageSource().getBytes("UTF-8");
    if (config.getExtraPageLoadTimeMs() > 0L) {

      if (config.isDiagnosticMode()) {
        LOG.info("Giving page {} an additional {} ms for page to load {}",
                new Object[]{webUrl, config.getExtraPageLoadTimeMs(),
                        (config.getExtraPageLoadDeltaChars() > 0L ? " or until page increases char size by at least " + config.getExtraPageLoadDeltaChars() : "")});
      }

      int numberOfPageBytesToBeginWith = pageBytes.length;
      final long startedOnMillis = System.currentTimeMillis();
      long lastCheckedMillis;
      // The elapsed time is assigned in the loop condition so the final log reports the total
      // wait. Each pass sleeps 500 ms first, so a 2000 ms setting gives about four polls and may
      // overshoot by up to one sleep.
      while ((lastCheckedMillis = System.currentTimeMillis() - startedOnMillis) < config.getExtraPageLoadTimeMs()) {
        Thread.sleep(500L);
        pageBytes = getWebDriver().getPageSource().getBytes("UTF-8");
        if (config.getExtraPageLoadDeltaChars() > 0L) {
          // Growth is measured in UTF-8 bytes, so a multi-byte character counts more than once.
          // With 10000 bytes at start and a delta of 500, the wait ends at 10501 bytes or more.
          int numDiffBytes = pageBytes.length - numberOfPageBytesToBeginWith;
          if (numDiffBytes > config.getExtraPageLoadDeltaChars()) {
            if (config.isDiagnosticMode()) {
              LOG.info("Page {} grew by enough bytes {} to be considered done loading.", webUrl, (pageBytes.length - numberOfPageBytesToBeginWith));
            }
            break;
          }
        }
      }

      if (config.isDiagnosticMode()) {
        LOG.info("Done waiting for page {} to load with {} bytes after waiting {} ms",
                new Object[]{webUrl, pageBytes.length, lastCheckedMillis});
      }
    }
  }

  /**
   * Stops the webdriver if it is initialized.
   */
  public void stop() {
    if (isWebDriverInitialized()) {
      LOG.info("Stop received for workerId={}. Quitting web driver.", workerId);
      // A stop carries no request, so no future and no reason are passed.
      quitWebDriver(null, null);
    }
  }

  protected abstract void getEvaluatedJavascript(WebDriverFuture webDriverFuture);

  /**
   * Gets the current selenium web driver.
   * @return The webdriver.
   */
  protected abstract WebDriver getWebDriver();

  protected abstract boolean isWebDriverInitialized();

  protected abstract void quitWebDriver(WebDriverFuture webDriverFuture, String reason);

  /**
   * Main run function that takes a WebDriver future and parses it for what we've been requested.
   * @param webDriverFuture The WebDriverFuture that was passed to us with some our work.
   */
  public void run(WebDriverFuture webDriverFuture) {
    try {
      // A null future is ignored without logging.
      if (webDriverFuture != null) {
        // A non-blank URL always takes precedence over a login-only request.
        if (StringUtils.isNotBlank(webDriverFuture.getUrl())) {
          getEvaluatedJavascript(webDriverFuture);
        } else if (webDriverSmartFormLogin != null) {
          getSmartLoginCookies(webDriverFuture);
        } else {
          // This exception is caught just below, logged and set on the future.
          throw new RuntimeException("No valid action sent to web driver worker.");
        }
      }
    } catch (Exception e) {
      LOG.error("Unexpected exception while trying to run web driver workerId={}", workerId, e);
      webDriverFuture.setException(e);
    }
  }


  /**
   * Appends an entry to the webdriver access log file.
   * @param url The URL we asked to have evaluated javascript for.
   * @param requestStopwatch The stopwatch that measured the time of the evaluated javascript.
   * @param requestId The request id to associate with the original crawler request.
   * @param status The status of the request.
   */
  protected void accessLog(String url, Stopwatch requestStopwatch, String requestId, String status) {
    try {
      StringBuilder logEntry = new StringBuilder();
      logEntry.append(LocalDateTime.now().toString());
      logEntry.append(",");
      logEntry.append(this.getClass().getSimpleName());
      logEntry.append(",");
      // The CSV field order is timestamp, class, elapsed ms, requestId, status, url. The URL comes
      // last so any commas in it cannot shift the earlier fields.
      logEntry.append(requestStopwatch.elapsed(TimeUnit.MILLISECONDS));
      logEntry.append(",");
      logEntry.append(requestId);
      logEntry.append(",");
      logEntry.append(status);
      logEntry.append(",");
      logEntry.append(url);
      logEntry.append("\n");
      // Appends rather than overwrites. Commons IO creates the file and its parent directories if
      // they are missing.
      FileUtils.writeStringToFile(WEBDRIVER_ACCESS_LOG_FILE, logEntry.toString(), "UTF-8", true);
    } catch (IOException e) {
      LOG.error("Couldn't write to web driver access log", e);
    }
  }

  /**
   * Make the passed in path executable if it isn't already.
   * @param path The path to make executable.
   */
  protected void makeExecutable(String path) {
    // The POSIX permission API is unavailable on Windows, so nothing is changed there.
    if (OSUtils.isWindows()) {
      return;
    }
    try {
      Set<PosixFilePermission> perms = Files.getPosixFilePermissions(Paths.get(path));
      // The file is written only when one of the four bits is missing, so paths that are already
      // set up are left untouched.
      if (!perms.contains(PosixFilePermission.OWNER_EXECUTE) || !perms.contains(PosixFilePermission.GROUP_EXECUTE)
              || !perms.contains(PosixFilePermission.OWNER_READ) || !perms.contains(PosixFilePermission.GROUP_READ))
      {
        // turn on read and execute for owner and group
        perms = new HashSet<>(perms);
        perms.add(PosixFilePermission.OWNER_EXECUTE);
        perms.add(PosixFilePermission.GROUP_EXECUTE);
        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.GROUP_READ);

        if (!new File(path).exists()) {
          throw new RuntimeException("Cannot set execute permission on " + path + ". Does not exist!");
        }
        Files.setPosixFilePermissions(Paths.get(path), perms);

        LOG.info("Set {} to executable by owner and group", path);
      }
    } catch (IOException e) {
      // Any I/O failure, including a missing path, is rethrown unchecked, so callers stop here.
      throw new RuntimeException("Cannot get file permissions of " + path, e);
    }
  }


  /**
   * Waits until either document.readyState is complete, or
   * the requestCounter javascript object lets us know there aren't any pending requests in flight.
   *
   * @param url The URL we requested javascript evaluated documents for.
   */
  protected void waitForScriptAndAjaxRequestsToComplete(String url) {
    WebDriver webDriver = getWebDriver();

    if (config.isUseRequestCounter()) {

      try {
        // Null means the body was never read successfully. The final diagnostic log uses this to
        // tell that case apart from a count of zero.
        Long remainingAjaxConnections = null;

        // We should have a non-zero pending ajax requests on the first few ajax requests, however,
        // if we never see one, we still need to wait for some sort of event to occur though before
        // we can claim we've done the work. So I set a min wait time for that.
        boolean foundNonZeroPendingAjaxRequests = false;

        final Stopwatch stopwatch = Stopwatch.createStarted();
        long curElapsed;

        while((curElapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS)) <= config.getRequestCounterMaxWaitSecs()) {
          try {
            // requestCounter may cause a bunch of failures on pages that don't have ajax requests and
            // this prevents a lot of wait time during the processing of those documents.
            webDriver.manage().timeouts().implicitlyWait(1L, TimeUnit.MILLISECONDS);
            final WebElement webElement = webDriver.findElement(By.tagName("body"));
            if (webElement != null) {
              final String pendingRequestsAttr = webElement.getAttribute("_ixsadex_pending_requests");
              // A missing or blank attribute counts as zero pending requests. A value that cannot
              // be parsed throws, is ignored, and the previous count is kept.
              if (StringUtils.isNotBlank(pendingRequestsAttr)) {
                remainingAjaxConnections = Long.parseLong(pendingRequestsAttr);
              } else {
                remainingAjaxConnections = 0L;
              }
            }
          } catch (Exception ignored) {
          } finally {
            // This restores the configured implicit wait even when the lookup throws. Later
            // lookups would otherwise run with the 1 ms wait.
            webDriver.manage().timeouts().implicitlyWait(config.getImplicitlyWaitTimeoutMs(), TimeUnit.MILLISECONDS);
          }

          if (config.isDiagnosticMode()) {
            LOG.info("Requestcounter on url={} returned remainingAjaxConnections={}, waitedSoFar={} ms",
                    new Object[]{url, remainingAjaxConnections, curElapsed});
          }

          if (remainingAjaxConnections != null) {
            if (remainingAjaxConnections <= 0L) {
              // A zero count ends the wait only after some request was seen pending or the minimum
              // wait has passed. This keeps the wait from ending before the page's scripts have
              // started their requests.
              if (foundNonZeroPendingAjaxRequests || curElapsed >= config.getRequestCounterMinWaitSecs()) {
                break;
              } else if (config.isDiagnosticMode()) {
                LOG.info("On url={} requestcounter returned 0, but we have yet to see a non-zero pending ajax request and elaspedMs={} < requestCounterMinWaitMs={}",
                        new Object[]{url, curElapsed, config.getRequestCounterMinWaitSecs()});
              }
            } else {
              foundNonZeroPendingAjaxRequests = true;
            }
          }

          // This sets the polling interval. The loop may run up to one interval past the maximum.
          Thread.sleep(500L);
        }

        if (config.isDiagnosticMode()) {
          if (remainingAjaxConnections == null) {
            LOG.info("RequestCounter on url={} waited {} ms for ajax connections to finish loading but window._ixsadexWebConnectorPendingHttpRequests never returned any counters.",
                    url, curElapsed);
          } else {
            LOG.info("RequestCounter on url={} done waiting for pending ajax requests. Waited numSeconds={} out of the requestCounterMaxWaitMs={} and foundNonZeroPendingAjaxRequests={}.",
                    new Object[]{url, curElapsed, config.getRequestCounterMaxWaitSecs(), foundNonZeroPendingAjaxRequests});
          }
        }
      } catch (InterruptedException e) {
        // Restores the interrupt flag so callers can still see the interruption.
        Thread.currentThread().interrupt();
      } catch (Exception e) {
        LOG.info("Could not wait for pending ajax requests due to error", e);
      }

    } else {
      // When the request counter is disabled, only document.readyState is checked.
      waitForReadyStateComplete(webDriver);
    }
  }

  /**
   * Uses the ajax timeout to wait for document.readyState to be 'complete' which should indicate that all the
   * scripts and ajax requests are done and changed the page.
   *
   * @param webDriver The webDriver to use for waiting for the ready state to be complete.
   */
  protected void waitForReadyStateComplete(WebDriver webDriver) {
    // If the state does not become "complete" in time, the wait's timeout exception is not caught
    // here and reaches the caller.
    new WebDriverWait(webDriver, TimeUnit.MILLISECONDS.toSeconds(config.getAjaxTimeoutMs())).until(wd -> ((JavascriptExecutor) wd)
            .executeScript("return document.readyState")
            .equals("complete"));
  }

  /**
   * Initializes a smart form login using an existing webDriver.
   * @param webDriver The webDriver to login with.
   */
  protected void loginIfNeeded(WebDriver webDriver) {
    if (webDriverSmartFormLogin != null) {
      try {
        webDriverSmartFormLogin.loginIfNeeded(webDriver);
      } catch (IOException e) {
        // Unlike the login path in run(), a failure here is rethrown unchecked rather than logged.
        throw new RuntimeException("Could not login using WebDriver", e);
      }
    }
  }

  /**
   * Captures a screenshot using the given driver.
   * A directory will be created automatically if it doesn't exist within the system logging directory.
   * @param driver the driver to capture
   * @param type type for screenshot filename
   * @param dsId datasource id for screenshot filename
   * @param screenshotId id for screenshot filename
   * @return true if successful
   */
  public static boolean takeScreenshot(WebDriver driver, String type, String dsId, String screenshotId) {
    try {
      final File screenshotDirectory = new File(CONNECTORS_LOG_DIR, "screenshots");
      // mkdir creates only the last level. The method returns false when the connectors log
      // directory itself is absent.
      if (!screenshotDirectory.exists() && !screenshotDirectory.mkdir()) {
        LOG.error("Could not create screenshot directory " + screenshotDirectory.getAbsolutePath());
        return false;
      }

      // For example, dsId "ds1", type "login" and id "a1" give
      // ds1-login-a1-<yyyyMMddHHmmssSSS>.png.
      final File newScreenshotFile = new File(screenshotDirectory, dsId + "-" + type + "-" + screenshotId + "-" + LocalDateTime.now().format(SCREENSHOT_FILENAME_DTF) + ".png");

      // A driver that does not implement TakesScreenshot fails with a ClassCastException. That
      // exception is not caught here.
      final File scrFile = ((TakesScreenshot)driver).getScreenshotAs(OutputType.FILE);
      FileUtils.copyFile(scrFile, newScreenshotFile);
    } catch (IOException e) {
      LOG.error("Could not take screenshot", e);
      return false;
    }

    return true;
  }
}
