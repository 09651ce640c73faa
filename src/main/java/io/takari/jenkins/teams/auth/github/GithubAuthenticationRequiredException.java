package io.takari.jenkins.teams.auth.github;

import org.acegisecurity.AuthenticationException;

/**
 * No valid token is kept for the user; Jenkins answers by asking the user to log in again.
 */
public class GithubAuthenticationRequiredException extends AuthenticationException {

  public GithubAuthenticationRequiredException() {
    super("GitHub authentication required, please log in again");
  }
}
