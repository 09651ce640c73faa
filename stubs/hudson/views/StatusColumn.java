// Stand-in for Jenkins' API.
package hudson.views;

import hudson.model.Descriptor;

import javax.inject.Named;
import javax.inject.Singleton;

import org.kohsuke.stapler.DataBoundConstructor;

public class StatusColumn extends ListViewColumn {

  @DataBoundConstructor
  public StatusColumn() {
  }

  @Named
  @Singleton
  public static class DescriptorImpl extends Descriptor<ListViewColumn> {

    @Override
    public String getDisplayName() {
      // Fixed English text, where Jenkins gives a localized name.
      return "Status";
    }
  }
}
