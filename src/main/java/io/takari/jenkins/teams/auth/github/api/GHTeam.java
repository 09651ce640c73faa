/*
 * Team record bound from the /user/teams response. GithubAPI.getMyTeams groups these by their
 * organization's login, and getTeamRepos takes the id.
 */
package io.takari.jenkins.teams.auth.github.api;

import org.kohsuke.github.GHOrganization;

public class GHTeam {

  private String name;
  private String permission;
  private String slug;
  private int id;
  private GHOrganization organization;

  public String getName() {
    return name;
  }

  public String getSlug() {
    return slug;
  }

  public String getPermission() {
    return permission;
  }

  public int getId() {
    return id;
  }

  public GHOrganization getOrganization() {
    return organization;
  }
  
}
