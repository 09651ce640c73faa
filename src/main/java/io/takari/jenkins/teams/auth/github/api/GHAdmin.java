package io.takari.jenkins.teams.auth.github.api;

/**
 * Bound from an organization members response; only the login is read.
 */
public class GHAdmin {

  protected String login;

  public String getLogin() {
    return login;
  }
}
