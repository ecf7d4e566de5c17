// Stands in for the platform's bean URLs: <PROTOCOL>:/<table>/<uuid>, opened through DaoUrlHandler.
package com.briberia.monako.dao;

import java.net.MalformedURLException;
import java.net.URL;

import com.briberia.monako.data.bean.BeanClassEnum;

public final class DaoUrlEncoder {
  /** The protocol of the bean URLs. */
  public static final String PROTOCOL = "miranda.data.access";

  private static final DaoUrlEncoder instance = new DaoUrlEncoder();

  /** Makes the bean URLs known to java.net.URL. */
  private DaoUrlEncoder() {
    DaoUrlHandler.install();
  }

  public static DaoUrlEncoder getInstance() {
    return instance;
  }

  /** The URL of a bean; with an empty UUID the base of the table, ending in "/". */
  public URL encodeBeanUrl(BeanClassEnum type, String uuid) throws MalformedURLException {
    return new URL(PROTOCOL + ":/" + type.getTableName() + "/" + uuid);
  }

  /** The bean type named by the first path element; IllegalArgumentException for any other URL. */
  public BeanClassEnum decodeBeanType(URL url) {
    String path = path(url);
    int end = path.indexOf('/');
    return BeanClassEnum.valueOf((end < 0 ? path : path.substring(0, end)).toUpperCase());
  }

  /** The rest of the path after the table: the bean UUID, blank for a table base. */
  public String decodeUuid(URL url) {
    String path = path(url);
    int end = path.indexOf('/');
    return end < 0 ? "" : path.substring(end + 1);
  }

  private static String path(URL url) {
    if (!PROTOCOL.equals(url.getProtocol())) {
      throw new IllegalArgumentException("Not a bean URL: " + url);
    }
    String path = url.getPath();
    return path.startsWith("/") ? path.substring(1) : path;
  }
}
