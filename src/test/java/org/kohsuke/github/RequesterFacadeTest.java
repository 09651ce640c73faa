package org.kohsuke.github;

import io.takari.jenkins.teams.TeamsRule;
import io.takari.jenkins.teams.auth.github.api.GHMember;
import io.takari.jenkins.teams.auth.github.api.RequesterFacade;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;

/**
 * In the library's package, to make a GitHub whose class declares no retrieve method.
 */
public class RequesterFacadeTest {

  @Rule
  public TeamsRule r = new TeamsRule();

  @Test(expected = IllegalStateException.class)
  public void missingMethodIsIllegalState() throws Exception {
    new RequesterFacade(new GitHub(r.github.getUrl(), null, null, null, HttpConnector.DEFAULT, RateLimitHandler.FAIL, AbuseLimitHandler.WAIT) {
    });
  }

  /** The stand-in answers 401 to a request without a token. */
  @Test(expected = IOException.class)
  public void ioExceptionComesUnwrapped() throws Exception {
    new RequesterFacade(new GitHubBuilder().withEndpoint(r.github.getUrl()).build()).to("/users/nobody", GHMember.class);
  }
}
