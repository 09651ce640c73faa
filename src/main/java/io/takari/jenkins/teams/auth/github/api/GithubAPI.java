/*
 * Answers the organization, team, repository and OAuth authorization queries the teams code needs.
 * Simple lookups call the client's public methods. The rest build a fresh RequesterFacade per call
 * via retrieve(), set the method and parameters, and bind the JSON response to a type with
 * to(...). Listings are paged 100 per request through listObjects. The current user is fetched
 * once per instance and cached.
 */
package io.takari.jenkins.teams.auth.github.api;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.kohsuke.github.GHAuthorization;
import org.kohsuke.github.GHMyself;
import org.kohsuke.github.GHOrganization;
import org.kohsuke.github.GHRepository;
import org.kohsuke.github.GHUser;
import org.kohsuke.github.GitHub;

//Wraps GitHub and reaches its non-public request methods through RequesterFacade
public final class GithubAPI {

  private final String url;
  private final GitHub gh;

  /**
   * Filled lazily by getMyself. It is volatile so that the double-checked lock publishes a fully
   * built object to other threads.
   */
  private volatile GHMyself myself;

  public GithubAPI(String url, GitHub gh) {
    this.url = url;
    this.gh = gh;
  }

  public String getUrl() {
    return url;
  }

  public GHUser getUser(String login) throws IOException {
    try {
      // A login the endpoint does not know surfaces as FileNotFoundException and yields null, so
      // callers must check for null. Other IO errors propagate.
      return gh.getUser(login);
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  public GHOrganization getOrganization(String name) throws IOException {
    try {
      return gh.getOrganization(name);
    } catch (FileNotFoundException e) {
      return null;
    }
  }

  public GHMyself getMyself() throws IOException {
    if (myself == null) {
      synchronized (this) {
        if (myself == null) {
          myself = gh.getMyself();
        }
      }
    }
    return myself;
  }

  public Map<String, Set<GHTeam>> getMyTeams() throws IOException {
    Map<String, Set<GHTeam>> allMyTeams = new HashMap<String, Set<GHTeam>>();
    for (GHTeam team : retrieve().to("/user/teams", GHTeam[].class)) {
      // Teams a and b in org x and team c in org y give {x=[a,b], y=[c]}; each set keeps response
      // order.
      String orgLogin = team.getOrganization().getLogin();
      Set<GHTeam> teamsPerOrg = allMyTeams.get(orgLogin);
      if (teamsPerOrg == null) {
        teamsPerOrg = new LinkedHashSet<GHTeam>();
      }
      teamsPerOrg.add(team);
      allMyTeams.put(orgLogin, teamsPerOrg);
    }
    return allMyTeams;
  }

  public Map<String, GHOrganization> getMyOrganizations() throws IOException {
    return gh.getMyOrganizations();
  }

  public List<GHRepository> getMyRepositories() throws IOException {
    // Pages of 100 repositories are requested until the listing ends.
    return getMyself().listRepositories(100).asList();
  }

  public List<GHRepository> getTeamRepos(int teamId) {
    return listObjects(retrieve(), "/teams/" + teamId + "/repos", 100, GHRepository[].class).asList();
  }

  public boolean isOrgAdmin(String org, String user) {
    // role=admin limits the member listing to admins, so the user is an admin exactly when their
    // login appears. The login comparison is case-sensitive.
    List<GHAdmin> admins = listObjects(retrieve().with("role", "admin"), "/orgs/" + org + "/members", 100, GHAdmin[].class).asList();
    for (GHAdmin admin : admins) {
      if (admin.getLogin().equals(user)) {
        return true;
      }
    }
    return false;
  }

  public boolean isTeamMaintainer(int teamId, String user) {
    try {
      // Any IOException counts as not a maintainer, and only the exact role string "maintainer"
      // counts as one.
      GHMember m = retrieve().to("/teams/" + teamId + "/memberships/" + user, GHMember.class);
      return "maintainer".equals(m.getRole());
    } catch (IOException e) {
      return false;
    }
  }

  public GHAuthorization getAppAuth(String clientId, String oauthToken) throws IOException {
    // GithubTeamsProvider calls this on a client authenticated with the app's client ID and
    // secret.
    return retrieve().to("/applications/" + clientId + "/tokens/" + oauthToken, GHAuthorization.class);
  }

  public GHAuthorization createAuth(String clientId, String clientSecret, List<String> scopes, String note) throws IOException {
    // Sent as PUT with scopes, note and client secret as parameters. GithubTeamsProvider calls it
    // on a client authenticated with the user's name and password.
    return retrieve().method("PUT").with("scopes", scopes).with("note", note).with("client_secret", clientSecret)
        .to("/authorizations/clients/" + clientId, GHAuthorization.class);
  }

  public void deleteAuth(long id) throws IOException {
    retrieve().method("DELETE").to("/authorizations/" + id);
  }

  /**
   * Nothing is sent here. Each iterator() on the result calls asIterator afresh, so calling asList
   * twice issues the listing twice.
   */
  protected <T> PagedIterable<T> listObjects(final RequesterFacade req, final String url, int pageSize, final Class<T[]> clz) {
    return new PagedIterable<T>() {

      @SuppressWarnings("deprecation")
      @Override
      public PagedIterator<T> _iterator(int pageSize) {
        return new PagedIterator<T>(req.asIterator(url, clz, pageSize));
      }
    }.withPageSize(pageSize);
  }

  protected RequesterFacade retrieve() {
    // A new facade per request, so the method and parameters set for one call never carry into the
    // next.
    return new RequesterFacade(gh);
  }
}
