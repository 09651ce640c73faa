// Stand-in for Jenkins' API: compiled beside the plugin, left out of its jar.
package hudson.model;

public interface Describable<T extends Describable<T>> {

  Descriptor<T> getDescriptor();
}
