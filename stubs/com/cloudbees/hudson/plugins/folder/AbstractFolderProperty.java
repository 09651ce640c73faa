// Stand-in for the CloudBees Folders plugin's API: compiled beside the plugin, left out of its jar.
package com.cloudbees.hudson.plugins.folder;

import hudson.model.AbstractDescribableImpl;

public abstract class AbstractFolderProperty<C extends AbstractFolder<?>> extends AbstractDescribableImpl<AbstractFolderProperty<?>> {
}
