package io.takari.jenkins.teams;

/**
 * The levels that GitHub's team permissions stand for.
 */
public enum Access {
  READ, WRITE, ADMIN
}
