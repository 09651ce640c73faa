// Stand-in for Jenkins' API: compiled beside the plugin, left out of its jar.
package hudson.model;

import java.io.IOException;

public interface Saveable {

  void save() throws IOException;
}
