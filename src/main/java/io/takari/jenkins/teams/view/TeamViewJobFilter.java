/*
 * Filters a view's job list by team: from the items the view has already added, it keeps those
 * whose adapted access control contains the configured team, plus every item that adapts to
 * nothing. When Teams.current() is null the added list is returned unchanged, and the all list and
 * filtering view are not consulted.
 */
package io.takari.jenkins.teams.view;

import hudson.model.Descriptor;
import hudson.model.TopLevelItem;
import hudson.model.View;
import hudson.views.ViewJobFilter;

import io.takari.jenkins.teams.Adapters;
import io.takari.jenkins.teams.IAccessControlled;
import io.takari.jenkins.teams.Messages;
import io.takari.jenkins.teams.Teams;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.kohsuke.stapler.DataBoundConstructor;

public class TeamViewJobFilter extends ViewJobFilter {

  /**
   * Team name as entered in the filter's configuration, turned into an id only while filtering.
   */
  private String team;

  @DataBoundConstructor
  public TeamViewJobFilter(String team) {
    this.team = team;
  }

  public String getTeam() {
    return team;
  }

  @Override
  public List<TopLevelItem> filter(List<TopLevelItem> added, List<TopLevelItem> all, View filteringView) {
    Teams teams = Teams.current();
    if (teams == null) {
      return added;
    }

    List<TopLevelItem> items = new ArrayList<>();
    for (TopLevelItem item : added) {

      IAccessControlled ac = Adapters.adapt(item);
      // The id is built with no parent, once per item; items without access control pass rather
      // than being dropped.
      if (ac == null || ac.containsTeams(teams, teams.createTeamID(team))) {
        items.add(item);
      }
    }

    return items;
  }

  @Named
  @Singleton
  public static final class DescriptorImpl extends Descriptor<ViewJobFilter> {

    @Override
    public String getDisplayName() {
      return Messages.TeamViewJobFilter_displayName();
    }
  }

}
