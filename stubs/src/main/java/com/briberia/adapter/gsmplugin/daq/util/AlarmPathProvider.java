// Stands in for the platform's splitting of a data's alarm path into its elements (the last is the alarm's name) and their sort keys.
package com.briberia.adapter.gsmplugin.daq.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.briberia.monako.data.descriptor.DataDescriptor;

public final class AlarmPathProvider {
  private static final AlarmPathProvider INSTANCE = new AlarmPathProvider();

  /** The elements of a path and their sort keys (the elements in lower case), the same number of each. */
  public static final class PathObject {
    private final List<String> pathList = new ArrayList<String>();
    private final List<String> sortKeyList = new ArrayList<String>();

    public List<String> getPathList() {
      return pathList;
    }

    public List<String> getSortKeyList() {
      return sortKeyList;
    }
  }

  private AlarmPathProvider() {
  }

  public static AlarmPathProvider getInstance() {
    return INSTANCE;
  }

  public PathObject getPathArray(PathProvider provider, DataDescriptor desc) {
    PathObject path = new PathObject();
    for (String element : provider.getPath(desc, null).split("/")) {
      if (!element.isEmpty()) {
        path.pathList.add(element);
        path.sortKeyList.add(element.toLowerCase(Locale.ROOT));
      }
    }
    return path;
  }
}
