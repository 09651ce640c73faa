// Stand-in for Jenkins' API: compiled beside the plugin, left out of its jar.
package hudson.util;

import hudson.model.Describable;
import hudson.model.Descriptor;
import hudson.model.Descriptor.FormException;
import hudson.model.Saveable;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest;

public class DescribableList<T extends Describable<T>, D extends Descriptor<T>> extends AbstractList<T> {

  private final Saveable owner;
  private final List<T> data = new CopyOnWriteArrayList<>();

  public DescribableList(Saveable owner) {
    this.owner = owner;
  }

  public DescribableList(Saveable owner, Collection<? extends T> initialList) {
    this(owner);
    data.addAll(initialList);
  }

  @Override
  public T get(int index) {
    return data.get(index);
  }

  @Override
  public int size() {
    return data.size();
  }

  @Override
  public void add(int index, T item) {
    data.add(index, item);
  }

  public <U extends T> U get(Class<U> type) {
    for (T t : data) {
      if (type.isInstance(t)) {
        return type.cast(t);
      }
    }
    return null;
  }

  /**
   * Replaces the contents with one instance per form entry under key, made by the descriptor whose
   * class the entry's "stapler-class" names; entries of unknown classes are skipped.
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
        if (d.clazz.getName().equals(json.optString("stapler-class"))) {
          items.add(d.newInstance(req, json));
        }
      }
    }
    data.clear();
    data.addAll(items);
    owner.save();
  }
}
