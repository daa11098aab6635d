package com.ixsadex.connectors.webdriver.example;

import com.ixsadex.connectors.http.HttpCredential;
import com.ixsadex.connectors.webdriver.ChromiumWebDriverWorker;
import com.ixsadex.connectors.webdriver.WebDriverFuture;
import com.ixsadex.connectors.webdriver.WebDriverWorker;
import com.ixsadex.connectors.webdriver.WebDriverWorkerConfig;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * Renders a URL in headless Chromium and prints its HTML; given a login link and field=value pairs,
 * logs in first and prints the cookies that reached the cookie store.
 * Usage: ChromiumExample URL [LOGIN_LINK FIELD=VALUE...]
 */
public class ChromiumExample {
  public static void main(String[] args) throws Exception {
    // The access log lies two folders above var.dir, which must exist.
    System.setProperty("var.dir", System.getProperty("var.dir", "target/run/var"));
    new File(System.getProperty("var.dir")).mkdirs();

    WebDriverWorkerConfig config = new WebDriverWorkerConfig();
    if (args.length > 1) {
      Map<String, String> fields = new LinkedHashMap<>();
      for (int i = 2; i < args.length; i++) {
        String[] field = args[i].split("=", 2);
        fields.put(field[0], field[1]);
      }
      HttpCredential credential = new HttpCredential();
      credential.setLoginLink(args[1]);
      credential.setMultiFormParams(Collections.singletonList(fields));
      config.setCredentials(Collections.singletonList(credential));
    }
    BasicCookieStore cookieStore = new BasicCookieStore();
    WebDriverWorker worker = new ChromiumWebDriverWorker(config, cookieStore);
    try {
      if (args.length > 1) {
        WebDriverFuture login = new WebDriverFuture(null, "login");
        worker.run(login);
        login.get(2, TimeUnit.MINUTES);
        cookieStore.getCookies().forEach(System.out::println);
      }
      WebDriverFuture page = new WebDriverFuture(args[0], "example");
      worker.run(page);
      System.out.println(page.get(2, TimeUnit.MINUTES).getHtml());
    } finally {
      worker.stop();
    }
    // The worker's pool threads are no daemons and idle for a minute before they end.
    System.exit(0);
  }
}
