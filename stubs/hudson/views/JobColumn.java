// Stand-in for Jenkins' API.
package hudson.views;

import hudson.model.Descriptor;

import javax.inject.Named;
import javax.inject.Singleton;

import org.kohsuke.stapler.DataBoundConstructor;

public class JobColumn extends ListViewColumn {

  @DataBoundConstructor
  public JobColumn() {
  }

  @Named
  @Singleton
  public static class DescriptorImpl extends Descriptor<ListViewColumn> {

    @Override
    public String getDisplayName() {
      // Fixed English text, where Jenkins gives a localized name.
      return "Name";
    }
  }
}
