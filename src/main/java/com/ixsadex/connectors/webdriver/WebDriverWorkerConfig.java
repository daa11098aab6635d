package com.ixsadex.connectors.webdriver;

import com.ixsadex.connectors.http.HttpCredential;

import java.util.List;

/**
 * Settings of a {@link WebDriverWorker}. The defaults render a page without login or extra waits.
 */
public class WebDriverWorkerConfig {
  private List<HttpCredential> credentials;
  private long timeoutMs = 60000L;
  private long implicitlyWaitTimeoutMs = 0L;
  private long ajaxTimeoutMs = 30000L;
  private boolean diagnosticMode;
  private boolean jsEnabledAuth = true;
  private String dsId;
  private long extraPageLoadTimeMs;
  private long extraPageLoadDeltaChars;
  private boolean useRequestCounter;
  private long requestCounterMaxWaitSecs = 10000L;
  private long requestCounterMinWaitSecs = 1000L;

  /**
   * @return The login credentials; null or empty for no login.
   */
  public List<HttpCredential> getCredentials() {
    return credentials;
  }

  /**
   * @param credentials The login credentials; null or empty for no login.
   */
  public void setCredentials(List<HttpCredential> credentials) {
    this.credentials = credentials;
  }

  /**
   * @return How long one page request may take in milliseconds before the browser is quit.
   */
  public long getTimeoutMs() {
    return timeoutMs;
  }

  /**
   * @param timeoutMs How long one page request may take in milliseconds before the browser is quit.
   */
  public void setTimeoutMs(long timeoutMs) {
    this.timeoutMs = timeoutMs;
  }

  /**
   * @return The browser's implicit wait for elements in milliseconds.
   */
  public long getImplicitlyWaitTimeoutMs() {
    return implicitlyWaitTimeoutMs;
  }

  /**
   * @param implicitlyWaitTimeoutMs The browser's implicit wait for elements in milliseconds.
   */
  public void setImplicitlyWaitTimeoutMs(long implicitlyWaitTimeoutMs) {
    this.implicitlyWaitTimeoutMs = implicitlyWaitTimeoutMs;
  }

  /**
   * @return The timeout of the waits for document.readyState, in milliseconds, rounded down to whole seconds.
   */
  public long getAjaxTimeoutMs() {
    return ajaxTimeoutMs;
  }

  /**
   * @param ajaxTimeoutMs The timeout of the waits for document.readyState, in milliseconds, rounded down to whole
   * seconds.
   */
  public void setAjaxTimeoutMs(long ajaxTimeoutMs) {
    this.ajaxTimeoutMs = ajaxTimeoutMs;
  }

  /**
   * @return Whether to log each step and take screenshots of the login.
   */
  public boolean isDiagnosticMode() {
    return diagnosticMode;
  }

  /**
   * @param diagnosticMode Whether to log each step and take screenshots of the login.
   */
  public void setDiagnosticMode(boolean diagnosticMode) {
    this.diagnosticMode = diagnosticMode;
  }

  /**
   * @return True to log in through the browser's forms, false to put the cookie store's cookies into the browser.
   */
  public boolean isJsEnabledAuth() {
    return jsEnabledAuth;
  }

  /**
   * @param jsEnabledAuth True to log in through the browser's forms, false to put the cookie store's cookies into the browser.
   */
  public void setJsEnabledAuth(boolean jsEnabledAuth) {
    this.jsEnabledAuth = jsEnabledAuth;
  }

  /**
   * @return The data source id that begins screenshot file names.
   */
  public String getDsId() {
    return dsId;
  }

  /**
   * @param dsId The data source id that begins screenshot file names.
   */
  public void setDsId(String dsId) {
    this.dsId = dsId;
  }

  /**
   * @return Extra time in milliseconds given to a page after it has loaded; 0 for none.
   */
  public long getExtraPageLoadTimeMs() {
    return extraPageLoadTimeMs;
  }

  /**
   * @param extraPageLoadTimeMs Extra time in milliseconds given to a page after it has loaded; 0 for none.
   */
  public void setExtraPageLoadTimeMs(long extraPageLoadTimeMs) {
    this.extraPageLoadTimeMs = extraPageLoadTimeMs;
  }

  /**
   * @return The growth in bytes that ends the extra page load time early; 0 to wait it out.
   */
  public long getExtraPageLoadDeltaChars() {
    return extraPageLoadDeltaChars;
  }

  /**
   * @param extraPageLoadDeltaChars The growth in bytes that ends the extra page load time early; 0 to wait it out.
   */
  public void setExtraPageLoadDeltaChars(long extraPageLoadDeltaChars) {
    this.extraPageLoadDeltaChars = extraPageLoadDeltaChars;
  }

  /**
   * @return Whether to count the page's AJAX requests and wait for them, instead of document.readyState.
   */
  public boolean isUseRequestCounter() {
    return useRequestCounter;
  }

  /**
   * @param useRequestCounter Whether to count the page's AJAX requests and wait for them, instead of document.readyState.
   */
  public void setUseRequestCounter(boolean useRequestCounter) {
    this.useRequestCounter = useRequestCounter;
  }

  /**
   * @return The longest wait for AJAX requests, in milliseconds despite the name.
   */
  public long getRequestCounterMaxWaitSecs() {
    return requestCounterMaxWaitSecs;
  }

  /**
   * @param requestCounterMaxWaitSecs The longest wait for AJAX requests, in milliseconds despite the name.
   */
  public void setRequestCounterMaxWaitSecs(long requestCounterMaxWaitSecs) {
    this.requestCounterMaxWaitSecs = requestCounterMaxWaitSecs;
  }

  /**
   * @return The wait in milliseconds (despite the name) before no pending AJAX request ends the wait,
   * unless one was seen pending.
   */
  public long getRequestCounterMinWaitSecs() {
    return requestCounterMinWaitSecs;
  }

  /**
   * @param requestCounterMinWaitSecs The wait in milliseconds (despite the name) before no pending AJAX
   * request ends the wait, unless one was seen pending.
   */
  public void setRequestCounterMinWaitSecs(long requestCounterMinWaitSecs) {
    this.requestCounterMinWaitSecs = requestCounterMinWaitSecs;
  }
}
