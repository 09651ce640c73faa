// Stand-in for the CloudBees Folders plugin's API.
package com.cloudbees.hudson.plugins.folder;

import hudson.model.TopLevelItem;

public class Folder extends AbstractFolder<TopLevelItem> {

  public Folder(String name) {
    super(name);
  }
}
