// Replacement for Amazon Polly's speech endpoint: GET /v1/speech?Text=..&VoiceId=..&OutputFormat=pcm
// answers raw PCM s16le 16 kHz mono, synthesized by Debian's espeak-ng in the voice's language and
// converted by sox. X-Amz-* parameters are ignored. An empty Text gives an empty body.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers each speech request by mapping VoiceId to an espeak-ng language, piping Text through
 * espeak-ng and sox into one PCM body, and replying 500 with the exception message if that fails.
 */
public class SpeechHandler implements HttpHandler {

    /** Polly voice id -> espeak-ng voice, after the app's VoicePersonManage table. */
    private static final Map<String, String> LANGUAGES = new HashMap<>();

    static {
        String[][] table = {
                {"tr", "Filiz"}, {"sv", "Astrid"}, {"ru", "Tatyana Maxim"}, {"ro", "Carmen"},
                {"pt", "Ines Cristiano"}, {"pt-br", "Vitoria Ricardo Camila"}, {"pl", "Maja Jan Jacek Ewa"},
                {"nl", "Ruben Lotte"}, {"nb", "Liv"}, {"ko", "Seoyeon"}, {"ja", "Takumi Mizuki"},
                {"it", "Giorgio Carla Bianca"}, {"is", "Karl Dora"}, {"fr-fr", "Mathieu Lea Celine Chantal"},
                {"es-419", "Penelope Miguel Lupe Mia"}, {"es", "Enrique Conchita Lucia"},
                {"en-gb-x-gbcwmd", "Geraint"},
                {"en-us", "Salli Matthew Kimberly Kendra Justin Joey Joanna Ivy"}, {"en", "Raveena Aditi Russell Nicole"},
                {"en-gb", "Emma Brian Amy"}, {"de", "Vicki Marlene Hans"}, {"da", "Naja Mads"}, {"cy", "Gwyneth"},
                {"cmn", "Zhiyu"}, {"ar", "Zeina"},
        };
        for (String[] row : table) {
            for (String id : row[1].split(" ")) {
                LANGUAGES.put(id, row[0]);
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String text = query.get("Text");
        byte[] body = new byte[0];
        if (text != null && !text.isEmpty()) {
            // Unlike Polly, which rejects an unknown VoiceId, a missing or unlisted id falls back
            // to en-us here.
            String language = LANGUAGES.getOrDefault(query.get("VoiceId"), "en-us");
            try {
                body = synthesize(text, language);
            } catch (Exception e) {
                byte[] msg = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, msg.length);
                exchange.getResponseBody().write(msg);
                exchange.close();
                return;
            }
        }
        // OutputFormat is never read, so a request for mp3 or ogg_vorbis still gets raw PCM,
        // unlike Polly.
        exchange.getResponseHeaders().set("Content-Type", "audio/pcm");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    static byte[] synthesize(String text, String language) throws IOException, InterruptedException {
        List<Process> pipeline = ProcessBuilder.startPipeline(Arrays.asList(
                new ProcessBuilder("espeak-ng", "--stdout", "-v", language).redirectError(ProcessBuilder.Redirect.DISCARD),
                new ProcessBuilder("sox", "-", "-r", "16000", "-c", "1", "-b", "16", "-e", "signed", "-t", "raw", "-")
                        .redirectError(ProcessBuilder.Redirect.DISCARD)));
        try (OutputStream in = pipeline.get(0).getOutputStream()) {
            in.write(text.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream pcm = pipeline.get(1).getInputStream()) {
            pcm.transferTo(out);
        }
        pipeline.get(1).waitFor();
        return out.toByteArray();
    }
}
