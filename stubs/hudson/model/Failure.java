// Stand-in for Jenkins' API.
package hudson.model;

public class Failure extends RuntimeException {
}
