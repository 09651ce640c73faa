/*
 * Drives the GitHub client's request builder through reflection. The constructor calls the
 * client's retrieve() to get a builder. The with, set, method and contentType calls look up the
 * builder method with exactly the given parameter types, call it, replace the held builder with
 * its result and return this for chaining. The to, asHttpStatusCode and asStream calls send the
 * request and pass IOExceptions on. Reflection failures and other checked exceptions become
 * IllegalStateException. A facade keeps its builder state, so each request starts from a new
 * instance.
 */
package io.takari.jenkins.teams.auth.github.api;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.kohsuke.github.GitHub;

public class RequesterFacade {

  private static final Class<?>[] NO_ARGS = new Class<?>[0];

  /**
   * Replaced by every chaining call, since the target method's return value becomes the next
   * receiver.
   */
  private Object req;

  public RequesterFacade(GitHub gh) {
    req = invoke(gh, "retrieve");
  }

  private Object invoke(Object instance, String name, Class<?>[] params, Object... args) throws InvocationTargetException {
    try {
      // getDeclaredMethod sees only methods declared on the runtime class itself, not inherited
      // ones. It needs the exact parameter types, so int and Integer select different overloads.
      Method m = instance.getClass().getDeclaredMethod(name, params);
      // Lets non-public methods be invoked.
      m.setAccessible(true);
      return m.invoke(instance, args);
    } catch (NoSuchMethodException | IllegalAccessException e) {
      throw new IllegalStateException(e);
    } catch (InvocationTargetException e) {
      // Errors and runtime exceptions from the target are rethrown as they are. Checked ones stay
      // wrapped, and each caller decides: invokeSafe turns them into IllegalStateException, while
      // invokeIO unwraps IOException.
      Throwable t = e.getTargetException();
      if (t instanceof Error) {
        throw (Error) t;
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw e;
    }
  }

  private Object invoke(Object instance, String name) {
    return invokeSafe(instance, name, NO_ARGS);
  }

  private RequesterFacade invokeReq(String name, Class<?>[] params, Object... args) {
    req = invokeSafe(req, name, params, args);
    return this;
  }

  private Object invoke(String name, Class<?>[] params, Object... args) {
    return invokeSafe(req, name, params, args);
  }

  private Object invokeSafe(Object instance, String name, Class<?>[] params, Object... args) {
    try {
      return invoke(instance, name, params, args);
    } catch (InvocationTargetException e) {
      throw new IllegalStateException(e);
    }
  }

  private Object invokeIO(String name, Class<?>[] params, Object... args) throws IOException {
    try {
      return invoke(req, name, params, args);
    } catch (InvocationTargetException e) {
      Throwable t = e.getTargetException();
      if (t instanceof IOException) {
        throw (IOException) t;
      }
      throw new IllegalStateException(e);
    }
  }

  public void setHeader(final String name, final String value) {
    invoke("setHeader", new Class<?>[] {String.class, String.class}, name, value);
  }

  public RequesterFacade with(String key, int value) {
    // int.class, not Integer.class, because lookup matches the declared signature exactly.
    // Method.invoke unboxes the autoboxed argument.
    return invokeReq("with", new Class<?>[] {String.class, int.class}, key, value);
  }

  
  public RequesterFacade with(String key, Integer value) {
    return invokeReq("with", new Class<?>[] {String.class, Integer.class}, key, value);
  }
  
  public RequesterFacade with(String key, boolean value) {
    return invokeReq("with", new Class<?>[] {String.class, boolean.class}, key, value);
  }

  public RequesterFacade with(String key, Boolean value) {
    return invokeReq("with", new Class<?>[] {String.class, Boolean.class}, key, value);
  }
  
  public RequesterFacade with(String key, Enum<?> e) {
    // Enum.class matches a with(String, Enum) declaration; the concrete enum class would not be
    // found.
    return invokeReq("with", new Class<?>[] {String.class, Enum.class}, key, e);
  }

  public RequesterFacade with(String key, String value) {
    return invokeReq("with", new Class<?>[] {String.class, String.class}, key, value);
  }
  
  public RequesterFacade with(String key, Collection<String> value) {
    return invokeReq("with", new Class<?>[] {String.class, Collection.class}, key, value);
  }

  public RequesterFacade with(String key, Map<String, String> value) {
    return invokeReq("with", new Class<?>[] {String.class, Map.class}, key, value);
  }

  public RequesterFacade with(InputStream body) {
    return invokeReq("with", new Class<?>[] {InputStream.class}, body);
  }

  public RequesterFacade set(String key, Object value) {
    return invokeReq("set", new Class<?>[] {String.class, Object.class}, key, value);
  }

  public RequesterFacade method(String method) {
    return invokeReq("method", new Class<?>[] {String.class}, method);
  }

  public RequesterFacade contentType(String contentType) {
    return invokeReq("contentType", new Class<?>[] {String.class}, contentType);
  }

  public void to(String tailApiUrl) throws IOException {
    invokeIO("to", new Class<?>[] {String.class}, tailApiUrl);
  }

  @SuppressWarnings("unchecked")
  public <T> T to(String tailApiUrl, Class<T> type) throws IOException {
    // Binds the JSON response to type. The unchecked cast relies on the reflected method returning
    // that type.
    return (T) invokeIO("to", new Class<?>[] {String.class, Class.class}, tailApiUrl, type);
  }

  @SuppressWarnings("unchecked")
  public <T> T to(String tailApiUrl, T existingInstance) throws IOException {
    return (T) invokeIO("to", new Class<?>[] {String.class, Object.class}, tailApiUrl, existingInstance);
  }

  public int asHttpStatusCode(String tailApiUrl) throws IOException {
    return (Integer) invokeIO("asHttpStatusCode", new Class<?>[] {String.class}, tailApiUrl);
  }

  public InputStream asStream(String tailApiUrl) throws IOException {
    return (InputStream) invokeIO("asStream", new Class<?>[] {String.class}, tailApiUrl);
  }

  public String getResponseHeader(String header) {
    // Goes through invokeSafe rather than invokeIO, so any checked exception becomes
    // IllegalStateException.
    return (String) invoke("getResponseHeader", new Class<?>[] {String.class}, header);
  }

  @SuppressWarnings("unchecked")
  public <T> Iterator<T> asIterator(String tailApiUrl, Class<T> type, int pageSize) {
    // Pages are fetched as the returned iterator advances, not here.
    return (Iterator<T>) invoke("asIterator", new Class<?>[] {String.class, Class.class, int.class}, tailApiUrl, type, pageSize);
  }

  @Override
  public String toString() {
    // Delegates, so logs show the underlying builder.
    return req.toString();
  }

  
}
