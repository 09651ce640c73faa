/*
 * Connects Jenkins users to a GitHub endpoint through per-user OAuth tokens. At login, onLogin
 * checks the stored token against the OAuth app's client credentials; if the token is missing or
 * rejected, it creates a new authorization with the user's own password and stores that token on
 * the Jenkins user. Later, getGithubAPI reads the token of the current Jenkins authentication,
 * checks it again and builds a client that authenticates with it. Every client comes from gh(),
 * which targets the configured URL and logs each request URL.
 */
package io.takari.jenkins.teams.auth.github;

import hudson.model.Descriptor;
import hudson.util.Secret;

import io.takari.jenkins.teams.Messages;
import io.takari.jenkins.teams.auth.TeamsProvider;
import io.takari.jenkins.teams.auth.github.api.GithubAPI;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.inject.Named;
import javax.inject.Singleton;

import jenkins.model.Jenkins;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.kohsuke.github.GHAuthorization;
import org.kohsuke.github.GitHubBuilder;
import org.kohsuke.github.HttpConnector;
import org.kohsuke.stapler.DataBoundConstructor;

public class GithubTeamsProvider extends AbstractGithubTeamsProvider {

  private static final Log log = LogFactory.getLog(GithubTeamsProvider.class);

  private String url;
  private String appClientID;
  private Secret appClientSecret;

  @DataBoundConstructor
  public GithubTeamsProvider(final String url, final String appClientID, final String appClientSecret, final String adminTeams) {
    super(adminTeams);
    this.url = url;
    this.appClientID = appClientID;
    // Kept as a Secret; getPlainText is called only where a request needs the value.
    this.appClientSecret = Secret.fromString(appClientSecret);
  }

  @Override
  public String getUrl() {
    return url;
  }

  public String getAppClientID() {
    return appClientID;
  }

  public Secret getAppClientSecret() {
    return appClientSecret;
  }

  @Override
  public void onLogin(String username, String password) {
    resetTokenIfNeeded(username, password);
  }

  @Override
  protected GithubAPI getGithubAPI() throws IOException {
    // The token belongs to whoever the current thread is authenticated as. A missing or rejected
    // token ends in GithubAuthenticationRequiredException, with no fallback client.
    String username = Jenkins.getAuthentication().getName();
    String token = validateToken(username);
    return new GithubAPI(getUrl(), gh().withOAuthToken(token, username).build());
  }

  protected String validateToken(String username) {
    String token = GithubTokenUserProperty.getToken(username);
    // Validity is checked against GitHub on every call, so each client built costs one extra
    // request.
    if (token != null && isValid(token)) {
      return token;
    }
    throw new GithubAuthenticationRequiredException();
  }

  private void resetTokenIfNeeded(String username, String password) {
    String token = GithubTokenUserProperty.getToken(username);
    if (token == null || !isValid(token)) {
      log.info("Recreating github token for " + username);
      // The Jenkins root URL becomes the authorization note.
      token = createToken(getAppClientID(), getAppClientSecret().getPlainText(), username, password, Jenkins.getActiveInstance().getRootUrl());
      GithubTokenUserProperty.setToken(username, token);
    }
  }

  private boolean isValid(String token) {
    // Asks the endpoint, authenticated as the OAuth app, about this token. A null result and an
    // IOException during the lookup both count as invalid.
    if (getAppAuth(getAppClientID(), getAppClientSecret().getPlainText(), token) != null) {
      return true;
    }
    return false;
  }

  private GHAuthorization getAppAuth(String clientId, String clientSecret, String oauthToken) {
    try {
      GithubAPI api = new GithubAPI(getUrl(), gh().withPassword(clientId, clientSecret).build());
      return api.getAppAuth(clientId, oauthToken);
    } catch (IOException e) {
      return null;
    }
  }

  public String createToken(String clientId, String clientSecret, String user, String password, String note) {
    try {
      GithubAPI api = new GithubAPI(getUrl(), gh().withPassword(user, password).build());
      // When the response carries a blank token, the existing authorization is deleted and one
      // more create is issued. That second token is returned even if it is blank too.
      GHAuthorization auth = api.createAuth(clientId, clientSecret, SCOPES, note);
      String token = auth.getToken();
      if (StringUtils.isBlank(token)) {
        api.deleteAuth(auth.getId());
        auth = api.createAuth(clientId, clientSecret, SCOPES, note);
        token = auth.getToken();
      }
      return token;
    } catch (IOException e) {
      throw new IllegalStateException("Error creating auth", e);
    }
  }

  private GitHubBuilder gh() throws IOException {
    HttpConnector connector = HttpConnector.DEFAULT;
    return new GitHubBuilder().withEndpoint(getUrl()).withConnector(new HttpConnector() {

      @Override
      public HttpURLConnection connect(URL url) throws IOException {
        // token lookups carry the OAuth token in the path, keep it out of the log
        log.info("GitHub " + url.toString().replaceAll("/tokens/[^/?]+", "/tokens/***"));
        // Each request is handed to the default connector after the log line.
        return connector.connect(url);
      }
    });
  }


  @Named
  @Singleton
  public static class DescriptorImpl extends Descriptor<TeamsProvider> {

    @Override
    public String getDisplayName() {
      return Messages.GithubTeamsProvider_displayName();
    }

  }
}
