package com.ixsadex.connectors.http;

import java.util.List;
import java.util.Map;

/**
 * The credentials of one login site: where its login page is and what the smart form login fills in.
 */
public class HttpCredential {
  private Long ttl;
  private String loginLink;
  private String host;
  private int port = 80;
  private String action;
  private List<Map<String, String>> multiFormParams;

  /**
   * @return How long a login lasts in milliseconds, or null when it never expires.
   */
  public Long getTTL() {
    return ttl;
  }

  /**
   * @param ttl How long a login lasts in milliseconds, or null when it never expires.
   */
  public void setTTL(Long ttl) {
    this.ttl = ttl;
  }

  /**
   * @return The URL of the login page, or null to use the host and port.
   */
  public String getLoginLink() {
    return loginLink;
  }

  /**
   * @param loginLink The URL of the login page, or null to use the host and port.
   */
  public void setLoginLink(String loginLink) {
    this.loginLink = loginLink;
  }

  /**
   * @return The host of the login site.
   */
  public String getHost() {
    return host;
  }

  /**
   * @param host The host of the login site.
   */
  public void setHost(String host) {
    this.host = host;
  }

  /**
   * @return The port of the login site; 443 means https.
   */
  public int getPort() {
    return port;
  }

  /**
   * @param port The port of the login site; 443 means https.
   */
  public void setPort(int port) {
    this.port = port;
  }

  /**
   * @return The action of the login form, as named in logs.
   */
  public String getAction() {
    return action;
  }

  /**
   * @param action The action of the login form, as named in logs.
   */
  public void setAction(String action) {
    this.action = action;
  }

  /**
   * @return One map a login step: field (name or locator prefix) to value, in the order given.
   */
  public List<Map<String, String>> getMultiFormParams() {
    return multiFormParams;
  }

  /**
   * @param multiFormParams One map a login step: field (name or locator prefix) to value, in the order given.
   */
  public void setMultiFormParams(List<Map<String, String>> multiFormParams) {
    this.multiFormParams = multiFormParams;
  }
}
