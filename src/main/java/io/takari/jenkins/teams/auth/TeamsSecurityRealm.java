/*
 * A password-based Jenkins realm that leaves the credential check to a TeamsProvider. authenticate
 * calls onLogin and, if that returns, builds a user holding only the authenticated authority. Team
 * membership is never put into the user's authorities.
 */
package io.takari.jenkins.teams.auth;

import hudson.model.Descriptor;
import hudson.security.AbstractPasswordBasedSecurityRealm;
import hudson.security.SecurityRealm;

import io.takari.jenkins.teams.Messages;

import javax.inject.Named;
import javax.inject.Singleton;

import org.acegisecurity.BadCredentialsException;
import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.userdetails.User;
import org.acegisecurity.userdetails.UserDetails;
import org.kohsuke.stapler.DataBoundConstructor;

/**
 * Logs users in through the provider, which is also where Teams.current() finds their teams.
 */
public class TeamsSecurityRealm extends AbstractPasswordBasedSecurityRealm {

  private final TeamsProvider provider;

  @DataBoundConstructor
  public TeamsSecurityRealm(TeamsProvider provider) {
    this.provider = provider;
  }

  public TeamsProvider getProvider() {
    return provider;
  }

  @Override
  protected UserDetails authenticate(String username, String password) {
    try {
      provider.onLogin(username, password);
    } catch (IllegalStateException e) {
      // Only IllegalStateException becomes a bad-credentials failure. Any other runtime exception
      // from onLogin passes through unchanged.
      throw new BadCredentialsException("Login failed for " + username, e);
    }
    // The password is stored empty because the provider has already checked it, and all four
    // account flags are true.
    return new User(username, "", true, true, true, true, new GrantedAuthority[] {AUTHENTICATED_AUTHORITY});
  }

  @Named
  @Singleton
  public static class DescriptorImpl extends Descriptor<SecurityRealm> {

    @Override
    public String getDisplayName() {
      return Messages.TeamsSecurityRealm_displayName();
    }
  }
}
