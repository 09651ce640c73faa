// The start: does Jenkins' part, and only that, against the GitHub stand-in. It creates the
// plugin's classes and calls them as Jenkins would, and prints what Jenkins would show.
// Arguments: data file, user, password, then name=teams for each folder to create.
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
import java.util.List;

import jenkins.model.Jenkins;
import jenkins.model.ModelObjectWithContextMenu.ContextMenu;
import jenkins.model.ModelObjectWithContextMenu.MenuItem;

import org.acegisecurity.AuthenticationException;
import org.kohsuke.stapler.StaplerRequest;

public class Example {

  public static void main(String[] args) throws Exception {
    File data = new File(args[0]);
    GitHubServer github = new GitHubServer(data, 0);
    github.start();
    try {
      JsonNode app = new ObjectMapper().readTree(data).path("apps").get(0);
      Jenkins jenkins = new Jenkins("http://localhost:8080/");
      TeamsSecurityRealm realm = new TeamsSecurityRealm(new GithubTeamsProvider(github.getUrl(), app.path("client_id").asText(),
          app.path("client_secret").asText(), ""));
      jenkins.setSecurityRealm(realm);
      try {
        realm.login(args[1], args[2]);
      } catch (AuthenticationException e) {
        System.out.println("Login failed: " + e.getMessage());
        System.exit(1);
      }
      for (int i = 3; i < args.length; i++) {
        String[] folder = args[i].split("=", 2);
        Folder f = (Folder) jenkins.doCreateItem(request(folder[0]), null);
        f.addProperty(new TeamFolderProperty(folder[1]));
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
    System.out.println(indent + view.getDisplayName() + " <" + view.getAbsoluteUrl() + ">");
    System.out.println(indent + "  items: " + names(view.getItems()));
    ContextMenu menu = view.doContextMenu(null, null);
    for (MenuItem item : menu == null ? new ArrayList<MenuItem>() : menu.items) {
      System.out.println(indent + "  menu: " + item.displayName + " <" + item.url + "> " + item.icon);
    }
    for (TeamView child : view.getViews()) {
      print(child, indent + "  ");
    }
  }

  private static List<String> names(Iterable<? extends TopLevelItem> items) {
    List<String> names = new ArrayList<>();
    items.forEach(i -> names.add(i.getName()));
    return names;
  }

  /** The request of Jenkins' new item form, which names the item. */
  private static StaplerRequest request(String name) {
    return (StaplerRequest) Proxy.newProxyInstance(Example.class.getClassLoader(), new Class<?>[] {StaplerRequest.class},
        (proxy, method, args) -> method.getName().equals("getParameter") && args[0].equals("name") ? name : null);
  }
}
