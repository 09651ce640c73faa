/*
 * Logs alice in against the local GitHub server and checks how the per-user token kept by
 * GithubTokenUserProperty is created, reused, replaced and kept out of logs. The login helper both
 * authenticates and confirms, through the provider's API client, that the stored token belongs to
 * alice.
 */
package io.takari.jenkins.teams.auth.github;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.takari.jenkins.teams.TeamsRule;

import java.io.ByteArrayOutputStream;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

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
    // The login must notice the stored token is not valid on GitHub and store a different one.
    assertNotEquals("unknown", login());
  }

  @Test(expected = GithubAuthenticationRequiredException.class)
  public void blankTokenDeletesAndRecreatesAuthorization() throws Exception {
    String first = login();
    // GitHub keeps the authorization, and won't show its token again
    r.restartJenkins();
    String second = login();
    assertFalse(second.isEmpty());
    assertNotEquals(first, second);
    // Putting the first token back must make getGithubAPI fail, which shows that recreating the
    // authorization voided the old token.
    GithubTokenUserProperty.setToken("alice", first);
    r.provider.getGithubAPI();
  }

  @Test(expected = BadCredentialsException.class)
  public void wrongPasswordFailsLogin() {
    r.login("alice", "wrong");
  }

  @Test(expected = GithubAuthenticationRequiredException.class)
  public void githubAPIRequiresValidToken() throws Exception {
    // No one has logged in, so no token is stored and building the client fails.
    r.provider.getGithubAPI();
  }

  @Test
  public void connectorLogHidesToken() throws Exception {
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    Handler handler = new StreamHandler(log, new SimpleFormatter());
    // Only records from the provider's logger reach this handler.
    Logger.getLogger(GithubTeamsProvider.class.getName()).addHandler(handler);
    String token = login();
    // StreamHandler buffers its output, so it is flushed before the captured text is read.
    handler.flush();
    // The token path must appear masked, and the real token must not appear anywhere in the log.
    assertTrue(log.toString().contains("/tokens/***"));
    assertFalse(log.toString().contains(token));
  }
}
