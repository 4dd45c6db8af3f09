// Stand-in for the quote server in CurrEx1's QUOTE_URL, which can't be had here. It answers
// GET /data/i001731.csv?QuoteDate=D with the header and the rows of stubs/quotes.csv dated D,
// also when asked as an HTTP proxy. Start it from the project's root: java stubs/QuoteServer.java PORT;
// with nolength after PORT it sends the rows chunked, with no Content-Length.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class QuoteServer {
 public static void main(String[] args) throws Exception {
  List<String> rows = Files.readAllLines(Path.of("stubs", "quotes.csv"));
  HttpServer server = HttpServer.create(
    new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
  server.createContext("/data/i001731.csv", exchange -> {
   String query = exchange.getRequestURI().getQuery();
   String date = query != null && query.startsWith("QuoteDate=") ? query.substring(10) : "";
   StringBuilder csv = new StringBuilder(rows.get(0)).append('\n');
   for (String row : rows.subList(1, rows.size()))
    if (row.startsWith(date + ",")) csv.append(row).append('\n');
   byte[] body = csv.toString().getBytes(StandardCharsets.US_ASCII);
   exchange.getResponseHeaders().set("Content-Type", "text/csv");
   exchange.sendResponseHeaders(200, args.length > 1 && args[1].equals("nolength") ? 0 : body.length);
   exchange.getResponseBody().write(body);
   exchange.close();
  });
  server.start();
  System.out.println("QuoteServer on 127.0.0.1:" + server.getAddress().getPort());
 }
}
