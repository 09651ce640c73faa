/*
 * Turns the GitHub API's team memberships into a flat Teams list. Each organization becomes one
 * top-level Team, followed by one Team per membership whose ID nests under it. Subclasses supply
 * the API client and URL, and any IOException while reading surfaces as an IllegalStateException.
 */
package io.takari.jenkins.teams.auth.github;

import io.takari.jenkins.teams.Team;
import io.takari.jenkins.teams.Team.TeamID;
import io.takari.jenkins.teams.Teams;
import io.takari.jenkins.teams.auth.TeamsProvider;
import io.takari.jenkins.teams.auth.github.api.GHTeam;
import io.takari.jenkins.teams.auth.github.api.GithubAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.kohsuke.github.GHOrganization;

/**
 * Reads the user's teams from GitHub: each organization at the top, its teams under it.
 */
public abstract class AbstractGithubTeamsProvider extends TeamsProvider {

  /**
   * The API reads organizations, team memberships and repositories, private ones included.
   */
  protected static final List<String> SCOPES = Collections.unmodifiableList(Arrays.asList("read:org", "repo"));

  private final String adminTeams;

  protected AbstractGithubTeamsProvider(String adminTeams) {
    this.adminTeams = adminTeams;
  }

  public String getAdminTeams() {
    return adminTeams;
  }

  public abstract String getUrl();

  protected abstract GithubAPI getGithubAPI() throws IOException;

  @Override
  public Teams getTeams() {
    try {
      List<Team> teams = new ArrayList<>();
      for (Set<GHTeam> orgTeams : getGithubAPI().getMyTeams().values()) {
        // The organization is taken from the first team of the set, so each set must be non-empty,
        // or next() throws NoSuchElementException.
        GHOrganization org = orgTeams.iterator().next().getOrganization();
        TeamID orgId = new TeamID(null, org.getLogin());
        teams.add(new Team(orgId, org.getLogin(), org.getAvatarUrl()));
        for (GHTeam team : orgTeams) {
          // The slug, not the display name, forms the ID, so paths read like acme/devs. Team
          // entries reuse their organization's avatar.
          teams.add(new Team(new TeamID(orgId, team.getSlug()), team.getName(), org.getAvatarUrl()));
        }
      }
      return new Teams(teams);
    } catch (IOException e) {
      throw new IllegalStateException("Error reading teams", e);
    }
  }
}
