// Stand-in for Jenkins' API.
package hudson.model;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest;

/**
 * Describes the class that encloses it, as Jenkins' descriptors do.
 */
public abstract class Descriptor<T extends Describable<T>> {

  public final transient Class<? extends T> clazz;

  @SuppressWarnings("unchecked")
  protected Descriptor() {
    clazz = (Class<? extends T>) getClass().getEnclosingClass();
  }

  public abstract String getDisplayName();

  /**
   * Binds classes whose constructor takes no values, as the columns' does.
   */
  public T newInstance(StaplerRequest req, JSONObject formData) throws FormException {
    try {
      return clazz.getConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new FormException(e, formData.toString());
    }
  }

  public static final class FormException extends Exception {

    public FormException(Throwable cause, String field) {
      super(field, cause);
    }
  }
}
