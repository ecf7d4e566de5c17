// Stands in for the platform's handler of bean URLs: the content of a URL is its bean, its stream the bean's stored XML.
package com.briberia.monako.dao;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import com.briberia.monako.data.bean.BeanClassEnum;

public class DaoUrlHandler extends URLStreamHandler {
  private static boolean installed;

  /** Makes every java.net.URL of the bean protocol open through this handler (once a JVM). */
  public static synchronized void install() {
    if (!installed) {
      URL.setURLStreamHandlerFactory(
          protocol -> DaoUrlEncoder.PROTOCOL.equals(protocol) ? new DaoUrlHandler() : null);
      installed = true;
    }
  }

  @Override
  protected URLConnection openConnection(URL url) {
    return new URLConnection(url) {
      @Override
      public void connect() {
        connected = true;
      }

      @Override
      public Object getContent() throws IOException {
        try {
          return dao().retrieve(uuid());
        } catch (NotFoundException e) {
          throw new FileNotFoundException(e.getMessage());
        }
      }

      @Override
      public InputStream getInputStream() throws IOException {
        try {
          return dao().getInputStream(uuid());
        } catch (NotFoundException e) {
          throw new FileNotFoundException(e.getMessage());
        }
      }

      private BeanDAO<?> dao() throws IOException {
        try {
          BeanClassEnum type = DaoUrlEncoder.getInstance().decodeBeanType(url);
          return DAOManager.getFactory().getBeanDAO(type);
        } catch (RuntimeException e) {
          throw new IOException("Cannot open " + url, e);
        }
      }

      private String uuid() {
        return DaoUrlEncoder.getInstance().decodeUuid(url);
      }
    };
  }
}
