/*
 * Presents teams as a tree of Jenkins views. A RootView with no team sits at the top and builds a
 * NestedView for each team whose parent id equals the current view's team id, so the team
 * hierarchy becomes a chain of team/<id>/ URL segments. Each view lists the owner group's items
 * whose adapted access control contains the view's team. Nested views are built on demand while
 * Stapler resolves URLs, and they share the root's owner, descriptor, columns and form submission,
 * so configuration lives only on the root. Lookups go through Teams.current() and yield empty,
 * false or null while it is null.
 */
package io.takari.jenkins.teams.view;

import hudson.model.Descriptor;
import hudson.model.Failure;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.ModifiableItemGroup;
import hudson.model.TopLevelItem;
import hudson.model.View;
import hudson.model.ViewDescriptor;
import hudson.util.DescribableList;
import hudson.views.ListViewColumn;

import io.takari.jenkins.teams.Access;
import io.takari.jenkins.teams.Adapters;
import io.takari.jenkins.teams.IAccessControlled;
import io.takari.jenkins.teams.Messages;
import io.takari.jenkins.teams.Team;
import io.takari.jenkins.teams.Team.TeamID;
import io.takari.jenkins.teams.Teams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.servlet.ServletException;

import jenkins.model.ModelObjectWithContextMenu;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.StaplerFallback;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;

public abstract class TeamView extends View implements ModelObjectWithContextMenu, IAccessControlled {

  /**
   * Enclosing view, or null for the root and for views created directly by the root; only used to
   * prefix the display path.
   */
  private TeamView parent;

  private String name;

  /**
   * The slug becomes the View name used in URLs, while name is the human label kept separately.
   */
  protected TeamView(TeamView parent, String slug, String name) {
    super(slug);
    this.parent = parent;
    this.name = name;
  }

  /**
   * Reads the name passed to the View constructor, bypassing the getViewName override below that
   * builds the display path.
   */
  public String getSlug() {
    return super.getViewName();
  }

  public String getShortName() {
    return name;
  }

  @Override
  public String getViewName() {
    // If the parent's display name is "Core" and this view's short name is "Dev", the result is
    // "Core / Dev"; with no parent it is just "Dev".
    return (parent != null ? parent.getDisplayName() + " / " : "") + getShortName();
  }

  public abstract RootView getRootView();
  
  public abstract Team getViewTeam();

  protected abstract TeamView createNestedView(Team team);
  
  /**
   * Same child test as getViews, but it stops at the first match and does not check that the team
   * can be loaded.
   */
  public boolean hasViews() {
    Teams teams = Teams.current();
    if (teams == null) {
      return false;
    }
    
    Team team = getViewTeam();
    // The root has no team, so parent is null and only ids whose parent() is null match;
    // Objects.equals handles the null-to-null case.
    TeamID parent = team == null ? null : team.getId();
    
    for (TeamID teamId : teams.getAllTeams()) {
      if (Objects.equals(teamId.parent(), parent)) {
        return true;
      }
    }
    
    return false;
  }

  public List<TeamView> getViews() {
    Teams teams = Teams.current();
    if (teams == null) {
      return Collections.emptyList();
    }

    Team team = getViewTeam();
    TeamID parent = team == null ? null : team.getId();

    List<TeamView> views = new ArrayList<>();
    // An id whose team cannot be loaded contributes a null entry, because getView returns null for
    // it.
    for (TeamID teamId : teams.getAllTeams()) {
      if (Objects.equals(teamId.parent(), parent)) {
        views.add(getView(teams, teamId));
      }
    }
    return views;
  }
  
  protected TeamView getView(Teams teams, TeamID teamId) {
    Team t = teams.getTeam(teamId);
    if (t == null) {
      return null;
    }
    return createNestedView(t);
  }

  public View getTeam(String name) {
    Teams teams = Teams.current();
    if (teams == null) {
      return null;
    }
    Team team = getViewTeam();
    // The name is resolved relative to this view: a child id of this view's team, or a top-level
    // id at the root.
    TeamID teamId = teams.createTeamID(team == null ? null : team.getId(), name);
    return getView(teams, teamId);
  }

  /**
   * Stapler calls this for a URL segment with no other match, so a bare team id under a view
   * resolves the same way as team/<id>.
   */
  public Object getDynamic(String name, StaplerRequest req, StaplerResponse res) {
    return getTeam(name);
  }

  @Override
  public Collection<TopLevelItem> getItems() {
    // Only the owner group's direct items are checked; each one passes through contains.
    ItemGroup<? extends TopLevelItem> parent = getOwnerItemGroup();
    List<TopLevelItem> items = new ArrayList<>();
    for (TopLevelItem i : parent.getItems()) {
      if (contains(i)) {
        items.add(i);
      }
    }
    return items;
  }

  @Override
  public boolean contains(TopLevelItem item) {
    Teams teams = Teams.current();
    if (teams == null) {
      return false;
    }

    Team team = getViewTeam();
    TeamID parent = team == null ? null : team.getId();

    IAccessControlled ac = Adapters.adapt(item);
    // Items that adapt to no access control are left out; at the root the single-argument
    // containsTeams check is used instead of one scoped to a parent id.
    if (ac != null && (parent == null ? ac.containsTeams(teams) : ac.containsTeams(teams, parent))) {
      return true;
    }
    return false;
  }

  @Override
  public Item doCreateItem(StaplerRequest req, StaplerResponse rsp) throws IOException, ServletException {
    ItemGroup<? extends TopLevelItem> ig = getOwnerItemGroup();
    if (ig instanceof ModifiableItemGroup) {
      TopLevelItem item = ((ModifiableItemGroup<? extends TopLevelItem>) ig).doCreateItem(req, rsp);
      if (item != null) {
        owner.save();
      }
      return item;
    }

    return null;
  }

  @Override
  public ContextMenu doContextMenu(StaplerRequest request, StaplerResponse response) throws Exception {
    List<TeamView> views = getViews();
    if (views.isEmpty()) {
      // Returns no menu at all, rather than an empty one, when this view's team has no child
      // teams.
      return null;
    }
    ContextMenu cx = new ContextMenu();
    for (TeamView v : views) {
      // Each entry links to a child view and shows that team's avatar and short name.
      cx.add(new MenuItem(v.getAbsoluteUrl(), v.getViewTeam().getAvatarUrl(), v.getShortName()));
    }
    return cx;
  }

  @Override
  public boolean isAccessible(Teams teams, Access minimumAccess) {
    // everyone can view
    return true;
  }

  @Override
  public boolean containsTeams(Teams teams, TeamID... allowedTeamIds) {
    if (allowedTeamIds == null || allowedTeamIds.length == 0) {
      return true;
    }
    Team team = getViewTeam();
    if (team == null) {
      // no parent, all teams are accessible
      return true;
    }
    for (TeamID teamId : allowedTeamIds) {
      if (teamId != null && team.getId().isChildOf(teamId)) {
        return true;
      }
    }
    return false;
  }

  public static class RootView extends TeamView {

    /**
     * Owned by the root and handed to every nested view through getColumns.
     */
    private DescribableList<ListViewColumn, Descriptor<ListViewColumn>> columns;

    @DataBoundConstructor
    public RootView(String name) {
      super(null, name, name);
      initColumns();
    }

    /**
     * Deserialization does not run the constructor, so a saved view stored without columns gets
     * the default column list here.
     */
    private Object readResolve() {
      initColumns();
      return this;
    }

    protected void initColumns() {
      if (columns == null) {
        columns = new DescribableList<>(this, ListViewColumn.createDefaultInitialColumnList());
      }
    }

    @Override
    public DescribableList<ListViewColumn, Descriptor<ListViewColumn>> getColumns() {
      return columns;
    }

    @Override
    public RootView getRootView() {
      return this;
    }

    @Override
    public Team getViewTeam() {
      return null;
    }

    @Override
    protected TeamView createNestedView(Team team) {
      // A null parent keeps top-level team views from prefixing their names with the root's name.
      return new NestedView(null, team, getRootView());
    }

    @Override
    protected void submit(StaplerRequest req) throws IOException, ServletException, Descriptor.FormException {
      // Rebuilds the columns from the form's "columns" entry against every registered column
      // descriptor.
      JSONObject json = req.getSubmittedForm();
      if (columns == null) {
        columns = new DescribableList<>(this);
      }
      columns.rebuildHetero(req, json, ListViewColumn.all(), "columns");
    }

    @Named
    @Singleton
    public static class DescriptorImpl extends ViewDescriptor {

      @Override
      public String getDisplayName() {
        return Messages.TeamView_RootView_displayName();
      }

    }
  }

  public static class NestedView extends TeamView implements StaplerFallback {

    private Team team;

    private RootView root;

    public NestedView(TeamView parent, Team team, RootView root) {
      // The team id's own segment becomes the view name used in URLs, and the team's display name
      // becomes the short name.
      super(parent, team.getId().getId(), team.getDisplayName());

      // Sharing the root's owner makes getItems read the same item group and makes saves go
      // through the root's owner.
      this.owner = root.owner;
      this.team = team;
      this.root = root;
    }

    @Override
    public void rename(String newName) throws Failure, Descriptor.FormException {
      // prevent nested view renaming
    }

    @Override
    public ViewDescriptor getDescriptor() {
      return root.getDescriptor();
    }

    @Override
    public DescribableList<ListViewColumn, Descriptor<ListViewColumn>> getColumns() {
      return root.getColumns();
    }

    @Override
    public RootView getRootView() {
      return root;
    }
    
    @Override
    public Team getViewTeam() {
      return team;
    }

    @Override
    protected TeamView createNestedView(Team team) {
      return new NestedView(this, team, getRootView());
    }

    /**
     * Appends the team chain from the top ancestor down: if root.getUrl() is "view/Teams/" and
     * team b has parent a, the result is "view/Teams/team/a/team/b/".
     */
    public String getViewUrl() {
      StringBuilder sb = new StringBuilder();
      sb.append(root.getUrl());
      appendID(sb, team.getId());
      return sb.toString();
    }

    /**
     * Recurses to the parent first so that segments come out top-down.
     */
    private static void appendID(StringBuilder sb, TeamID id) {
      if (id.parent() != null) {
        appendID(sb, id.parent());
      }
      sb.append("team/").append(id.getId()).append("/");
    }

    @Override
    protected void submit(StaplerRequest req) throws IOException, ServletException, Descriptor.FormException {
      // Form submissions land on the root, which owns the shared columns.
      root.submit(req);
    }

    @Override
    public Object getStaplerFallback() {
      // delegate views to the root
      return root;
    }
  }
}
