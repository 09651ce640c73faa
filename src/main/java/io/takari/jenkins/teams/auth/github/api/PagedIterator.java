package io.takari.jenkins.teams.auth.github.api;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

//Simple replacement of GitHub PagedIterator: iterates the items of the pages that the requester fetches
public class PagedIterator<T> implements Iterator<T> {

  private final Iterator<T[]> base;

  private T[] current;
  private int pos;

  public PagedIterator(Iterator<T[]> base) {
    this.base = base;
  }

  @Override
  public boolean hasNext() {
    // empty pages are skipped
    while (current == null || pos == current.length) {
      if (!base.hasNext()) {
        return false;
      }
      current = base.next();
      pos = 0;
    }
    return true;
  }

  @Override
  public T next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return current[pos++];
  }

  /**
   * The rest of the current page, fetching the next one first when this one is used up.
   */
  public List<T> nextPage() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    List<T> page = Arrays.asList(current).subList(pos, current.length);
    pos = current.length;
    return page;
  }
}
