/*
 * Stand-in for the outside services that approval_workflow calls; not part of its build.
 * - employee service (localhost:8305): GET /employee_service/hierarchy?employeeId=ID, read from stubs/employees.csv
 * - module services: PUT <base path>/update-status/{prefix}/{year}/{code}?status=S, keeping each document's status
 *   asset_allocation_service, asset_replacement_service, asset_returned_service (8300), spare_entry_service (8312),
 *   call_logging_service (8301) and asset_bought_service (8302), as application.properties names the last two.
 * Run from the repository root: java stubs/ServiceStubs.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceStubs {

    private static final Map<String, String[]> EMPLOYEES = new HashMap<>();
    private static final Map<String, String> STATUSES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs", "employees.csv"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] fields = line.split(",", -1);
                EMPLOYEES.put(fields[0], fields);
            }
        }
        HttpServer employees = server(8305);
        employees.createContext("/employee_service/hierarchy", ServiceStubs::hierarchy);
        employees.start();

        modules(8300, "asset_allocation_service", "asset_replacement_service", "asset_returned_service");
        modules(8312, "spare_entry_service");
        modules(8301, "call_logging_service");
        modules(8302, "asset_bought_service");
        System.out.println("Service stubs running; employees: " + EMPLOYEES.keySet());
    }

    private static HttpServer server(int port) throws IOException {
        return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    }

    private static void modules(int port, String... services) throws IOException {
        HttpServer server = server(port);
        for (String service : services) {
            server.createContext("/" + service + "/update-status/", exchange -> updateStatus(service, exchange));
        }
        server.start();
    }

    private static void hierarchy(HttpExchange exchange) throws IOException {
        String[] employee = EMPLOYEES.get(query(exchange).get("employeeId"));
        if (employee == null) {
            send(exchange, 404, "text/plain", "Employee not found");
            return;
        }
        send(exchange, 200, "application/json", String.format(
                "{\"tempno\":\"%s\",\"tname\":\"%s\",\"tdesgno\":\"%s\",\"tdeptno\":\"%s\",\"treportto\":\"%s\"}",
                (Object[]) employee));
    }

    private static void updateStatus(String service, HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath()
                .substring(("/" + service + "/update-status/").length()).split("/");
        String status = query(exchange).get("status");
        if (!exchange.getRequestMethod().equals("PUT") || parts.length != 3 || status == null) {
            send(exchange, 400, "text/plain", "Expected PUT /" + service + "/update-status/{prefix}/{year}/{code}?status=S");
            return;
        }
        String documentId = String.join("/", parts);
        String old = STATUSES.put(service + " " + documentId, status);
        String message = service + ": " + documentId + " status " + old + " -> " + status;
        System.out.println(message);
        send(exchange, 200, "text/plain", message);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? List.<String>of() : List.of(query.split("&"))) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
