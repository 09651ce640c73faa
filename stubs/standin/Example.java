// The start: does Jenkins' part against the GitHub stand-in and prints what Jenkins would show.
// Arguments: data file, user, password, then name=teams for each folder.
package standin;

import com.cloudbees.hudson.plugins.folder.Folder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import hudson.model.TopLevelItem;

import io.takari.jenkins.teams.Team.TeamID;
import io.takari.jenkins.teams.Teams;
import io.takari.jenkins.teams.auth.TeamsSecurityRealm;
import io.takari.jenkins.teams.auth.github.GithubTeamsProvider;
import io.takari.jenkins.teams.view.TeamFolderProperty;
import io.takari.jenkins.teams.view.TeamView;
import io.takari.jenkins.teams.view.TeamViewJobFilter;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;
import jenkins.model.ModelObjectWithContextMenu.ContextMenu;
import jenkins.model.ModelObjectWithContextMenu.MenuItem;

import org.acegisecurity.AuthenticationException;
import org.kohsuke.stapler.StaplerRequest;

public class Example {

  public static void main(String[] args) throws Exception {
    GitHubServer github = new GitHubServer(new File(args[0]), 0);
    github.start();
    try {
      JsonNode app = new ObjectMapper().readTree(new File(args[0])).path("apps").get(0);
      Jenkins jenkins = new Jenkins("http://localhost:8080/");
      TeamsSecurityRealm realm = new TeamsSecurityRealm(
          new GithubTeamsProvider(github.getUrl(), app.path("client_id").asText(), app.path("client_secret").asText(), ""));
      jenkins.setSecurityRealm(realm);
      try {
        realm.login(args[1], args[2]);
      } catch (AuthenticationException e) {
        System.out.println("Login failed: " + e.getMessage());
        System.exit(1);
      }
      for (int i = 3; i < args.length; i++) {
        String[] folder = args[i].split("=", 2);
        // Every method of this proxy, getParameter included, returns the folder name, and
        // doCreateItem gets a null response; a Stapler request answers each parameter by its own
        // name.
        StaplerRequest req = (StaplerRequest) Proxy.newProxyInstance(Example.class.getClassLoader(),
            new Class<?>[] {StaplerRequest.class}, (proxy, method, a) -> folder[0]);
        ((Folder) jenkins.doCreateItem(req, null)).addProperty(new TeamFolderProperty(folder[1]));
      }
      TeamView.RootView root = new TeamView.RootView("teams");
      jenkins.addView(root);
      print(root, "");
      List<TopLevelItem> all = new ArrayList<>(jenkins.getItems());
      for (TeamID team : Teams.current().getAllTeams()) {
        System.out.println("job filter " + team + ": " + names(new TeamViewJobFilter(team.toString()).filter(all, all, root)));
      }
    } finally {
      github.stop();
    }
  }

  private static void print(TeamView view, String indent) throws Exception {
    System.out.println(indent + view.getDisplayName() + " <" + view.getAbsoluteUrl() + "> items: " + names(view.getItems()));
    ContextMenu menu = view.doContextMenu(null, null);
    for (MenuItem item : menu == null ? new ArrayList<MenuItem>() : menu.items) {
      System.out.println(indent + "  menu: " + item.displayName + " <" + item.url + "> " + item.icon);
    }
    for (TeamView child : view.getViews()) {
      print(child, indent + "  ");
    }
  }

  private static List<String> names(Collection<? extends TopLevelItem> items) {
    return items.stream().map(TopLevelItem::getName).collect(Collectors.toList());
  }
}
