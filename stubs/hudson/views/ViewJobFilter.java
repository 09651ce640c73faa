// Stand-in for Jenkins' API.
package hudson.views;

import hudson.model.AbstractDescribableImpl;
import hudson.model.TopLevelItem;
import hudson.model.View;

import java.util.List;

public abstract class ViewJobFilter extends AbstractDescribableImpl<ViewJobFilter> {

  public abstract List<TopLevelItem> filter(List<TopLevelItem> added, List<TopLevelItem> all, View filteringView);
}
