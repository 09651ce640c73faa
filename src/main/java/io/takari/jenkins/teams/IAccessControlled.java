package io.takari.jenkins.teams;

import io.takari.jenkins.teams.Team.TeamID;

public interface IAccessControlled {

  boolean isAccessible(Teams teams, Access minimumAccess);

  /**
   * With no IDs, whether this object belongs to any team; else whether it belongs to one of them
   * or to one of their child teams.
   */
  boolean containsTeams(Teams teams, TeamID... teamIds);
}
