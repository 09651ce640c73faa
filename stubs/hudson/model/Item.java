// Stand-in for Jenkins' API.
package hudson.model;

public interface Item {

  String getName();
}
