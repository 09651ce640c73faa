// Stand-in for the GitHub REST API, on loopback: answers what the plugin calls from a data file.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
 * Its data file is described in the README.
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

  /** Arguments: the data file and the port. */
  public static void main(String[] args) throws IOException {
    new GitHubServer(new File(args[0]), Integer.parseInt(args[1])).start();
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

    Reply(int status, JsonNode body) {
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
    byte[] bytes = reply.body == null ? new byte[0] : json.writeValueAsBytes(reply.body);
    // No Content-Type header is set, while GitHub labels its bodies application/json.
    ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  private Reply route(HttpExchange ex) throws Reply, IOException {
    String method = ex.getRequestMethod();
    String[] path = ex.getRequestURI().getPath().substring(1).split("/");
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    if (method.equals("PUT") && path.length == 3 && path[0].equals("authorizations") && path[1].equals("clients")) {
      return createAuthorization(basic(auth, "users", "login", "password"), path[2], json.readTree(ex.getRequestBody()));
    }
    if (method.equals("DELETE") && path.length == 2 && path[0].equals("authorizations")) {
      String login = basic(auth, "users", "login", "password");
      for (ObjectNode a : authorizations) {
        if (a.path("id").asText().equals(path[1]) && a.path("user").path("login").asText().equals(login)) {
          authorizations.remove(a);
          return new Reply(204, null);
        }
      }
      throw error(404, "Not Found");
    }
    if (method.equals("GET") && path.length == 4 && path[0].equals("applications") && path[2].equals("tokens")) {
      String app = basic(auth, "apps", "client_id", "client_secret");
      ObjectNode a = authorization(path[3]);
      if (a == null || !app.equals(path[1]) || !a.path("app").path("client_id").asText().equals(app)) {
        throw error(404, "Not Found");
      }
      return new Reply(200, a);
    }
    // Only the token scheme is read, and every route below needs a token; GitHub also accepts
    // Bearer or Basic credentials and serves user and organization lookups without any.
    ObjectNode user = auth != null && auth.startsWith("token ") ? authorization(auth.substring(6).trim()) : null;
    if (user == null) {
      throw error(401, "Bad credentials");
    }
    String login = user.path("user").path("login").asText();
    List<JsonNode> myTeams = new ArrayList<>();
    for (JsonNode t : data.path("teams")) {
      if (isMember(t, login)) {
        myTeams.add(team(t));
      }
    }
    Map<String, String> query = query(ex);
    String route = method + " " + String.join("/", path);
    if (route.equals("GET user")) {
      return new Reply(200, person(login));
    }
    if (route.equals("GET user/teams")) {
      return page(ex, query, myTeams);
    }
    if (route.equals("GET user/orgs")) {
      List<JsonNode> orgs = new ArrayList<>();
      for (JsonNode o : data.path("organizations")) {
        if (texts(o.path("admins")).contains(login) || myTeams.stream().anyMatch(t -> t.path("organization").equals(o))) {
          orgs.add(o);
        }
      }
      return page(ex, query, orgs);
    }
    if (route.equals("GET user/repos")) {
      Set<String> names = texts(find("users", "login", login).path("repositories"));
      myTeams.forEach(t -> names.addAll(texts(t.path("repositories"))));
      return page(ex, query, repositories(names));
    }
    if (route.startsWith("GET users/") && path.length == 2 && find("users", "login", path[1]) != null) {
      return new Reply(200, person(path[1]));
    }
    JsonNode org = route.startsWith("GET orgs/") ? find("organizations", "login", path[1]) : null;
    if (org != null && path.length == 2) {
      return new Reply(200, org);
    }
    // Only role=admin is answered; GitHub also lists members for role=member and for role=all, its
    // default.
    if (org != null && path.length == 3 && path[2].equals("members") && "admin".equals(query.get("role"))) {
      List<JsonNode> admins = new ArrayList<>();
      texts(org.path("admins")).forEach(l -> admins.add(person(l)));
      return page(ex, query, admins);
    }
    JsonNode team = route.startsWith("GET teams/") ? find("teams", "id", path[1]) : null;
    if (team != null && path.length == 4 && path[2].equals("memberships") && isMember(team, path[3])) {
      String role = texts(team.path("maintainers")).contains(path[3]) ? "maintainer" : "member";
      // The state is always active; GitHub also reports pending for an invitation not yet
      // accepted.
      return new Reply(200, json.createObjectNode().put("role", role).put("state", "active"));
    }
    if (team != null && path.length == 3 && path[2].equals("repos")) {
      return page(ex, query, repositories(texts(team.path("repositories"))));
    }
    throw error(404, "Not Found");
  }

  private Reply createAuthorization(String login, String clientId, JsonNode body) throws Reply {
    JsonNode app = find("apps", "client_id", clientId);
    if (app == null || !app.path("client_secret").asText().equals(body.path("client_secret").asText())) {
      throw error(422, "Validation Failed");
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
    a.set("user", person(login));
    authorizations.add(a);
    return new Reply(201, a);
  }

  /** Checks Basic credentials: a user's login and password, or an app's client ID and secret. */
  private String basic(String auth, String kind, String idField, String secretField) throws Reply {
    String[] credentials = auth != null && auth.startsWith("Basic ")
        ? new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2) : new String[] {""};
    JsonNode found = find(kind, idField, credentials[0]);
    if (found == null || credentials.length < 2 || !found.path(secretField).asText().equals(credentials[1])) {
      throw error(401, "Bad credentials");
    }
    return credentials[0];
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
    if (to < items.size()) {
      query.put("page", String.valueOf(page + 1));
      // Only a next link is written; GitHub's Link header also gives last, first and prev where
      // they apply.
      StringBuilder next = new StringBuilder("http://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath());
      query.forEach((k, v) -> next.append(next.indexOf("?") < 0 ? '?' : '&').append(k).append('=').append(v));
      ex.getResponseHeaders().set("Link", "<" + next + ">; rel=\"next\"");
    }
    return new Reply(200, json.createArrayNode().addAll(items.subList(from, to)));
  }

  private Map<String, String> query(HttpExchange ex) {
    Map<String, String> query = new LinkedHashMap<>();
    String raw = ex.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      // Keys and values stay percent-encoded; GitHub decodes them.
      query.put(kv[0], kv.length > 1 ? kv[1] : "");
    }
    return query;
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

  private Set<String> texts(JsonNode array) {
    Set<String> texts = new LinkedHashSet<>();
    array.forEach(n -> texts.add(n.asText()));
    return texts;
  }

  private ObjectNode person(String login) {
    // Only login is set; GitHub's user objects also carry id, type and URLs.
    return json.createObjectNode().put("login", login);
  }

  /** A team as GitHub lists it, with its organization. */
  private ObjectNode team(JsonNode t) {
    ObjectNode team = t.deepCopy();
    team.set("organization", find("organizations", "login", t.path("organization").asText()));
    return team;
  }

  private List<JsonNode> repositories(Set<String> fullNames) {
    List<JsonNode> repos = new ArrayList<>();
    for (String fullName : fullNames) {
      String[] owner = fullName.split("/", 2);
      // A repository carries only full_name, name and the owner's login, while GitHub sends many
      // more fields, such as id and permissions.
      ObjectNode repo = json.createObjectNode().put("full_name", fullName).put("name", owner[1]);
      repos.add(repo.set("owner", person(owner[0])));
    }
    return repos;
  }

  private Reply error(int status, String message) {
    // GitHub also adds documentation_url beside message.
    return new Reply(status, json.createObjectNode().put("message", message));
  }
}
