// Stand-in for Jenkins' API.
package hudson.model;

public abstract class ViewDescriptor extends Descriptor<View> {
}
