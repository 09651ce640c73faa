package io.takari.jenkins.teams;

import java.util.Objects;

/**
 * A GitHub organization (top level) or one of its teams.
 */
public class Team {

  private final TeamID id;
  private final String displayName;
  private final String avatarUrl;

  public Team(TeamID id, String displayName, String avatarUrl) {
    this.id = id;
    this.displayName = displayName;
    this.avatarUrl = avatarUrl;
  }

  public TeamID getId() {
    return id;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getAvatarUrl() {
    return avatarUrl;
  }

  /**
   * One segment of the team path: an organization's login, or a team's slug under it.
   */
  public static class TeamID {

    private final TeamID parent;
    private final String id;

    public TeamID(TeamID parent, String id) {
      this.parent = parent;
      this.id = id;
    }

    public TeamID parent() {
      return parent;
    }

    public String getId() {
      return id;
    }

    /**
     * True for this ID itself and for its descendants.
     */
    public boolean isChildOf(TeamID other) {
      for (TeamID t = this; t != null; t = t.parent) {
        if (t.equals(other)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof TeamID)) {
        return false;
      }
      TeamID other = (TeamID) o;
      return Objects.equals(parent, other.parent) && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
      return Objects.hash(parent, id);
    }

    @Override
    public String toString() {
      return parent == null ? id : parent + "/" + id;
    }
  }
}
