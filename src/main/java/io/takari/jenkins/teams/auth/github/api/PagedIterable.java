package io.takari.jenkins.teams.auth.github.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

//Simple replacement of GitHub PagedIterable (no auto cache, wrapper around PagedIterator)
public abstract class PagedIterable<T> implements Iterable<T> {
  /**
   * 0 leaves the page size to the library default.
   */
  private int size = 0; // the page size

  /**
   * Sets the page size to request. Setting to <code>0</code> (the default) uses the default page size.
   *
   * @param size the page size (<code>0</code> for default page size). Note the page size should respect the limits in the documentation for the
   *          iterator being used.
   * @return <code>this</code> for method chaining.
   */
  public PagedIterable<T> withPageSize(int size) {
    this.size = size;
    return this;
  }

  /**
   * Create a new iterator.
   *
   * @return a new {@link PagedIterator}.
   */
  @Override
  public final PagedIterator<T> iterator() {
    // Every call starts a new request sequence and nothing is cached, so calling asList twice
    // fetches every page twice.
    return _iterator(size);
  }


  /**
   * Create a new iterator at the specified page size.
   *
   * @param pageSize the page size to request
   * @return a new {@link PagedIterator}.
   */
  public abstract PagedIterator<T> _iterator(int pageSize);

  /**
   * Returns the whole collection as a list.
   *
   * @return a list.
   */
  public List<T> asList() {
    List<T> r = new ArrayList<T>();
    PagedIterator<T> i = iterator();
    while (i.hasNext()) {
      // Reads all pages before returning, one whole page at a time.
      r.addAll(i.nextPage());
    }
    return r;
  }

  /**
   * Returns the whole collection as set
   *
   * @return a set.
   */
  public Set<T> asSet() {
    LinkedHashSet<T> r = new LinkedHashSet<T>();
    PagedIterator<T> i = iterator();
    while (i.hasNext()) {
      // Duplicates across pages collapse according to T's equals, and first-seen order is kept.
      r.addAll(i.nextPage());
    }
    return r;
  }
}
