/*
 * Tests the reading API end to end over HTTP. A class-level hook starts one server in this JVM,
 * and every test shares it and the base URL it sets. Requests go through send, get and put. json
 * asserts a 200 before parsing, and total reads the X-Total-Count header. The PUT test changes the
 * stored values of one reading; the other tests check only timestamps, ids, counts and types, or
 * compare two responses taken within the same test, so the order the tests run in does not matter.
 */
package com.dallara.frontendtest.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Starts the server once through Server.main, on the port in SERVER_PORT that the build sets, and
 * calls it over HTTP as a client would.
 */
public class ServerTest {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Set only by startServer, from the SERVER_PORT environment variable; if that variable is
     * unset the URL contains the text null as its port.
     */
    private static String base;

    @BeforeClass
    public static void startServer() {
        // Server.main must return once the server is up, or no test would ever run.
        Server.main(new String[0]);
        base = "http://localhost:" + System.getenv("SERVER_PORT") + "/reading";
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(String query) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + query)));
    }

    private static JsonNode json(HttpResponse<String> response) throws Exception {
        // The body is the failure message, so a 400 shows the server's error text.
        assertEquals(response.body(), 200, response.statusCode());
        return MAPPER.readTree(response.body());
    }

    private static HttpResponse<String> put(JsonNode reading) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base)).header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(reading.toString())));
    }

    private static String total(HttpResponse<String> response) {
        return response.headers().firstValue("X-Total-Count").orElse(null);
    }

    @Test
    public void listsAllReadingsOldestFirstOneAMinute() throws Exception {
        HttpResponse<String> response = get("");
        JsonNode readings = json(response);
        // 21001 readings one minute apart span 21000 minutes, which the first-to-last check below
        // confirms.
        assertEquals(21001, readings.size());
        assertEquals("21001", total(response));
        LocalDateTime first = LocalDateTime.parse(readings.get(0).get("timestamp").asText());
        LocalDateTime last = LocalDateTime.parse(readings.get(21000).get("timestamp").asText());
        assertEquals(first.plusMinutes(1), LocalDateTime.parse(readings.get(1).get("timestamp").asText()));
        assertEquals(first.plusMinutes(21000), last);
        // The newest reading lies strictly before the current whole minute.
        assertTrue(last.isBefore(LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES)));
        assertTrue(readings.get(0).get("value1").isNumber() && readings.get(0).get("id").isTextual());
    }

    @Test
    public void rangeBoundsAreInclusiveAndCutToTheMinute() throws Exception {
        // Offsets 100 to 102 give three consecutive readings, one minute apart.
        JsonNode readings = json(get("?offset=100&limit=3"));
        String t100 = readings.get(0).get("timestamp").asText();
        String t102 = readings.get(2).get("timestamp").asText();
        // A reading's own timestamp is taken back as a bound.
        HttpResponse<String> response = get("?start=" + t100 + "&end=" + t102);
        assertEquals(readings, json(response));
        assertEquals("3", total(response));
        // Seconds are cut, so 10:05:30 as start still takes the 10:05 reading.
        String start = LocalDateTime.parse(t100).plusSeconds(30).toString();
        String end = LocalDateTime.parse(t102).plusSeconds(59).toString();
        assertEquals(readings, json(get("?start=" + start + "&end=" + end)));
        // Start after end gives an empty list.
        response = get("?start=" + t102 + "&end=" + t100);
        assertEquals(0, json(response).size());
        assertEquals("0", total(response));
        // Bounds outside the data take all of it, or none.
        assertEquals("21001", total(get("?start=2000-01-01T00:00&end=2100-01-01T00:00")));
        assertEquals(0, json(get("?end=2000-01-01T00:00")).size());
        assertEquals(0, json(get("?start=2100-01-01T00:00")).size());
    }

    @Test
    public void pagingIsClamped() throws Exception {
        // A negative offset starts at 0, and a limit past the end is cut at the end.
        assertEquals(json(get("?limit=2")), json(get("?offset=-5&limit=2")));
        // Only indexes 20999 and 21000 remain, so limit=10 returns the same two readings as giving
        // no limit.
        assertEquals(json(get("?offset=20999")), json(get("?offset=20999&limit=10")));
        // An offset past the end and a negative limit give an empty page, with the whole total.
        HttpResponse<String> response = get("?offset=30000");
        assertEquals(0, json(response).size());
        // The total counts every matching reading, not the size of the returned page.
        assertEquals("21001", total(response));
        assertEquals(0, json(get("?offset=10&limit=-3")).size());
    }

    @Test
    public void malformedParametersGive400WithTheParserMessage() throws Exception {
        // The two date queries fail date-time parsing and the other two fail integer parsing; the
        // check below accepts either message prefix for any of the four queries.
        for (String query : new String[] {"start=yesterday", "end=2026-13-01T00:00", "offset=x", "limit=1.5"}) {
            HttpResponse<String> response = get("?" + query);
            assertEquals(query, 400, response.statusCode());
            assertTrue(query, response.body().startsWith("Text '") || response.body().startsWith("For input string"));
        }
    }

    @Test
    public void putUpdatesBothValuesAndKeepsIdAndTimestamp() throws Exception {
        ObjectNode reading = (ObjectNode) json(get("?offset=5&limit=1")).get(0);
        String timestamp = reading.get("timestamp").asText();
        // The sent timestamp is changed on purpose, and the checks below show that the stored
        // reading keeps its own timestamp, so the id alone selects the reading.
        reading.put("value1", 1.5).put("value2", -2.25).put("timestamp", "2000-01-01T00:00:00");
        assertEquals(200, put(reading).statusCode());
        // Equal start and end at the original timestamp select exactly that one reading.
        JsonNode stored = json(get("?start=" + timestamp + "&end=" + timestamp)).get(0);
        assertEquals(reading.get("id"), stored.get("id"));
        assertEquals(timestamp, stored.get("timestamp").asText());
        assertEquals(1.5, stored.get("value1").asDouble(), 0);
        assertEquals(-2.25, stored.get("value2").asDouble(), 0);

        // The same node is reused, so the id is the only thing that differs from the valid request
        // above.
        HttpResponse<String> response = put(reading.put("id", "no-such-id"));
        assertEquals(400, response.statusCode());
        assertEquals("Invalid reading id", response.body());
    }

    @Test
    public void corsHeadersLetAnotherOriginGetAndPutJson() throws Exception {
        // The preflight sends no Content-Type, so it checks that the allowed headers come back on
        // an OPTIONS request.
        HttpResponse<String> preflight = send(HttpRequest.newBuilder(URI.create(base))
                .header("Origin", "http://front.example").header("Access-Control-Request-Method", "PUT")
                .method("OPTIONS", HttpRequest.BodyPublishers.noBody()));
        assertEquals(200, preflight.statusCode());
        assertEquals("GET, PUT, OPTIONS", preflight.headers().firstValue("Access-Control-Allow-Methods").get());
        assertEquals("Content-Type", preflight.headers().firstValue("Access-Control-Allow-Headers").get());
        HttpResponse<String> response = get("?limit=1");
        assertEquals("*", response.headers().firstValue("Access-Control-Allow-Origin").get());
        assertEquals("X-Total-Count", response.headers().firstValue("Access-Control-Expose-Headers").get());
    }

    @Test
    public void invalidServerPortFallsBackTo8080WithAWarning() throws Exception {
        // Runs Server in a separate JVM with the same classpath, so the invalid SERVER_PORT does
        // not affect the shared server started for the other tests.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), Server.class.getName());
        builder.environment().put("SERVER_PORT", "not-a-port");
        // Merges the child's error stream into its output, so a log line is found on whichever
        // stream it was written to.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String log = "", line;
            // Collects output until the start line; if output ends first, line is null and the
            // assertion below fails.
            while ((line = out.readLine()) != null && !line.startsWith("INFO: starting server")) {
                log += line + "\n";
            }
            assertTrue(log, log.contains("WARNING: falling back to default port 8080 because an invalid port"));
            assertEquals("INFO: starting server on port 8080", line);
        } finally {
            // Stops the child server, which would otherwise keep running after the test.
            process.destroy();
        }
    }
}
