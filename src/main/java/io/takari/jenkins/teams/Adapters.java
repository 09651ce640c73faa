/*
 * Maps any Jenkins object to the team checks that decide whether it is shown. An object that
 * already implements IAccessControlled is returned as is, and a folder carrying a
 * TeamFolderProperty is wrapped in FolderTeams. FolderTeams keeps only the raw property string and
 * parses it again against the caller's Teams on every check, so nothing parsed is kept between
 * calls.
 */
package io.takari.jenkins.teams;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;

import io.takari.jenkins.teams.Team.TeamID;
import io.takari.jenkins.teams.view.TeamFolderProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Gives the team access control of Jenkins objects: team views are their own, folders take it from
 * their TeamFolderProperty.
 */
public final class Adapters {

  private Adapters() {
  }

  /**
   * Null for objects that no team controls.
   */
  public static IAccessControlled adapt(Object o) {
    // This is checked before the folder case, so an object that implements IAccessControlled
    // itself uses its own checks even if it also holds the property.
    if (o instanceof IAccessControlled) {
      return (IAccessControlled) o;
    }
    if (o instanceof AbstractFolder) {
      TeamFolderProperty p = ((AbstractFolder<?>) o).getProperties().get(TeamFolderProperty.class);
      if (p != null) {
        return new FolderTeams(p.getTeams());
      }
    }
    return null;
  }

  private static final class FolderTeams implements IAccessControlled {

    private final String teams;

    FolderTeams(String teams) {
      this.teams = teams;
    }

    /**
     * The property keeps the string as bound, so its comma-separated paths are parsed here.
     */
    private List<TeamID> folderTeams(Teams userTeams) {
      List<TeamID> ids = new ArrayList<>();
      // defaultString turns a null value into an empty string. split treats adjacent commas as
      // one, and the blank check drops tokens that are only spaces, so " globex/qa , ," yields
      // only globex/qa, which createTeamID then trims.
      for (String path : StringUtils.split(StringUtils.defaultString(teams), ',')) {
        if (StringUtils.isNotBlank(path)) {
          ids.add(userTeams.createTeamID(path));
        }
      }
      return ids;
    }

    @Override
    public boolean isAccessible(Teams userTeams, Access minimumAccess) {
      List<TeamID> folderTeams = folderTeams(userTeams);
      for (TeamID userTeam : userTeams.getAllTeams()) {
        for (TeamID folderTeam : folderTeams) {
          // isChildOf also holds for equal IDs, so a user whose teams include acme/devs passes for
          // a folder tagged acme/devs or acme.
          if (userTeam.isChildOf(folderTeam)) {
            return true;
          }
        }
      }
      return false;
    }

    @Override
    public boolean containsTeams(Teams userTeams, TeamID... teamIds) {
      List<TeamID> folderTeams = folderTeams(userTeams);
      if (teamIds.length == 0) {
        return !folderTeams.isEmpty();
      }
      for (TeamID folderTeam : folderTeams) {
        for (TeamID id : teamIds) {
          // Here the direction is reversed: the folder's team must lie under the asked ID, so
          // asking for acme matches a folder tagged acme/devs. Null IDs are skipped.
          if (id != null && folderTeam.isChildOf(id)) {
            return true;
          }
        }
      }
      return false;
    }
  }
}
