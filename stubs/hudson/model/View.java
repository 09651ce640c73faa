// Stand-in for Jenkins' API.
package hudson.model;

import hudson.model.Descriptor.FormException;
import hudson.views.ListViewColumn;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

public abstract class View implements Describable<View>, Saveable {

  protected ViewGroup owner;

  protected String name;

  protected View(String name) {
    this.name = name;
  }

  public String getViewName() {
    return name;
  }

  public String getDisplayName() {
    return getViewName();
  }

  public void setOwner(ViewGroup owner) {
    this.owner = owner;
  }

  public String getViewUrl() {
    return owner.getUrl() + "view/" + getViewName() + "/";
  }

  public String getUrl() {
    return getViewUrl();
  }

  public String getAbsoluteUrl() {
    return Jenkins.getInstance().getRootUrl() + getUrl();
  }

  public ItemGroup<? extends TopLevelItem> getOwnerItemGroup() {
    return owner.getItemGroup();
  }

  @Override
  public ViewDescriptor getDescriptor() {
    return (ViewDescriptor) Jenkins.getInstance().getDescriptorOrDie(getClass());
  }

  public Iterable<? extends ListViewColumn> getColumns() {
    return ListViewColumn.createDefaultInitialColumnList();
  }

  /**
   * Sets the name without checks; Jenkins also validates it and rejects a name that another view
   * of the same owner already has.
   */
  public void rename(String newName) throws Failure, FormException {
    name = newName;
  }

  @Override
  public void save() throws IOException {
    if (owner != null) {
      owner.save();
    }
  }

  public abstract Collection<TopLevelItem> getItems();

  public abstract boolean contains(TopLevelItem item);

  public abstract Item doCreateItem(StaplerRequest req, StaplerResponse rsp) throws IOException, ServletException;

  protected abstract void submit(StaplerRequest req) throws IOException, ServletException, FormException;
}
