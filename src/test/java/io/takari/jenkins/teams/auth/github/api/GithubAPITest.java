/*
 * Exercises GithubAPI against the local GitHub server, using a client built from the token that
 * alice's login stored. Expected lists of three or more items, such as alice's six repositories,
 * can only come back whole if the calls read every page. The last test drives PagedIterable with a
 * hand-built page sequence and does not use the server.
 */
package io.takari.jenkins.teams.auth.github.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.takari.jenkins.teams.TeamsRule;
import io.takari.jenkins.teams.auth.github.GithubTokenUserProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.kohsuke.github.GHRepository;
import org.kohsuke.github.GitHubBuilder;

/**
 * The stand-in's pages hold two items at most.
 */
public class GithubAPITest {

  @Rule
  public TeamsRule r = new TeamsRule();

  private GithubAPI api;

  @Before
  public void login() throws Exception {
    r.login("alice", "alice-password");
    String token = GithubTokenUserProperty.getToken("alice");
    // GithubAPI takes both the server URL and a ready GitHub client, built here for the same
    // endpoint with alice's token.
    api = new GithubAPI(r.github.getUrl(), new GitHubBuilder().withEndpoint(r.github.getUrl()).withOAuthToken(token, "alice").build());
  }

  @Test
  public void lookupsGiveNullForUnknownNames() throws Exception {
    assertEquals("bob", api.getUser("bob").getLogin());
    assertNull(api.getUser("nobody"));
    assertEquals("https://avatars.example/acme.png", api.getOrganization("acme").getAvatarUrl());
    assertNull(api.getOrganization("nobody"));
    assertEquals("alice", api.getMyself().getLogin());
  }

  @Test
  public void myTeamsOrganizationsAndRepositories() throws Exception {
    // The keys are compared as sorted sets because the map's key order is not asserted.
    assertEquals(new TreeSet<>(Arrays.asList("acme", "globex")), new TreeSet<>(api.getMyTeams().keySet()));
    // Each team is rendered as slug:id, which ties id 1 to devs and id 2 to ops for the calls
    // below.
    assertEquals(Arrays.asList("devs:1", "ops:2"),
        api.getMyTeams().get("acme").stream().map(t -> t.getSlug() + ":" + t.getId()).collect(Collectors.toList()));
    assertEquals(api.getMyTeams().keySet(), api.getMyOrganizations().keySet());
    // Unlike the team map's keys, this list is compared in order.
    assertEquals(Arrays.asList("alice/notes", "acme/api", "acme/web", "acme/docs", "acme/infra", "globex/tests"),
        names(api.getMyRepositories()));
  }

  @Test
  public void teamAndOrganizationCallsReadEveryPage() {
    // Team 1 is devs, and its three repositories span two pages.
    assertEquals(Arrays.asList("acme/api", "acme/web", "acme/docs"), names(api.getTeamRepos(1)));
    // The admin and maintainer checks must give false, not throw, for bob and erin.
    assertTrue(api.isOrgAdmin("acme", "alice"));
    assertFalse(api.isOrgAdmin("acme", "bob"));
    assertTrue(api.isTeamMaintainer(1, "alice"));
    assertFalse(api.isTeamMaintainer(1, "bob"));
    assertFalse(api.isTeamMaintainer(1, "erin"));
  }

  private static List<String> names(List<GHRepository> repos) {
    return repos.stream().map(GHRepository::getFullName).collect(Collectors.toList());
  }

  @Test
  public void pagedIterableReadsAllPages() {
    PagedIterable<String> pages = new PagedIterable<String>() {

      @Override
      public PagedIterator<String> _iterator(int pageSize) {
        // The pages hold two, zero and two items. The empty middle page must be skipped by
        // PagedIterator.hasNext, and the repeated b shows that asList keeps duplicates while asSet
        // drops them, here giving a, b, c in that order.
        Iterator<String[]> base = Arrays.asList(new String[] {"a", "b"}, new String[0], new String[] {"b", "c"}).iterator();
        return new PagedIterator<>(base);
      }
    };
    assertEquals(Arrays.asList("a", "b", "b", "c"), pages.asList());
    assertEquals(Arrays.asList("a", "b", "c"), new ArrayList<>(pages.asSet()));
  }
}
