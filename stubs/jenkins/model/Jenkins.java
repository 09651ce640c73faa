// Stand-in for Jenkins' API.
package jenkins.model;

import com.cloudbees.hudson.plugins.folder.Folder;

import hudson.model.Describable;
import hudson.model.Descriptor;
import hudson.model.ItemGroup;
import hudson.model.ModifiableItemGroup;
import hudson.model.TopLevelItem;
import hudson.model.View;
import hudson.model.ViewGroup;
import hudson.security.SecurityRealm;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import org.acegisecurity.Authentication;
import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.GrantedAuthorityImpl;
import org.acegisecurity.context.SecurityContextHolder;
import org.acegisecurity.providers.anonymous.AnonymousAuthenticationToken;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

/**
 * The one host instance, held in memory.
 */
public class Jenkins implements ModifiableItemGroup<TopLevelItem>, ViewGroup {

  private static final Authentication ANONYMOUS = new AnonymousAuthenticationToken("anonymous", "anonymous",
      new GrantedAuthority[] {new GrantedAuthorityImpl("anonymous")});

  private static Jenkins theInstance;

  private final String rootUrl;
  private final List<Object> extensions = new ArrayList<>();
  private final List<TopLevelItem> items = new CopyOnWriteArrayList<>();
  private SecurityRealm securityRealm;

  public Jenkins(String rootUrl) throws IOException {
    this.rootUrl = rootUrl;
    // the host finds each plugin's extensions through the sisu index that its build wrote
    Enumeration<URL> indexes = Jenkins.class.getClassLoader().getResources("META-INF/sisu/javax.inject.Named");
    while (indexes.hasMoreElements()) {
      try (Scanner index = new Scanner(indexes.nextElement().openStream(), "UTF-8")) {
        while (index.hasNext()) {
          extensions.add(Class.forName(index.next()).getDeclaredConstructor().newInstance());
        }
      } catch (ReflectiveOperationException e) {
        throw new IOException("Cannot load extension", e);
      }
    }
    theInstance = this;
  }

  public static Jenkins getInstance() {
    return theInstance;
  }

  public static Jenkins getActiveInstance() {
    if (theInstance == null) {
      throw new IllegalStateException("Jenkins has not been started");
    }
    return theInstance;
  }

  public static Authentication getAuthentication() {
    Authentication a = SecurityContextHolder.getContext().getAuthentication();
    return a == null ? ANONYMOUS : a;
  }

  public String getRootUrl() {
    return rootUrl;
  }

  public SecurityRealm getSecurityRealm() {
    return securityRealm;
  }

  public void setSecurityRealm(SecurityRealm securityRealm) {
    this.securityRealm = securityRealm;
  }

  /**
   * Only sets the owner and saves; Jenkins also adds the view to its own view list.
   */
  public void addView(View v) throws IOException {
    v.setOwner(this);
    save();
  }

  @Override
  public Collection<TopLevelItem> getItems() {
    return items;
  }

  /**
   * Always appends a Folder named by the name parameter, with no checks; Jenkins picks the item
   * type from the request and checks the name.
   */
  @Override
  public TopLevelItem doCreateItem(StaplerRequest req, StaplerResponse rsp) throws IOException {
    Folder folder = new Folder(req.getParameter("name"));
    items.add(folder);
    return folder;
  }

  @Override
  public ItemGroup<? extends TopLevelItem> getItemGroup() {
    return this;
  }

  @Override
  public String getUrl() {
    return "";
  }

  @Override
  public void save() throws IOException {
    // the stand-in keeps its configuration in memory only
  }

  /**
   * Builds a new list in index order on each call; Jenkins returns an ExtensionList sorted by
   * ordinal.
   */
  public <T> List<T> getExtensionList(Class<T> type) {
    List<T> r = new ArrayList<>();
    for (Object e : extensions) {
      if (type.isInstance(e)) {
        r.add(type.cast(e));
      }
    }
    return r;
  }

  @SuppressWarnings("rawtypes")
  public Descriptor getDescriptorOrDie(Class<? extends Describable> type) {
    for (Descriptor<?> d : getExtensionList(Descriptor.class)) {
      if (d.clazz == type) {
        return d;
      }
    }
    throw new AssertionError(type + " is missing its descriptor");
  }
}
