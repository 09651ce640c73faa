// Stand-in for Jenkins' API.
package hudson.model;

public abstract class UserPropertyDescriptor extends Descriptor<UserProperty> {

  public abstract UserProperty newInstance(User user);
}
