package com.ixsadex.connectors.webdriver;

/**
 * What a {@link WebDriverWorker} returns for a request: the page's HTML as its scripts left it.
 */
public class WebDriverResult {
  private final String html;

  /**
   * An empty result, for a login-only request.
   */
  public WebDriverResult() {
    this("");
  }

  /**
   * @param html The rendered page's HTML.
   */
  public WebDriverResult(String html) {
    this.html = html;
  }

  /**
   * @return The rendered page's HTML; empty for a login-only request.
   */
  public String getHtml() {
    return html;
  }
}
