/*
 * Holds the membership role that GithubAPI.isTeamMaintainer compares with "maintainer".
 */
package io.takari.jenkins.teams.auth.github.api;

public class GHMember {

  protected String role;

  public String getRole() {
    return role;
  }
}
