// Stand-in for Jenkins' API: compiled beside the plugin, left out of its jar.
package hudson.model;

public interface ViewGroup extends Saveable {

  ItemGroup<? extends TopLevelItem> getItemGroup();

  String getUrl();
}
