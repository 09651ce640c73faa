package io.takari.jenkins.teams.auth;

import hudson.model.AbstractDescribableImpl;

import io.takari.jenkins.teams.Teams;

/**
 * Source of the users' teams, told of each login by the security realm.
 */
public abstract class TeamsProvider extends AbstractDescribableImpl<TeamsProvider> {

  /**
   * An IllegalStateException fails the login.
   */
  public abstract void onLogin(String username, String password);

  /**
   * The teams of the current user.
   */
  public abstract Teams getTeams();
}
