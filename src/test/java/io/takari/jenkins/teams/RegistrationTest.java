/*
 * Checks that the plugin's extensions are wired up. A fresh Jenkins must resolve each class to a
 * descriptor with the expected display name, and each class's Jelly pages must bind the expected
 * fields. The pages are read as plain text from the classpath, so these checks are substring
 * matches, not renderings.
 */
package io.takari.jenkins.teams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.takari.jenkins.teams.auth.TeamsSecurityRealm;
import io.takari.jenkins.teams.auth.github.GithubTeamsProvider;
import io.takari.jenkins.teams.auth.github.GithubTokenUserProperty;
import io.takari.jenkins.teams.view.TeamFolderProperty;
import io.takari.jenkins.teams.view.TeamView;
import io.takari.jenkins.teams.view.TeamViewJobFilter;

import java.util.Arrays;
import java.util.Scanner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jenkins.model.Jenkins;

import org.junit.Test;

public class RegistrationTest {

  @Test
  public void descriptorsAreFoundThroughTheSisuIndex() throws Exception {
    Jenkins jenkins = new Jenkins("http://localhost:8080/");
    // The expected names line up one-to-one, in order, with the classes streamed below, so
    // reordering either list breaks the test.
    assertEquals(Arrays.asList(Messages.GithubTeamsProvider_displayName(), Messages.GithubTokenUserProperty_displayName(),
        Messages.TeamView_RootView_displayName(), Messages.TeamViewJobFilter_displayName(), Messages.TeamFolderProperty_displayName(),
        Messages.TeamsSecurityRealm_displayName()),
        Stream.of(GithubTeamsProvider.class, GithubTokenUserProperty.class, TeamView.RootView.class, TeamViewJobFilter.class,
            TeamFolderProperty.class, TeamsSecurityRealm.class).map(c -> jenkins.getDescriptorOrDie(c).getDisplayName())
            .collect(Collectors.toList()));
  }

  @Test
  public void formsBindTheFields() {
    assertForm(GithubTeamsProvider.class, "config", "url", "appClientID", "appClientSecret", "adminTeams");
    assertForm(TeamsSecurityRealm.class, "config", "provider");
    assertForm(TeamFolderProperty.class, "config", "teams");
    assertForm(TeamViewJobFilter.class, "config", "team");
    assertTrue(jelly(TeamView.class, "configure-entries").contains("name=\"columns\""));
    assertTrue(jelly(TeamView.class, "main").contains("${it.items}"));
  }

  private static void assertForm(Class<?> c, String page, String... fields) {
    for (String field : fields) {
      // The field name is the assertion message, so a failure names the missing binding.
      assertTrue(field, jelly(c, page).contains("field=\"" + field + "\""));
    }
  }

  private static String jelly(Class<?> c, String page) {
    // The resource path is relative to the class's package, in a folder named after the class,
    // such as TeamsSecurityRealm/config.jelly.
    try (Scanner s = new Scanner(c.getResourceAsStream(c.getSimpleName() + "/" + page + ".jelly"), "UTF-8")) {
      // The \A delimiter matches only at the start of the input, so next() returns the whole page
      // as one token.
      return s.useDelimiter("\\A").next();
    }
  }
}
