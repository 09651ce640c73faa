/*
 * Logs alice in, creates folders tagged with team paths and builds a root team view over them. It
 * then checks how views mirror her teams, which folders each view shows, context menus, item
 * creation, shared columns and the access checks. setUp creates the folders before the root view
 * and reaches acme and its devs child through the view's own lookups, so all fields belong to one
 * view tree.
 */
package io.takari.jenkins.teams.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import hudson.model.ItemGroup;
import hudson.model.TopLevelItem;
import hudson.model.ViewGroup;
import hudson.views.StatusColumn;

import io.takari.jenkins.teams.Access;
import io.takari.jenkins.teams.Team.TeamID;
import io.takari.jenkins.teams.Teams;
import io.takari.jenkins.teams.TeamsRule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jenkins.model.ModelObjectWithContextMenu.MenuItem;

import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * alice is in acme/devs, acme/ops and globex/qa.
 */
public class TeamViewTest {

  @Rule
  public TeamsRule r = new TeamsRule();

  private TeamView.RootView root;
  private TeamView acme;
  private TeamView.NestedView devs;
  private List<TopLevelItem> all;

  @Before
  public void setUp() throws Exception {
    r.login("alice", "alice-password");
    // The tags cover an exact team, a bare organization, a padded list with empty entries, a team
    // alice is not in, an empty string and, last, no property at all.
    r.folder("ci", "acme/devs");
    r.folder("web", "acme");
    r.folder("qa", " globex/qa , ,");
    r.folder("sales", "globex/sales");
    r.folder("none", "");
    r.folder("plain", null);
    all = new ArrayList<>(r.jenkins.getItems());
    root = new TeamView.RootView("teams");
    r.jenkins.addView(root);
    acme = (TeamView) root.getTeam("acme");
    // devs is reached by the URL-style lookup that getAbsoluteUrl later spells out as
    // team/acme/team/devs.
    devs = (TeamView.NestedView) acme.getDynamic("devs", null, null);
  }

  private static List<String> names(Iterable<?> objects) {
    List<String> names = new ArrayList<>();
    for (Object o : objects) {
      names.add(o instanceof TeamView ? ((TeamView) o).getShortName() : ((TopLevelItem) o).getName());
    }
    // Sorting makes the assertions independent of the order in which views or items come back.
    // sort(null) uses natural String order.
    names.sort(null);
    return names;
  }

  @Test
  public void nestedViewsFollowTheTeams() {
    assertEquals(Arrays.asList("acme", "globex"), names(root.getViews()));
    // Nested views show the team's display name, Developers or Operations, while the URL uses the
    // slug devs.
    assertEquals(Arrays.asList("Developers", "Operations"), names(acme.getViews()));
    assertTrue(acme.hasViews());
    assertFalse(devs.hasViews());
    assertNull(acme.getTeam("nobody"));
    assertNull(root.getDynamic("nobody", null, null));
    assertEquals("https://avatars.example/acme.png", acme.getViewTeam().getAvatarUrl());
    assertEquals("acme / Developers", devs.getDisplayName());
    assertEquals("http://localhost:8080/view/teams/team/acme/team/devs/", devs.getAbsoluteUrl());
  }

  @Test
  public void foldersShowInTheViewsOfTheirTeams() {
    // The root lists every folder whose tag names some team, so sales appears although alice is
    // not in globex/sales. The folders tagged empty or not tagged at all are left out.
    assertEquals(Arrays.asList("ci", "qa", "sales", "web"), names(root.getItems()));
    // acme covers its own tag and its child teams, so web (tagged acme) and ci (tagged acme/devs)
    // both show.
    assertEquals(Arrays.asList("ci", "web"), names(acme.getItems()));
    assertEquals(Arrays.asList("ci"), names(devs.getItems()));
    assertEquals(Arrays.asList("qa", "sales"), names(((TeamView) root.getTeam("globex")).getItems()));
    // ops shows nothing: containment only runs downward, and web is tagged with ops' parent acme.
    assertEquals(Collections.emptyList(), names(((TeamView) acme.getTeam("ops")).getItems()));
  }

  @Test
  public void contextMenuListsChildTeams() throws Exception {
    // The first menu entry is the devs child, linked by its absolute URL and drawn with the
    // organization's avatar.
    MenuItem item = acme.doContextMenu(null, null).items.get(0);
    assertEquals(Arrays.asList(devs.getAbsoluteUrl(), "https://avatars.example/acme.png", "Developers"),
        Arrays.asList(item.url, item.icon, item.displayName));
    // A view without child teams gives null, not an empty menu.
    assertNull(devs.doContextMenu(null, null));
  }

  @Test
  public void createItemThroughTeamView() throws Exception {
    int saves = r.saves;
    TopLevelItem item = (TopLevelItem) devs.doCreateItem(TeamsRule.request("new", null), null);
    assertTrue(r.jenkins.getItems().contains(item));
    // Creating an item through the nested view saves Jenkins exactly once.
    assertEquals(saves + 1, r.saves);
    TeamView.RootView fixed = new TeamView.RootView("fixed");
    // This owner's item group is a lambda over an empty list and not a modifiable group, so
    // creating an item through it gives null.
    fixed.setOwner(new ViewGroup() {

      @Override
      public ItemGroup<? extends TopLevelItem> getItemGroup() {
        return Collections::emptyList;
      }

      @Override
      public String getUrl() {
        return "";
      }

      @Override
      public void save() {
      }
    });
    assertNull(fixed.doCreateItem(TeamsRule.request("new", null), null));
  }

  @Test
  public void nestedViewsShareTheRootColumns() throws Exception {
    assertEquals(2, root.getColumns().size());
    // The form holds one column, named by its class.
    JSONObject form = new JSONObject().element("columns", new JSONObject().element("stapler-class", StatusColumn.class.getName()));
    // Submitting on the nested view changes the root's columns, because the nested view hands back
    // the root's list.
    devs.submit(TeamsRule.request(null, form));
    assertTrue(root.getColumns().get(0) instanceof StatusColumn);
    assertSame(root.getColumns(), devs.getColumns());
    // read back without columns
    Field columns = TeamView.RootView.class.getDeclaredField("columns");
    columns.setAccessible(true);
    columns.set(root, null);
    // readResolve is called by reflection, as deserialization would call it, and must restore the
    // two default columns when the field is null.
    Method readResolve = TeamView.RootView.class.getDeclaredMethod("readResolve");
    readResolve.setAccessible(true);
    readResolve.invoke(root);
    assertEquals(2, root.getColumns().size());
    // After that reset, submitting the one-column form again replaces the two defaults.
    root.submit(TeamsRule.request(null, form));
    assertEquals(1, root.getColumns().size());
  }

  @Test
  public void nestedViewKeepsItsNameAndFallsBackToTheRoot() throws Exception {
    // The rename leaves the slug as the team's, so the view's URL keeps following the team.
    devs.rename("other");
    assertEquals("devs", devs.getSlug());
    assertSame(root.getDescriptor(), devs.getDescriptor());
    assertSame(root, devs.getStaplerFallback());
  }

  @Test
  public void viewsContainTheirTeams() {
    Teams teams = Teams.current();
    TeamID acmeId = teams.createTeamID("acme");
    // The root view passes alice even at the highest level, ADMIN.
    assertTrue(root.isAccessible(teams, Access.ADMIN));
    assertTrue(devs.containsTeams(teams));
    assertTrue(root.containsTeams(teams, acmeId));
    // A null among the IDs is tolerated, and acme matches devs as its parent.
    assertTrue(devs.containsTeams(teams, null, acmeId));
    assertFalse(devs.containsTeams(teams, teams.createTeamID("globex")));
  }

  @Test
  public void jobFilterKeepsTheItemsOfItsTeam() {
    // The filter keeps ci (tagged acme/devs) and plain, which has no property at all. none (empty
    // tag) and the other teams' folders are dropped.
    assertEquals(Arrays.asList("ci", "plain"), names(new TeamViewJobFilter("acme/devs").filter(all, all, root)));
    r.jenkins.setSecurityRealm(null);
    // With no teams realm, Teams.current() is null and the filter returns its input unchanged.
    assertEquals(all, new TeamViewJobFilter("acme/devs").filter(all, all, root));
  }
}
