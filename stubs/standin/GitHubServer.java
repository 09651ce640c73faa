// Stand-in for the GitHub REST API: a small working server on loopback for the tests and the
// example. It answers only what the plugin and github-api call, from a JSON data file.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data: apps (client_id, client_secret), users (login, password, repositories), organizations
 * (login, avatar_url, admins), teams (id, organization, slug, name, permission, members,
 * maintainers, repositories) and page_size_cap. Repositories are named "owner/name".
 */
public class GitHubServer {

  private final ObjectMapper json = new ObjectMapper();
  private final SecureRandom random = new SecureRandom();
  private final List<ObjectNode> authorizations = new ArrayList<>();
  private final JsonNode data;
  private final HttpServer server;
  private int nextId = 1;

  public GitHubServer(File dataFile, int port) throws IOException {
    data = json.readTree(dataFile);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
  }

  public static void main(String[] args) throws IOException {
    GitHubServer server = new GitHubServer(new File(args[0]), Integer.parseInt(args[1]));
    server.start();
    System.out.println("GitHub stand-in at " + server.getUrl());
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** An answer, thrown when it ends the request early. */
  private static class Reply extends Exception {

    final int status;
    final JsonNode body;
    String link;

    Reply(int status, JsonNode body) {
      super(null, null, false, false);
      this.status = status;
      this.body = body;
    }
  }

  private synchronized void handle(HttpExchange ex) throws IOException {
    Reply reply;
    try {
      reply = route(ex);
    } catch (Reply r) {
      reply = r;
    }
    if (reply.link != null) {
      ex.getResponseHeaders().set("Link", reply.link);
    }
    if (reply.body == null) {
      ex.sendResponseHeaders(reply.status, -1);
    } else {
      byte[] bytes = json.writeValueAsBytes(reply.body);
      ex.getResponseHeaders().set("Content-Type", "application/json");
      ex.sendResponseHeaders(reply.status, bytes.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(bytes);
      }
    }
    ex.close();
  }

  private Reply route(HttpExchange ex) throws Reply, IOException {
    String method = ex.getRequestMethod();
    String[] path = ex.getRequestURI().getPath().substring(1).split("/");
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    if (method.equals("PUT") && path.length == 3 && path[0].equals("authorizations") && path[1].equals("clients")) {
      return createAuthorization(basicUser(auth), path[2], readBody(ex));
    }
    if (method.equals("DELETE") && path.length == 2 && path[0].equals("authorizations")) {
      String login = basicUser(auth);
      for (ObjectNode a : authorizations) {
        if (a.path("id").asText().equals(path[1]) && a.path("user").path("login").asText().equals(login)) {
          authorizations.remove(a);
          return new Reply(204, null);
        }
      }
      throw notFound();
    }
    if (method.equals("GET") && path.length == 4 && path[0].equals("applications") && path[2].equals("tokens")) {
      checkApp(auth, path[1]);
      ObjectNode a = authorization(path[3]);
      if (a == null || !a.path("app").path("client_id").asText().equals(path[1])) {
        throw notFound();
      }
      return new Reply(200, a);
    }
    if (!method.equals("GET")) {
      throw notFound();
    }
    String login = tokenUser(auth);
    Map<String, String> query = query(ex);
    String route = String.join("/", path);
    if (route.equals("user")) {
      return new Reply(200, person(login, "User"));
    }
    if (route.equals("user/teams")) {
      List<JsonNode> teams = new ArrayList<>();
      for (JsonNode t : data.path("teams")) {
        if (isMember(t, login)) {
          teams.add(team(t));
        }
      }
      return page(ex, query, teams);
    }
    if (route.equals("user/orgs")) {
      List<JsonNode> orgs = new ArrayList<>();
      for (JsonNode o : data.path("organizations")) {
        if (members(o.path("login").asText()).contains(login)) {
          orgs.add(organization(o));
        }
      }
      return page(ex, query, orgs);
    }
    if (route.equals("user/repos")) {
      Set<String> names = new LinkedHashSet<>();
      find("users", "login", login).path("repositories").forEach(r -> names.add(r.asText()));
      for (JsonNode t : data.path("teams")) {
        if (isMember(t, login)) {
          t.path("repositories").forEach(r -> names.add(r.asText()));
        }
      }
      return page(ex, query, repositories(names));
    }
    if (path.length == 2 && path[0].equals("users") && find("users", "login", path[1]) != null) {
      return new Reply(200, person(path[1], "User"));
    }
    JsonNode org = path.length >= 2 && path[0].equals("orgs") ? find("organizations", "login", path[1]) : null;
    if (org != null && path.length == 2) {
      return new Reply(200, organization(org));
    }
    if (org != null && path.length == 3 && path[2].equals("members")) {
      Set<String> logins = "admin".equals(query.get("role")) ? texts(org.path("admins")) : members(path[1]);
      List<JsonNode> people = new ArrayList<>();
      for (String l : logins) {
        people.add(person(l, "User"));
      }
      return page(ex, query, people);
    }
    JsonNode team = path.length >= 3 && path[0].equals("teams") ? find("teams", "id", path[1]) : null;
    if (team != null && path.length == 4 && path[2].equals("memberships") && isMember(team, path[3])) {
      boolean maintainer = texts(team.path("maintainers")).contains(path[3]);
      return new Reply(200, json.createObjectNode().put("role", maintainer ? "maintainer" : "member").put("state", "active"));
    }
    if (team != null && path.length == 3 && path[2].equals("repos")) {
      return page(ex, query, repositories(texts(team.path("repositories"))));
    }
    throw notFound();
  }

  private Reply createAuthorization(String login, String clientId, JsonNode body) throws Reply {
    JsonNode app = find("apps", "client_id", clientId);
    if (app == null || !app.path("client_secret").asText().equals(body.path("client_secret").asText())) {
      throw new Reply(422, message("Validation Failed"));
    }
    for (ObjectNode a : authorizations) {
      if (a.path("user").path("login").asText().equals(login) && a.path("app").path("client_id").asText().equals(clientId)) {
        // GitHub shows a token only when it creates it
        return new Reply(200, a.deepCopy().put("token", ""));
      }
    }
    ObjectNode a = json.createObjectNode().put("id", nextId++).put("token", new BigInteger(160, random).toString(16))
        .put("note", body.path("note").asText());
    a.set("scopes", body.path("scopes"));
    a.set("app", json.createObjectNode().put("client_id", clientId));
    a.set("user", person(login, "User"));
    authorizations.add(a);
    return new Reply(201, a);
  }

  /** Checks Basic user:password and gives the login. */
  private String basicUser(String auth) throws Reply {
    String[] credentials = basic(auth);
    JsonNode user = find("users", "login", credentials[0]);
    if (user == null || !user.path("password").asText().equals(credentials[1])) {
      throw new Reply(401, message("Bad credentials"));
    }
    return credentials[0];
  }

  private void checkApp(String auth, String clientId) throws Reply {
    String[] credentials = basic(auth);
    JsonNode app = find("apps", "client_id", clientId);
    if (app == null || !credentials[0].equals(clientId) || !app.path("client_secret").asText().equals(credentials[1])) {
      throw new Reply(401, message("Bad credentials"));
    }
  }

  private String[] basic(String auth) throws Reply {
    if (auth == null || !auth.startsWith("Basic ")) {
      throw new Reply(401, message("Requires authentication"));
    }
    String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
    return decoded.split(":", 2);
  }

  private String tokenUser(String auth) throws Reply {
    ObjectNode a = auth != null && auth.startsWith("token ") ? authorization(auth.substring(6).trim()) : null;
    if (a == null) {
      throw new Reply(401, message("Bad credentials"));
    }
    return a.path("user").path("login").asText();
  }

  private ObjectNode authorization(String token) {
    for (ObjectNode a : authorizations) {
      if (a.path("token").asText().equals(token)) {
        return a;
      }
    }
    return null;
  }

  /** A list honours per_page (up to the cap) and page, and links the next page while one remains. */
  private Reply page(HttpExchange ex, Map<String, String> query, List<JsonNode> items) {
    int size = Math.max(1, Math.min(data.path("page_size_cap").asInt(100), Integer.parseInt(query.getOrDefault("per_page", "30"))));
    int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
    int from = Math.min(items.size(), (page - 1) * size);
    int to = Math.min(items.size(), from + size);
    ArrayNode body = json.createArrayNode().addAll(items.subList(from, to));
    Reply reply = new Reply(200, body);
    if (to < items.size()) {
      query.put("page", String.valueOf(page + 1));
      StringBuilder next = new StringBuilder("http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath());
      query.forEach((k, v) -> next.append(next.indexOf("?") < 0 ? '?' : '&').append(k).append('=').append(v));
      reply.link = "<" + next + ">; rel=\"next\"";
    }
    return reply;
  }

  private Map<String, String> query(HttpExchange ex) throws IOException {
    Map<String, String> query = new LinkedHashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
    }
    return query;
  }

  private JsonNode readBody(HttpExchange ex) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = ex.getRequestBody()) {
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0;) {
        bytes.write(buffer, 0, n);
      }
    }
    return bytes.size() == 0 ? json.createObjectNode() : json.readTree(bytes.toByteArray());
  }

  private JsonNode find(String kind, String field, String value) {
    for (JsonNode n : data.path(kind)) {
      if (n.path(field).asText().equals(value)) {
        return n;
      }
    }
    return null;
  }

  private boolean isMember(JsonNode team, String login) {
    return texts(team.path("members")).contains(login) || texts(team.path("maintainers")).contains(login);
  }

  /** An organization's members: its admins and the members of its teams. */
  private Set<String> members(String org) {
    Set<String> logins = texts(find("organizations", "login", org).path("admins"));
    for (JsonNode t : data.path("teams")) {
      if (t.path("organization").asText().equals(org)) {
        logins.addAll(texts(t.path("members")));
        logins.addAll(texts(t.path("maintainers")));
      }
    }
    return logins;
  }

  private Set<String> texts(JsonNode array) {
    Set<String> texts = new LinkedHashSet<>();
    array.forEach(n -> texts.add(n.asText()));
    return texts;
  }

  private ObjectNode person(String login, String type) {
    return json.createObjectNode().put("login", login).put("type", type);
  }

  private ObjectNode organization(JsonNode org) {
    return person(org.path("login").asText(), "Organization").put("avatar_url", org.path("avatar_url").asText());
  }

  private ObjectNode team(JsonNode t) {
    ObjectNode team = json.createObjectNode().put("id", t.path("id").asInt()).put("slug", t.path("slug").asText())
        .put("name", t.path("name").asText()).put("permission", t.path("permission").asText());
    team.set("organization", organization(find("organizations", "login", t.path("organization").asText())));
    return team;
  }

  private List<JsonNode> repositories(Set<String> fullNames) {
    List<JsonNode> repos = new ArrayList<>();
    for (String fullName : fullNames) {
      ObjectNode repo = json.createObjectNode().put("full_name", fullName).put("name", fullName.substring(fullName.indexOf('/') + 1));
      repo.set("owner", person(fullName.substring(0, fullName.indexOf('/')), "User"));
      repos.add(repo);
    }
    return repos;
  }

  private ObjectNode message(String text) {
    return json.createObjectNode().put("message", text);
  }

  private Reply notFound() {
    return new Reply(404, message("Not Found"));
  }
}
