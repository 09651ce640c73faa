// Stand-in for Jenkins' API.
package hudson.views;

import hudson.model.AbstractDescribableImpl;
import hudson.model.Descriptor;
import hudson.model.Descriptor.FormException;

import java.util.ArrayList;
import java.util.List;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

public abstract class ListViewColumn extends AbstractDescribableImpl<ListViewColumn> {

  @SuppressWarnings("unchecked")
  public static List<Descriptor<ListViewColumn>> all() {
    List<Descriptor<ListViewColumn>> r = new ArrayList<>();
    for (Descriptor<?> d : Jenkins.getInstance().getExtensionList(Descriptor.class)) {
      if (ListViewColumn.class.isAssignableFrom(d.clazz)) {
        r.add((Descriptor<ListViewColumn>) d);
      }
    }
    return r;
  }

  /**
   * Makes one column from every column descriptor, in registry order; Jenkins skips descriptors
   * that are not shown by default.
   */
  public static List<ListViewColumn> createDefaultInitialColumnList() {
    List<ListViewColumn> r = new ArrayList<>();
    for (Descriptor<ListViewColumn> d : all()) {
      try {
        r.add(d.newInstance(null, new JSONObject()));
      } catch (FormException e) {
        throw new IllegalStateException(e);
      }
    }
    return r;
  }
}
