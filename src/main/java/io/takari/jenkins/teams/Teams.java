package io.takari.jenkins.teams;

import hudson.security.SecurityRealm;

import io.takari.jenkins.teams.Team.TeamID;
import io.takari.jenkins.teams.auth.TeamsSecurityRealm;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import jenkins.model.Jenkins;

/**
 * The teams of the current user, in the order the provider gave them.
 */
public class Teams {

  private final Map<TeamID, Team> teams = new LinkedHashMap<>();

  public Teams(Collection<Team> teams) {
    for (Team t : teams) {
      this.teams.put(t.getId(), t);
    }
  }

  /**
   * Null when the security realm does not know about teams.
   */
  public static Teams current() {
    SecurityRealm realm = Jenkins.getActiveInstance().getSecurityRealm();
    if (realm instanceof TeamsSecurityRealm) {
      return ((TeamsSecurityRealm) realm).getProvider().getTeams();
    }
    return null;
  }

  public Collection<TeamID> getAllTeams() {
    return teams.keySet();
  }

  public Team getTeam(TeamID id) {
    return teams.get(id);
  }

  public TeamID createTeamID(TeamID parent, String id) {
    return new TeamID(parent, id);
  }

  /**
   * Parses "org" or "org/team".
   */
  public TeamID createTeamID(String path) {
    TeamID id = null;
    for (String segment : path.trim().split("/")) {
      id = createTeamID(id, segment.trim());
    }
    return id;
  }
}
