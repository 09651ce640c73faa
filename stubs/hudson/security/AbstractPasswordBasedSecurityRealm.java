// Stand-in for Jenkins' API.
package hudson.security;

import org.acegisecurity.Authentication;
import org.acegisecurity.AuthenticationException;
import org.acegisecurity.context.SecurityContextHolder;
import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import org.acegisecurity.userdetails.UserDetails;

public abstract class AbstractPasswordBasedSecurityRealm extends SecurityRealm {

  protected abstract UserDetails authenticate(String username, String password) throws AuthenticationException;

  /**
   * The host's login entry, as Jenkins' login form does it.
   */
  public Authentication login(String username, String password) throws AuthenticationException {
    // Jenkins has no such method; its login form authenticates through the realm's security
    // components.
    UserDetails user = authenticate(username, password);
    Authentication auth = new UsernamePasswordAuthenticationToken(user, password, user.getAuthorities());
    SecurityContextHolder.getContext().setAuthentication(auth);
    return auth;
  }
}
