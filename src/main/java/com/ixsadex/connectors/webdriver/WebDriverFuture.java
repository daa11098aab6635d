package com.ixsadex.connectors.webdriver;

import com.google.common.util.concurrent.AbstractFuture;

/**
 * A request handed to {@link WebDriverWorker#run(WebDriverFuture)}, and the future its caller waits on.
 */
public class WebDriverFuture extends AbstractFuture<WebDriverResult> {
  private final String url;
  private final String requestId;

  /**
   * @param url The page to render, or blank for a login-only request.
   * @param requestId The id of the request in the access log.
   */
  public WebDriverFuture(String url, String requestId) {
    this.url = url;
    this.requestId = requestId;
  }

  /**
   * @return The page to render, or blank for a login-only request.
   */
  public String getUrl() {
    return url;
  }

  /**
   * @return The id of the request in the access log.
   */
  public String getRequestId() {
    return requestId;
  }

  /**
   * Completes the request.
   * @param result The result.
   * @return Whether this call completed it.
   */
  @Override
  public boolean set(WebDriverResult result) {
    return super.set(result);
  }

  /**
   * Fails the request.
   * @param throwable The reason.
   * @return Whether this call completed it.
   */
  @Override
  public boolean setException(Throwable throwable) {
    return super.setException(throwable);
  }
}
