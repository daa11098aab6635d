package com.ixsadex.connectors.webdriver;

import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.connectors.http.HttpCredential;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.http.cookie.ClientCookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.joda.time.Instant;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebDriverSmartFormLogin {
  /**
   * Read once at class load. A non-numeric value makes class initialisation fail.
   */
  public static final long SMART_FORM_LOGIN_EXTRA_WAIT_MS = Long.parseLong(System.getProperty("connectors.webdriver.smartFormLoginExtraWaitMs", "2000"));
  private final Logger logger = LoggerFactory.getLogger(WebDriverSmartFormLogin.class);
  public final String SUBMIT_BUTTON_XPATH = "::submitButtonXPath::";
  public final String WHEN_XPATH = "::whenXPath::";

  private final List<HttpCredential> credentials;
  private final long implicitWaitTimeout;
  private final long scriptTimeout;
  private final boolean diagnosticMode;

  // -1 until the first login has happened
  private long latestLoginMillis = -1l; // time in millis
  private Set<Cookie> latestCookies;
  private String dsId;

  private BasicCookieStore basicCookieStore;
  private boolean jsEnabledAuth;


  public WebDriverSmartFormLogin(List<HttpCredential> credentials, long implicitWaitTimeout, long scriptTimeout, boolean diagnosticMode, BasicCookieStore basicCookieStore, boolean jsEnabledAuth, String dsId) {
    this.credentials = credentials;
    this.implicitWaitTimeout = implicitWaitTimeout;
    this.scriptTimeout = scriptTimeout;
    this.diagnosticMode = diagnosticMode;
    this.basicCookieStore = basicCookieStore;
    this.jsEnabledAuth = jsEnabledAuth;
    this.dsId = dsId;
  }

  /**
   * The shortest credential TTL in milliseconds decides when everyone logs in again. For example,
   * TTLs of 60000 and 30000 give 30000. An empty list, or credentials whose getTTL throws
   * NullPointerException, yields Long.MAX_VALUE, meaning no expiry.
   */
  public long getLowestTTL(List<HttpCredential> credentials){
    double lowestTTL = Long.MAX_VALUE;
    for (HttpCredential credential : credentials) {
      double credTtl;
      try{
        credTtl = credential.getTTL();
      } catch (NullPointerException e) {
        credTtl = Long.MAX_VALUE;
      }
      lowestTTL = Double.min(lowestTTL, credTtl);
    }
    // Long.MAX_VALUE becomes 2^63 as a double, and the cast clamps that back to Long.MAX_VALUE.
    return (long) lowestTTL;
  }

  public void loginIfNeeded(WebDriver webDriver) throws IOException {
    // if there are multiple threads that get here before the first one finishes executing, then there could be repeated calls to verify here.
    synchronized(this) {
      // The whole check-and-login runs under this lock, so other threads block here and then see
      // the fresh timestamp instead of logging in again. This value means nothing until
      // latestLoginMillis is set, which the -1 test below covers.
      long ttlTimeRemaining = (latestLoginMillis + getLowestTTL(credentials)) - Instant.now().getMillis();
      if (latestLoginMillis == -1l || ttlTimeRemaining < 0) {
        if (latestLoginMillis != -1l) {
          // latestCookies was set by the previous completed login, and is cleared together with
          // the browser cookies.
          logger.info("TTL has expired, clearing the cookie store of {} cookies", latestCookies.size());
          webDriver.manage().deleteAllCookies();
          latestCookies.clear();
        }
        // The timestamp is taken before any navigation or form work, so the TTL window counts from
        // the start of the login attempt, not its end. It is kept only once the login has completed,
        // so after a failed login the next call logs in again.
        long loginStartedMillis = Instant.now().getMillis();

        // This runs before both branches. WebDriver only accepts cookies for the domain of the
        // page it has loaded, so the cookie copy needs the login page open first.
        navigateToTheLoginLink(webDriver);
        if (jsEnabledAuth) {
          for (int i = 0; i < credentials.size(); i++) {
            doFormLogin(webDriver, credentials.get(i), 0);
          }
        } else { // jsEnabledAuth is false and we should share cookies obtained from httpreq to WebDriver
          setCookiesFromHttpClientToWebDriver(webDriver);
        }
        latestCookies = webDriver.manage().getCookies();
        latestLoginMillis = loginStartedMillis;
      } else { // latestLoginMillis is valid
        if (diagnosticMode) {
          logger.info("Cookies have not expired the TTL. Cookies still have {} ms life remaining.", ttlTimeRemaining);
        }
        return;
      }
    }
  }

  private void navigateToTheLoginLink(WebDriver webDriver) {

    if(!credentials.isEmpty()){
      StringBuilder loginPage = new StringBuilder();
      if (StringUtils.isNotBlank(credentials.get(0).getLoginLink())) {
        loginPage.append(credentials.get(0).getLoginLink());
      } else {
        loginPage.append(credentials.get(0).getPort() == 443 ? "https://" : "http://").append(credentials.get(0).getHost());
        if (credentials.get(0).getPort() != 80 && credentials.get(0).getPort() != 443) {
          loginPage.append(":").append(credentials.get(0).getPort());
        }
      }
      webDriver.get(loginPage.toString());
      // Waits up to scriptTimeout seconds for document.readyState to reach "complete".
      new WebDriverWait(webDriver, scriptTimeout).until(
              wd ->
                      ((JavascriptExecutor) wd).executeScript("return document.readyState")
                              .equals("complete"));
    }
  }

  private void doFormLogin(WebDriver webDriver, HttpCredential credential, int nthRetry) throws IOException {
    List<Map<String, String>> multiFormParams = credential.getMultiFormParams();
    // Each map is one login step, applied in order to whatever page the previous step left.
    for (Map<String, String> params : multiFormParams) {
      try {
        boolean foundForm = submitFormIfPossible(webDriver, params);
        if (!foundForm) {
          // Sometimes we have to search frames/iframes too, let's do an iframe/frame search.
          List<WebElement> allFrames = findElements(webDriver, By.xpath("//iframe"), 5);
          allFrames.addAll(findElements(webDriver, By.xpath("//frame"), 5));
          for (WebElement nextFrame : allFrames)
          {
            try {
              logger.info("Switching to frame id={}, href={}", nextFrame.getAttribute("id"), nextFrame.getAttribute("href"));
              webDriver.switchTo().frame(nextFrame);
              foundForm = submitFormIfPossible(webDriver, params);
            } finally {
              // Always returns to the top document, so the next frame element and later steps
              // resolve against the main page.
              webDriver.switchTo().defaultContent();
            }
            if (foundForm) {
              break;
            }
          }
        }

        if (!foundForm) {
          StringBuilder formKeys = new StringBuilder();
          // Only the keys are logged, not the values typed into the fields.
          params.keySet().forEach((key) -> formKeys.append(" ").append(key));
          logger.info("Couldn't find the form with login parameters {} on the current page or any frames / iframes in the body.", formKeys);
        }
        if(diagnosticMode) {
          logger.info("Raw form response: {}", webDriver.getPageSource());
          if (webDriver.manage().getCookies() != null) {
            for (Cookie cookie : webDriver.manage().getCookies()) {
              logger.info("Cookie from SmartLogin: {}", cookie.getName());
            }
          }
        }
      }
      catch (WebDriverException e)
      {
        // nthRetry 0, 1 and 2 allow three attempts. A retry starts again from the first map of the
        // credential and goes through the remaining maps itself, so this loop ends when it returns.
        if (nthRetry == 2) {
          throw new IOException("Attempted form login to " + credential.getLoginLink() + " 3 times and failed, giving up", e);
        } else {
          logger.warn("Failed to execute form login to {}, trying again...", credential.getAction(), e);
          nthRetry++;
          doFormLogin(webDriver, credential, nthRetry);
          return;
        }
      }
    }
    // The store is emptied first so the HTTP client holds exactly the WebDriver session's cookies.
    basicCookieStore.clear();
    setCookiesFromWebDriverToHttpClient(webDriver);
  }

  @VisibleForTesting
  void setCookiesFromWebDriverToHttpClient(WebDriver webDriver) {
    // when JS-enabled login (via Selenium), share cookies obtained from WebDriver to HttpReq
    webDriver.manage().getCookies().forEach(c -> {
      BasicClientCookie newCookie = new BasicClientCookie(
              c.getName(), c.getValue());
      // With the domain attribute present, HttpClient matches the cookie against subdomains
      // instead of treating it as host-only.
      newCookie.setAttribute(ClientCookie.DOMAIN_ATTR, "true");
      newCookie.setDomain(c.getDomain());
      newCookie.setExpiryDate(c.getExpiry());
      newCookie.setPath(c.getPath());
      basicCookieStore.addCookie(newCookie);
    });
  }

  @VisibleForTesting
  void setCookiesFromHttpClientToWebDriver(WebDriver webDriver) {
      // Existing WebDriver cookies are dropped. A cookie WebDriver refuses is logged and skipped,
      // and the rest are still added.
      webDriver.manage().deleteAllCookies();
      basicCookieStore.getCookies().forEach((c) -> {
        try {
          webDriver.manage().addCookie(new Cookie(c.getName(), c.getValue(), c.getDomain(), c.getPath(), c.getExpiryDate(), c.isSecure()));
        } catch (Exception e) {
          logger.error("Could not add cookie name={} from domain={} to WebDriver due to error.", c.getName(), c.getDomain(), e);
        }
      });
  }


  private By getByFromFieldName(String fieldName)
  {
    By by;
    // The prefix picks the locator type, and every occurrence of it is removed. A name with no
    // prefix is looked up by its name attribute.
    if (fieldName.startsWith(";;BY_XPATH;;")) {
      by = By.xpath(fieldName.replace(";;BY_XPATH;;", ""));
    } else if (fieldName.startsWith(";;BY_ID;;")) {
      by = By.id(fieldName.replace(";;BY_ID;;", ""));
    } else if (fieldName.startsWith(";;BY_NAME;;")) {
      by = By.name(fieldName.replace(";;BY_NAME;;", ""));
    } else if (fieldName.startsWith(";;BY_CLASS_NAME;;")) {
      by = By.className(fieldName.replace(";;BY_CLASS_NAME;;", ""));
    } else if (fieldName.startsWith(";;BY_CSS_SELECTOR;;")) {
      by = By.cssSelector(fieldName.replace(";;BY_CSS_SELECTOR;;", ""));
    } else {
      // default get by name
      by = By.name(fieldName);
    }
    return by;
  }


  private boolean submitFormIfPossible(WebDriver webDriver, Map<String, String> params)
  {
    // Forms are searched first. Only if none qualifies is the whole page tried with no form scope.
    List<WebElement> allForms = findElements(webDriver, By.xpath("//form"), 1);
    // search through all forms for one containing our input elements and submit button

    for (WebElement nextForm : allForms) {
      if (findAndSubmit(webDriver, params, nextForm)) {
        return true;
      }
    }

    // check outside a form
    if (findAndSubmit(webDriver, params, null)) {
      return true;
    }

    return false;
  }

  private boolean findAndSubmit(WebDriver webDriver, Map<String, String> params, WebElement nextForm) {
    // get the name of the submit button for this form
    String submitButtonXPath = null;
    // This counts filled inputs, and the submit-button entry only in a step that has nothing else to
    // fill. Any non-zero count means this form or page is the one to submit.
    int numFound = 0;
    for (String nextParamName : params.keySet()) {
      if (nextParamName.startsWith(SUBMIT_BUTTON_XPATH)) {
        submitButtonXPath = params.get(nextParamName).replace(SUBMIT_BUTTON_XPATH, "");
        if (params.size() == 1) {
          numFound++;
        }
      } else {
        if (!StringUtils.isEmpty(nextParamName)) {
          By by = null;
          if (nextParamName.startsWith(WHEN_XPATH)) {
            // Here's an example:
            // ::whenXPath::XPATH_OF_ELEMENT_TO_CHECK_AGAINST::@ATTRIBUTENAME_TO_MATCH or text for element text::VALUE_TO_MATCH****::FIELD_BY_NAME | FIELD_BY_ID | FIELD_BY_XPATH | FIELD_BY_CLASSNAME to set if it's a match
            // ::whenXPath::XPATH_OF_ELEMENT_TO_CHECK_AGAINST::@testAttr::testFork::;;BY_CLASS_NAME;;answer::someAnswer
            String[] whenSplit = nextParamName.split("::");
            if (whenSplit.length < 6) {
              throw new RuntimeException(getInvalidWhenXPathErrorMessage(nextParamName));
            } else {
              String whenXpath = whenSplit[2];
              String attributeNameOrText = whenSplit[3];
              String whenValue = whenSplit[4];

              // The RuntimeException is not a WebDriverException, so it skips the retry and
              // propagates out of loginIfNeeded.
              if (StringUtils.isEmpty(attributeNameOrText) || (!"text".equals(attributeNameOrText) && !attributeNameOrText.startsWith("@"))) {
                throw new RuntimeException(getInvalidWhenXPathErrorMessage(nextParamName));
              }
              String fieldByName = whenSplit[5];

              boolean itMatches = false;
              // try grabbing the element to check first
              WebElement checkAgainst = this.getElementIfPresent(webDriver, nextForm, By.xpath(whenXpath), 1);
              if (checkAgainst != null) {
                if (StringUtils.equalsIgnoreCase(attributeNameOrText, "text")) {
                  // The text check trims both sides and ignores case. The attribute check at the
                  // next branch trims only the expected value.
                  itMatches = (checkAgainst.getText() != null && StringUtils.equalsIgnoreCase(checkAgainst.getText().trim(), whenValue.trim()));
                } else if (attributeNameOrText.startsWith("@")) {
                  String attrName = attributeNameOrText.substring(1);
                  itMatches = StringUtils.equalsIgnoreCase(checkAgainst.getAttribute(attrName), whenValue.trim());
                }

                if (itMatches) {
                  by = getByFromFieldName(fieldByName);
                }
              }
            }
          } else {
            by = getByFromFieldName(nextParamName);
          }
          String inputFieldScreenshotId = "screenshot-" + numFound;
          // by is null both when the condition did not match and when its element was not found.
          if (by != null) {
            WebElement inputElement = this.getElementIfPresent(webDriver, nextForm, by, 1);
            if (inputElement != null) {
              inputElement.click();
              inputElement.clear();
              inputElement.sendKeys(params.get(nextParamName));
              if (diagnosticMode) {
                logger.info("Auth input element found. paramName={}, screenshotId={}", nextParamName, inputFieldScreenshotId);
                WebDriverWorker.takeScreenshot(webDriver,"auth-found-input-element", this.dsId, inputFieldScreenshotId);
              }
              numFound++;
            }
          } else {
            logger.error("Could not find parameter. paramName={}, screenshotId={}", nextParamName, inputFieldScreenshotId);
            if (diagnosticMode) {
              WebDriverWorker.takeScreenshot(webDriver,"input-element-not-found", this.dsId, inputFieldScreenshotId);
            }
          }
        }
      }
    }
    // Submit order: form.submit() with no button XPath, then the XPath inside the form, then the
    // XPath anywhere on the page. With none of these the method only logs, yet still waits and
    // returns true.
    if (numFound != 0) {
      String submitScreenshotId = "screenshot-" + numFound;
      // now submit the form from the appropriate combination of results found.
      if (submitButtonXPath == null && nextForm != null) {
        // we found input fields in a form, but the submit button isn't provided, let's try submitting the form contents.
        if (diagnosticMode) {
          logger.info("Submitting form with screenshotId={}", submitScreenshotId);
          WebDriverWorker.takeScreenshot(webDriver,"submitting-form", this.dsId, submitScreenshotId);
        }
        nextForm.submit();
      } else if (nextForm != null) {
        // find the submit button for this form
        if (diagnosticMode) {
          logger.info("Finding submit button at form level with submitButtonXPath={}, screenshotId={}", submitButtonXPath, submitScreenshotId);
          WebDriverWorker.takeScreenshot(webDriver,"xpath-from-form", this.dsId, submitScreenshotId);
        }
        // A missing button throws NoSuchElementException, a WebDriverException, which triggers the
        // retry in doFormLogin.
        nextForm.findElement(By.xpath(submitButtonXPath)).click();
      } else if (submitButtonXPath != null) {
        if (diagnosticMode) {
          logger.info("Finding submit button at page level with submitButtonXPath={}, screenshotId={}", submitButtonXPath, submitScreenshotId);
          WebDriverWorker.takeScreenshot(webDriver,"xpath-from-page", this.dsId, submitScreenshotId);
        }
        // if anywhere on the page, submitButtonXPath is not null can try to match and click that guy.
        webDriver.findElement(By.xpath(submitButtonXPath)).click();
      } else {
        logger.error("Input fields found, but not wrapped in a form tag. Need a submit button XPath to perform login. screenshotId={}", submitScreenshotId);
        if (diagnosticMode) {
          WebDriverWorker.takeScreenshot(webDriver,"no-field-for-submit", this.dsId, submitScreenshotId);
        }
      }
      // now, wait for the form to submit
      new WebDriverWait(webDriver, scriptTimeout).until(
          wd ->
              ((JavascriptExecutor) wd).executeScript("return document.readyState")
                  .equals("complete"));
      // Gives scripts that keep running after readyState is complete time to finish, 2000 ms by
      // default. An interrupt cuts the pause short and restores the interrupt flag.
      try {
        Thread.sleep(SMART_FORM_LOGIN_EXTRA_WAIT_MS);
      } catch (InterruptedException ie) {
        Thread.currentThread().interrupt();
      }
      if (diagnosticMode) {
        logger.info("Form submit should be complete now. screenshotId={}", submitScreenshotId);
        WebDriverWorker.takeScreenshot(webDriver,"submitted-form", this.dsId, submitScreenshotId);
      }
      if(diagnosticMode) {
        logger.info("Cookies available after SmartFormLogin: {}",
            webDriver.manage().getCookies().stream().map(Cookie::getName).collect(Collectors.toList()));
      }
      return true;
    }
    return false;
  }

  private String getInvalidWhenXPathErrorMessage(String nextParamName) {
    return "A ::whenXPath:: form param was found " + nextParamName + " But it is malformed. When using this param, it expects:\n  ::WhenXPath::XPath of element to check against::Either @attributeToCheckAgainst or text to check against the text of the element::Value To Match::The field name/id/xpath to set if the conditional is true\n  Example: ::WhenXPath:://div[@id='theQuestion']::text::What city were you born in?::;;BY_CLASS_NAME;;answer";
  }

  /**
   * @return webElement if it's present, else null
   */
  protected WebElement getElementIfPresent(WebDriver driver, WebElement form, final By selector, final int waitSecs) {
    driver.manage().timeouts().implicitlyWait(waitSecs, TimeUnit.SECONDS);
    logger.debug("Is element present" + selector);
    try {
      if (form == null) {
        return driver.findElement(selector);
      } else {
        return form.findElement(selector);
      }
    } catch (org.openqa.selenium.NoSuchElementException e) {
      logger.debug("Couldn't find element " + selector);
      return null;
    } finally {
      // The temporary wait is always undone. implicitWaitTimeout is in milliseconds, so 30000
      // restores 30 s, and anything under 1000 restores 0.
      driver.manage().timeouts().implicitlyWait(implicitWaitTimeout / 1000, TimeUnit.SECONDS);
    }
  }

  protected List<WebElement> findElements(WebDriver driver, final By selector, final int waitSecs) {
    driver.manage().timeouts().implicitlyWait(waitSecs, TimeUnit.SECONDS);
    logger.debug("Is element present" + selector);
    try {
      return driver.findElements(selector);
    } finally {
      driver.manage().timeouts().implicitlyWait(implicitWaitTimeout / 1000, TimeUnit.SECONDS);
    }
  }
}
