// Stand-in for Jenkins' API: compiled beside the plugin, left out of its jar.
package hudson.model;

public abstract class UserPropertyDescriptor extends Descriptor<UserProperty> {

  /**
   * Called when a user is made; null attaches nothing.
   */
  public abstract UserProperty newInstance(User user);
}
