package io.takari.jenkins.teams.auth.github;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.takari.jenkins.teams.Team;
import io.takari.jenkins.teams.Teams;
import io.takari.jenkins.teams.TeamsRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.acegisecurity.BadCredentialsException;
import org.junit.Rule;
import org.junit.Test;

public class GithubLoginTest {

  @Rule
  public TeamsRule r = new TeamsRule();

  private String login() throws Exception {
    r.login("alice", "alice-password");
    assertEquals("alice", r.provider.getGithubAPI().getMyself().getLogin());
    return GithubTokenUserProperty.getToken("alice");
  }

  @Test
  public void firstLoginMintsTokenAndLaterLoginReusesIt() throws Exception {
    String token = login();
    assertNotNull(token);
    assertEquals(token, login());
  }

  @Test
  public void tokenUnknownToGithubIsReplaced() throws Exception {
    GithubTokenUserProperty.setToken("alice", "unknown");
    assertNotEquals("unknown", login());
  }

  @Test
  public void blankTokenDeletesAndRecreatesAuthorization() throws Exception {
    String first = login();
    // the new Jenkins keeps no token, while GitHub still has the authorization and won't show its token again
    r.restartJenkins();
    String second = login();
    assertFalse(second.isEmpty());
    assertNotEquals(first, second);
    GithubTokenUserProperty.setToken("alice", first);
    assertAuthenticationRequired();
  }

  @Test(expected = BadCredentialsException.class)
  public void wrongPasswordFailsLogin() {
    r.login("alice", "wrong");
  }

  @Test
  public void githubAPIRequiresValidToken() throws Exception {
    assertAuthenticationRequired();
  }

  private void assertAuthenticationRequired() throws Exception {
    try {
      r.provider.getGithubAPI();
      fail();
    } catch (GithubAuthenticationRequiredException expected) {
      // the user must log in again
    }
  }

  @Test
  public void connectorLogHidesToken() throws Exception {
    List<String> lines = new ArrayList<>();
    Handler handler = new Handler() {
      @Override
      public void publish(LogRecord record) {
        lines.add(record.getMessage());
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    };
    Logger logger = Logger.getLogger(GithubTeamsProvider.class.getName());
    logger.addHandler(handler);
    try {
      String token = login();
      assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.endsWith("/tokens/***")));
      assertFalse(lines.toString().contains(token));
    } finally {
      logger.removeHandler(handler);
    }
  }

  @Test
  public void teamsOfTheLoggedInUser() throws Exception {
    login();
    Teams teams = Teams.current();
    List<String> ids = new ArrayList<>();
    teams.getAllTeams().forEach(id -> ids.add(id.toString()));
    ids.sort(null);
    assertEquals(Arrays.asList("acme", "acme/devs", "acme/ops", "globex", "globex/qa"), ids);
    Team devs = teams.getTeam(teams.createTeamID("acme/devs"));
    assertEquals("Developers", devs.getDisplayName());
    assertEquals("https://avatars.example/acme.png", devs.getAvatarUrl());
    Team acme = teams.getTeam(devs.getId().parent());
    assertEquals("acme", acme.getDisplayName());
    assertEquals(devs.getAvatarUrl(), acme.getAvatarUrl());
  }
}
