// Stand-in for Jenkins' API.
package hudson.model;

public interface ViewGroup extends Saveable {

  ItemGroup<? extends TopLevelItem> getItemGroup();

  String getUrl();
}
