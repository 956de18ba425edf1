/*
 * Stand-in for the employee server, which can't be had here. Over stubs/employees.csv (nfc_id,
 * name, surname) it answers GET /employee?nfc_id=ID with {name, surname, taken_dt, employee_state}:
 * ok on a listed employee's first visit (the time is remembered), nok after that, non when not listed.
 */
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class EmployeeServer {
    // Starts on a free local port and points the app's setting employeegoods.server at it.
    public static HttpServer start() throws IOException {
        final Map<String, String[]> employees = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("stubs/employees.csv"))) {
            String[] fields = line.split(",");
            employees.put(fields[0], fields);
        }
        final Map<String, String> taken = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/employee", new HttpHandler() {
            @Override
            public void handle(HttpExchange iExchange) throws IOException {
                String id = URLDecoder.decode(iExchange.getRequestURI().getRawQuery().replaceFirst("^nfc_id=", ""), "UTF-8");
                String[] employee = employees.get(id);
                String state = employee == null ? "non" : taken.containsKey(id) ? "nok" : "ok";
                if (state.equals("ok"))
                    taken.put(id, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                Map<String, String> reply = new LinkedHashMap<>();
                reply.put("name", employee == null ? "" : employee[1]);
                reply.put("surname", employee == null ? "" : employee[2]);
                reply.put("taken_dt", taken.getOrDefault(id, ""));
                reply.put("employee_state", state);
                byte[] body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
                iExchange.sendResponseHeaders(200, body.length);
                iExchange.getResponseBody().write(body);
                iExchange.close();
            }
        });
        server.start();
        System.setProperty("employeegoods.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }
}
