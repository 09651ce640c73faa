// Stand-in for Jenkins' API.
package hudson.model;

public interface TopLevelItem extends Item {
}
