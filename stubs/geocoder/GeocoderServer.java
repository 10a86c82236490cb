// Stand-in for the map web service's reverse geocoder, which can't be reached here. It answers the one call the
// app makes, GET /ws/geocoder/v1/?location=LAT,LNG&get_poi=1&key=...&apptag=..., from a data file of places
// (title, address, BD-09 latitude and longitude, tab-separated): the places within NEAR_METRES of the location,
// nearest first, or status 348 for a latitude out of range.
// Run: java stubs/geocoder/GeocoderServer.java stubs/geocoder/places.tsv 8090
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class GeocoderServer {
    static final double NEAR_METRES = 1000;
    static final double EARTH_RADIUS_METRES = 6371000;

    public static void main(String[] args) throws IOException {
        List<String[]> places = Files.readAllLines(Path.of(args[0])).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#"))
                .map(line -> line.split("\t"))
                .collect(Collectors.toList());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/ws/geocoder/v1/", exchange -> {
            byte[] body = answer(places, exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    static String answer(List<String[]> places, String query) {
        // Only the location parameter is read. The key and apptag are ignored, so any key gets an
        // answer, whereas the real service refuses an invalid key.
        String[] location = query.replaceAll(".*location=([^&]*).*", "$1").split(",");
        double lat = Double.parseDouble(location[0]);
        double lng = Double.parseDouble(location[1]);
        if (lat < -90 || lat > 90) {
            return "{\"status\":348,\"message\":\"lat out of range\"}";
        }
        Comparator<String[]> byDistance = Comparator.comparingDouble(place -> distance(place, lat, lng));
        List<String> pois = places.stream()
                .filter(place -> distance(place, lat, lng) <= NEAR_METRES)
                .sorted(byDistance)
                .map(place -> "{\"title\":\"" + place[0] + "\",\"address\":\"" + place[1] + "\"}")
                .collect(Collectors.toList());
        // Each place carries only a title and an address, a small part of what the real service
        // returns.
        return "{\"status\":0,\"result\":{\"poi_count\":" + pois.size() + ",\"pois\":[" + String.join(",", pois) + "]}}";
    }

    // metres, on a sphere, near enough for places a few kilometres apart
    static double distance(String[] place, double lat, double lng) {
        double dLat = Math.toRadians(Double.parseDouble(place[2]) - lat);
        double dLng = Math.toRadians(Double.parseDouble(place[3]) - lng) * Math.cos(Math.toRadians(lat));
        return EARTH_RADIUS_METRES * Math.hypot(dLat, dLng);
    }
}
