// Stand-in for Jenkins' API.
package hudson.views;

import hudson.model.Describable;
import hudson.model.Descriptor;
import hudson.model.TopLevelItem;
import hudson.model.View;

import java.util.List;

import jenkins.model.Jenkins;

public abstract class ViewJobFilter implements Describable<ViewJobFilter> {

  public abstract List<TopLevelItem> filter(List<TopLevelItem> added, List<TopLevelItem> all, View filteringView);

  @SuppressWarnings("unchecked")
  @Override
  public Descriptor<ViewJobFilter> getDescriptor() {
    return Jenkins.getInstance().getDescriptorOrDie(getClass());
  }
}
