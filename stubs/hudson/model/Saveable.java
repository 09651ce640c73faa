// Stand-in for Jenkins' API.
package hudson.model;

import java.io.IOException;

public interface Saveable {

  void save() throws IOException;
}
