// Stand-in for Jenkins' API.
package jenkins.model;

import java.util.ArrayList;
import java.util.List;

import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

public interface ModelObjectWithContextMenu {

  ContextMenu doContextMenu(StaplerRequest request, StaplerResponse response) throws Exception;

  class ContextMenu {

    public final List<MenuItem> items = new ArrayList<>();

    public ContextMenu add(MenuItem item) {
      items.add(item);
      return this;
    }
  }

  class MenuItem {

    public final String url;
    public final String icon;
    public final String displayName;

    public MenuItem(String url, String icon, String displayName) {
      // Stores the url as given; Jenkins resolves it against the current request's URI.
      this.url = url;
      this.icon = icon;
      this.displayName = displayName;
    }
  }
}
