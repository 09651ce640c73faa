// Stand-in for Jenkins' API.
package hudson.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jenkins.model.Jenkins;

/**
 * Users are held in memory, for the Jenkins instance that made them.
 */
public class User {

  private static Jenkins jenkins;
  private static final Map<String, User> users = new HashMap<>();

  private final List<UserProperty> properties = new ArrayList<>();

  private User() {
    // as Jenkins does, every registered property descriptor may attach a property to a new user
    for (UserPropertyDescriptor d : Jenkins.getInstance().getExtensionList(UserPropertyDescriptor.class)) {
      UserProperty p = d.newInstance(this);
      if (p != null) {
        properties.add(p);
      }
    }
  }

  public static synchronized User get(String idOrFullName) {
    if (jenkins != Jenkins.getInstance()) {
      jenkins = Jenkins.getInstance();
      users.clear();
    }
    return users.computeIfAbsent(idOrFullName, id -> new User());
  }

  public synchronized <T extends UserProperty> T getProperty(Class<T> clazz) {
    for (UserProperty p : properties) {
      if (clazz.isInstance(p)) {
        return clazz.cast(p);
      }
    }
    return null;
  }

  public synchronized void addProperty(UserProperty p) throws IOException {
    properties.removeIf(old -> old.getClass() == p.getClass());
    properties.add(p);
  }
}
