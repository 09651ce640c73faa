/*
 * Attaches a free-form teams string to a folder as a folder property: the value comes in through
 * the data-bound constructor from the configuration form and is read back by the getter, while the
 * nested descriptor supplies the display name under which the property is offered.
 */
package io.takari.jenkins.teams.view;

import com.cloudbees.hudson.plugins.folder.AbstractFolder;
import com.cloudbees.hudson.plugins.folder.AbstractFolderProperty;
import com.cloudbees.hudson.plugins.folder.AbstractFolderPropertyDescriptor;

import io.takari.jenkins.teams.Messages;

import javax.inject.Named;
import javax.inject.Singleton;

import org.kohsuke.stapler.DataBoundConstructor;

public class TeamFolderProperty extends AbstractFolderProperty<AbstractFolder<?>> {

  /**
   * Kept exactly as submitted, with no parsing or validation here, so null stays null.
   */
  private String teams;

  @DataBoundConstructor
  public TeamFolderProperty(String teams) {
    this.teams = teams;
  }

  public String getTeams() {
    return teams;
  }

  @Named
  @Singleton
  public static class DescriptorImpl extends AbstractFolderPropertyDescriptor {

    @Override
    public String getDisplayName() {
      return Messages.TeamFolderProperty_displayName();
    }
  }
}
