// Stand-in for Jenkins' API.
package hudson.model;

import jenkins.model.Jenkins;

public abstract class AbstractDescribableImpl<T extends AbstractDescribableImpl<T>> implements Describable<T> {

  @SuppressWarnings("unchecked")
  @Override
  public Descriptor<T> getDescriptor() {
    return Jenkins.getInstance().getDescriptorOrDie(getClass());
  }
}
