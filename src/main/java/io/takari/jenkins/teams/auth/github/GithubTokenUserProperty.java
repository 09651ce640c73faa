/*
 * Stores one GitHub OAuth token per Jenkins user as a user property, held in a Secret. The static
 * getToken and setToken find the user by name with User.get and read or write the property.
 * setToken creates the property when the user has none, then saves it through addProperty and
 * turns a save failure into IllegalStateException. The descriptor gives new users an empty
 * property, whose getToken returns null.
 */
package io.takari.jenkins.teams.auth.github;

import hudson.model.User;
import hudson.model.UserProperty;
import hudson.model.UserPropertyDescriptor;
import hudson.util.Secret;

import io.takari.jenkins.teams.Messages;

import java.io.IOException;

import javax.inject.Named;
import javax.inject.Singleton;

public class GithubTokenUserProperty extends UserProperty {

  private Secret token;

  String getToken() {
    return token == null ? null : token.getPlainText();
  }
  
  void setToken(String token) {
    this.token = Secret.fromString(token);
  }

  public static String getToken(String username) {
    User user = User.get(username);
    GithubTokenUserProperty prop = user.getProperty(GithubTokenUserProperty.class);
    return prop == null ? null : prop.getToken();
  }

  public static void setToken(String username, String token) {
    User user = User.get(username);
    GithubTokenUserProperty prop = user.getProperty(GithubTokenUserProperty.class);
    if (prop == null) {
      prop = new GithubTokenUserProperty();
    }
    prop.setToken(token);
    try {
      user.addProperty(prop);
    } catch (IOException e) {
      throw new IllegalStateException("Cannot save user", e);
    }
  }

  @Named
  @Singleton
  public static final class DescriptorImpl extends UserPropertyDescriptor {

    public String getDisplayName() {
      return Messages.GithubTokenUserProperty_displayName();
    }

    @Override
    public UserProperty newInstance(User user) {
      return new GithubTokenUserProperty();
    }
  }
}
