// Stand-in for Jenkins' API.
package hudson.security;

import hudson.model.AbstractDescribableImpl;

import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.GrantedAuthorityImpl;

public abstract class SecurityRealm extends AbstractDescribableImpl<SecurityRealm> {

  public static final GrantedAuthority AUTHENTICATED_AUTHORITY = new GrantedAuthorityImpl("authenticated");
}
