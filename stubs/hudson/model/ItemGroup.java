// Stand-in for Jenkins' API: compiled beside the plugin, left out of its jar.
package hudson.model;

import java.util.Collection;

public interface ItemGroup<T extends Item> {

  Collection<T> getItems();
}
