/*
 * A JUnit rule that gives each test a local GitHub server loaded from a JSON file, a
 * GithubTeamsProvider pointed at that server, and a Jenkins whose realm uses the provider. before
 * starts the server before building Jenkins. after stops the server and clears the security
 * context. saves counts Jenkins.save calls, so tests can check that an action persisted.
 */
package io.takari.jenkins.teams;

import com.cloudbees.hudson.plugins.folder.Folder;

import io.takari.jenkins.teams.auth.TeamsSecurityRealm;
import io.takari.jenkins.teams.auth.github.GithubTeamsProvider;
import io.takari.jenkins.teams.view.TeamFolderProperty;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.acegisecurity.context.SecurityContextHolder;
import org.junit.rules.ExternalResource;
import org.kohsuke.stapler.StaplerRequest;

import standin.GitHubServer;

/**
 * The Jenkins stand-in with a TeamsSecurityRealm over a GithubTeamsProvider on a fresh GitHub stand-in.
 */
public class TeamsRule extends ExternalResource {

  public GitHubServer github;
  public GithubTeamsProvider provider;
  public Jenkins jenkins;
  public int saves;

  @Override
  protected void before() throws IOException {
    // Port 0 conventionally lets the server choose a free port, which is why the provider reads
    // the URL only after start.
    github = new GitHubServer(new File("stubs/github.json"), 0);
    github.start();
    // The last argument, the admin teams, is left empty.
    provider = new GithubTeamsProvider(github.getUrl(), "jenkins-app", "jenkins-app-secret", "");
    restartJenkins();
  }

  @Override
  protected void after() {
    github.stop();
    SecurityContextHolder.clearContext();
  }

  /** A new Jenkins keeps no user of the old one. */
  public void restartJenkins() throws IOException {
    // The thread's context is cleared before the new instance exists, so the next login starts
    // unauthenticated.
    SecurityContextHolder.clearContext();
    jenkins = new Jenkins("http://localhost:8080/") {
      @Override
      public void save() {
        // Counts the calls instead of writing anything, which lets tests compare r.saves before
        // and after an action.
        saves++;
      }
    };
    jenkins.setSecurityRealm(new TeamsSecurityRealm(provider));
  }

  public void login(String user, String password) {
    ((TeamsSecurityRealm) jenkins.getSecurityRealm()).login(user, password);
  }

  public Folder folder(String name, String teams) throws IOException {
    Folder folder = (Folder) jenkins.doCreateItem(request(name, null), null);
    if (teams != null) {
      folder.addProperty(new TeamFolderProperty(teams));
    }
    return folder;
  }

  /** A request with the new item form's name, or a submitted form. */
  public static StaplerRequest request(String name, JSONObject form) {
    // The proxy answers getSubmittedForm with the form and every other method with the name. It
    // therefore suits only calls that expect a String or the form; a method returning another type
    // or a primitive would fail.
    return (StaplerRequest) Proxy.newProxyInstance(TeamsRule.class.getClassLoader(), new Class<?>[] {StaplerRequest.class},
        (proxy, method, args) -> method.getName().equals("getSubmittedForm") ? form : name);
  }
}
