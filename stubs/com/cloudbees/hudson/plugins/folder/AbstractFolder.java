// Stand-in for the CloudBees Folders plugin's API.
package com.cloudbees.hudson.plugins.folder;

import hudson.model.Saveable;
import hudson.model.TopLevelItem;
import hudson.util.DescribableList;

import java.io.IOException;

public abstract class AbstractFolder<I extends TopLevelItem> implements TopLevelItem, Saveable {

  private final String name;

  private final DescribableList<AbstractFolderProperty<?>, AbstractFolderPropertyDescriptor> properties = new DescribableList<>(this);

  /**
   * The Folders plugin's constructor also takes the parent item group; this stub takes only the
   * name.
   */
  protected AbstractFolder(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  public DescribableList<AbstractFolderProperty<?>, AbstractFolderPropertyDescriptor> getProperties() {
    return properties;
  }

  public void addProperty(AbstractFolderProperty<?> p) throws IOException {
    properties.add(p);
    save();
  }

  @Override
  public void save() throws IOException {
    // the stand-in keeps its configuration in memory only
  }
}
