// Stand-in for Jenkins' API.
package hudson.model;

import jenkins.model.Jenkins;

public abstract class UserProperty implements Describable<UserProperty> {

  @Override
  public UserPropertyDescriptor getDescriptor() {
    return (UserPropertyDescriptor) Jenkins.getInstance().getDescriptorOrDie(getClass());
  }
}
