// Stand-in for the orders server that VendorActivity and DeliveryActivity call: plain HTTP on
// 127.0.0.1 answering `POST /fetchOrders?id=<uid>&date=<Month D, YYYY>` with a JSON array of order
// IDs taken from the database stand-in's tree:
// - for a vendor's uid (a Vendors record whose vendorUserID is the uid): the orders of that date
//   holding an item of one of that vendor's products;
// - for a delivery user (Users/<uid>/userType is "delivery"): the orders of that date whose
//   deliveryID is that uid or unset;
// - for anyone else: [].
// An order is "of that date" when its orderTimeStamp ("Month D, YYYY / HH:mm") starts with it.
// The app puts the date in the URL unencoded (spaces, comma), which the JDK's HTTP server cuts
// at the first space, so this server reads the raw request line itself: the target is what lies
// between the method and the trailing " HTTP/x.y".
package in.torvivik.stubs;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrdersServer {

    private static ServerSocket serverSocket;
    private static String baseUrl;

    /** Starts the server on a free port (once) and returns its base URL, e.g. http://127.0.0.1:41234. */
    public static synchronized String start() {
        if (baseUrl == null) {
            try {
                serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            final ServerSocket listening = serverSocket;
            Thread acceptor = new Thread("OrdersServer") {
                @Override
                public void run() {
                    try {
                        while (true) {
                            final Socket socket = listening.accept();
                            Thread worker = new Thread("OrdersServer-request") {
                                @Override
                                public void run() {
                                    handle(socket);
                                }
                            };
                            worker.setDaemon(true);
                            worker.start();
                        }
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            };
            acceptor.setDaemon(true);
            acceptor.start();
            baseUrl = "http://127.0.0.1:" + serverSocket.getLocalPort();
        }
        return baseUrl;
    }

    public static synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            serverSocket = null;
            baseUrl = null;
        }
    }

    private static void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            int contentLength = 0;
            String header;
            while (!(header = readLine(in)).isEmpty()) {
                int colon = header.indexOf(':');
                if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    contentLength = Integer.parseInt(header.substring(colon + 1).trim());
                }
            }
            in.readNBytes(contentLength);

            int methodEnd = requestLine.indexOf(' ');
            int versionStart = requestLine.lastIndexOf(" HTTP/");
            String method = methodEnd < 0 ? requestLine : requestLine.substring(0, methodEnd);
            String target = methodEnd < 0 ? "" : requestLine.substring(methodEnd + 1,
                    versionStart > methodEnd ? versionStart : requestLine.length());
            int question = target.indexOf('?');
            String path = question < 0 ? target : target.substring(0, question);
            Map<String, String> query = parseQuery(question < 0 ? "" : target.substring(question + 1));

            if (method.equals("POST") && path.equals("/fetchOrders")) {
                respond(s.getOutputStream(), "200 OK", fetchOrders(query.get("id"), query.get("date")));
            } else {
                respond(s.getOutputStream(), "404 Not Found", "");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String fetchOrders(String uid, String date) {
        Set<Long> vendorIDs = new HashSet<>();
        for (DataSnapshot vendor : FirebaseDatabase.snapshot("Vendors").getChildren()) {
            Map<?, ?> fields = (Map<?, ?>) vendor.getValue();
            if (uid != null && uid.equals(fields.get("vendorUserID"))) {
                vendorIDs.add(((Number) fields.get("vendorID")).longValue());
            }
        }
        Set<Long> productIDs = new HashSet<>();
        for (DataSnapshot product : FirebaseDatabase.snapshot("Products").getChildren()) {
            Map<?, ?> fields = (Map<?, ?>) product.getValue();
            if (fields.get("vendorID") != null && vendorIDs.contains(((Number) fields.get("vendorID")).longValue())) {
                productIDs.add(((Number) fields.get("productID")).longValue());
            }
        }
        boolean delivery = vendorIDs.isEmpty() && uid != null
                && "delivery".equals(FirebaseDatabase.snapshot("Users/" + uid + "/userType").getValue());

        StringBuilder answer = new StringBuilder("[");
        for (DataSnapshot order : FirebaseDatabase.snapshot("Orders").getChildren()) {
            Map<?, ?> fields = (Map<?, ?>) order.getValue();
            Object timeStamp = fields.get("orderTimeStamp");
            if (date == null || !(timeStamp instanceof String) || !((String) timeStamp).startsWith(date)) {
                continue;
            }
            boolean wanted;
            if (delivery) {
                Object deliveryID = fields.get("deliveryID");
                wanted = deliveryID == null || deliveryID.equals(uid);
            } else {
                wanted = holdsProduct(fields.get("orderedItems"), productIDs);
            }
            if (wanted) {
                answer.append(answer.length() > 1 ? "," : "").append(order.getKey());
            }
        }
        return answer.append("]").toString();
    }

    private static boolean holdsProduct(Object orderedItems, Set<Long> productIDs) {
        Iterable<?> items = orderedItems instanceof List ? (List<?>) orderedItems
                : orderedItems instanceof Map ? ((Map<?, ?>) orderedItems).values() : new HashSet<>();
        for (Object item : items) {
            if (item instanceof Map) {
                Object productID = ((Map<?, ?>) item).get("productID");
                if (productID instanceof Number && productIDs.contains(((Number) productID).longValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Splits "a=1&b=x y" by hand; each part is URL-decoded when it can be, and kept as sent when not. */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                parameters.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
            }
        }
        return parameters;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static void respond(OutputStream out, String status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }
}
