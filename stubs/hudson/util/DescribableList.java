// Stand-in for Jenkins' API.
package hudson.util;

import hudson.model.Describable;
import hudson.model.Descriptor;
import hudson.model.Descriptor.FormException;
import hudson.model.Saveable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest;

/**
 * Changes made through add or remove do not save the owner here, unlike Jenkins.
 */
public class DescribableList<T extends Describable<T>, D extends Descriptor<T>> extends CopyOnWriteArrayList<T> {

  private final Saveable owner;
  public DescribableList(Saveable owner) {
    this.owner = owner;
  }

  public DescribableList(Saveable owner, Collection<? extends T> initialList) {
    this(owner);
    addAll(initialList);
  }

  public <U extends T> U get(Class<U> type) {
    for (T t : this) {
      if (type.isInstance(t)) {
        return type.cast(t);
      }
    }
    return null;
  }

  /**
   * One instance per form entry under key, made by the descriptor of its "stapler-class".
   */
  public void rebuildHetero(StaplerRequest req, JSONObject formData, Collection<? extends Descriptor<T>> descriptors, String key)
      throws FormException, IOException {
    Object o = formData.opt(key);
    JSONArray entries = o instanceof JSONArray ? (JSONArray) o : new JSONArray();
    if (o instanceof JSONObject) {
      entries.add(o);
    }
    List<T> items = new ArrayList<>();
    for (Object entry : entries) {
      JSONObject json = (JSONObject) entry;
      for (Descriptor<T> d : descriptors) {
        // Only stapler-class selects the descriptor; Jenkins also reads kind and $class.
        if (d.clazz.getName().equals(json.optString("stapler-class"))) {
          items.add(d.newInstance(req, json));
        }
      }
    }
    clear();
    addAll(items);
    owner.save();
  }
}
