/*
 * Plain stand-in for the oral evaluation cloud service, which can't be had here: a JDK HttpServer
 * on 127.0.0.1 with no dependencies. GET /time answers its clock in seconds. POST /soe takes one
 * signed slice of an evaluation (16 kHz mono 16-bit little-endian PCM) and answers, as JSON, a
 * score for every word of ref_text, computed from all the audio that this evaluation has sent so
 * far: each word gets its share of the audio, PronAccuracy is the share of loud frames in it and
 * PronFluency its mean level. A wrong signature or a timestamp more than 10 minutes off gets a
 * non-zero code and a null result.
 *
 * Run on its own: java -cp target/classes standin.EvaluationServer <port> <secretKey>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EvaluationServer {

  private static final int FRAME = 320; // 20 ms at 16 kHz
  private static final double LOUD_DB = 40;
  private final HttpServer server;
  private final String secretKey;
  private final Map<String, ByteArrayOutputStream> evaluations = new ConcurrentHashMap<>();

  public EvaluationServer(int port, String secretKey) throws IOException {
    this.secretKey = secretKey;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/time",
        exchange -> answer(exchange, String.valueOf(System.currentTimeMillis() / 1000)));
    server.createContext("/soe", this::evaluate);
    server.setExecutor(Executors.newCachedThreadPool());
  }

  /**
   * @return the port it listens on
   */
  public int start() {
    server.start();
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    int port = new EvaluationServer(Integer.parseInt(args[0]), args[1]).start();
    System.out.println("evaluation stand-in on http://127.0.0.1:" + port);
  }

  private void evaluate(HttpExchange exchange) throws IOException {
    Map<String, String> params = new TreeMap<>();
    for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
      int eq = pair.indexOf('=');
      params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
          URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    byte[] body = exchange.getRequestBody().readAllBytes();
    String signature = params.remove("signature");
    if (!sign(params).equals(signature)) {
      answer(exchange, "{\"code\":4001,\"message\":\"signature mismatch\",\"result\":null}");
      return;
    }
    if (Math.abs(Long.parseLong(params.get("timestamp")) - System.currentTimeMillis() / 1000)
        > 600) {
      answer(exchange, "{\"code\":4002,\"message\":\"timestamp out of range\",\"result\":null}");
      return;
    }
    String voiceId = params.get("voice_id");
    ByteArrayOutputStream audio =
        evaluations.computeIfAbsent(voiceId, id -> new ByteArrayOutputStream());
    byte[] pcm;
    synchronized (audio) {
      audio.write(body);
      pcm = audio.toByteArray();
    }
    boolean end = "1".equals(params.get("end"));
    if (end) {
      evaluations.remove(voiceId);
    }
    answer(exchange, "{\"code\":0,\"message\":\"success\",\"voice_id\":\"" + voiceId
        + "\",\"final\":" + (end ? 1 : 0) + ",\"result\":" + score(params.get("ref_text"), pcm)
        + "}");
  }

  /**
   * Scores come from loudness alone, so any steady loud sound earns full accuracy for every word,
   * unlike a real pronunciation evaluation, which judges the speech against the reference text.
   */
  private static String score(String refText, byte[] pcm) {
    String[] words = refText.trim().split("[|\\s]+");
    ShortBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
    int frames = samples.remaining() / FRAME;
    StringBuilder json = new StringBuilder("{\"Words\":[");
    for (int w = 0; w < words.length; w++) {
      int from = frames * w / words.length;
      int to = frames * (w + 1) / words.length;
      int loud = 0;
      double levels = 0;
      for (int frame = from; frame < to; frame++) {
        double sum = 0;
        for (int i = frame * FRAME; i < (frame + 1) * FRAME; i++) {
          sum += samples.get(i) * (double) samples.get(i);
        }
        double rms = Math.sqrt(sum / FRAME);
        double level = rms < 1 ? 0 : 20 * Math.log10(rms);
        loud += level >= LOUD_DB ? 1 : 0;
        levels += level;
      }
      int count = Math.max(1, to - from);
      json.append(w == 0 ? "" : ",")
          .append("{\"Word\":\"").append(words[w].replace("\\", "\\\\").replace("\"", "\\\""))
          .append(String.format(Locale.ROOT, "\",\"PronAccuracy\":%.2f,\"PronFluency\":%.4f}",
              100.0 * loud / count, Math.min(1, levels / count / 90)));
    }
    return json.append("]}").toString();
  }

  private String sign(Map<String, String> params) {
    StringBuilder signed = new StringBuilder();
    for (Map.Entry<String, String> param : params.entrySet()) {
      signed.append(signed.length() == 0 ? "" : "&")
          .append(param.getKey()).append('=').append(param.getValue());
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
      return Base64.getEncoder().encodeToString(
          mac.doFinal(signed.toString().getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void answer(HttpExchange exchange, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
