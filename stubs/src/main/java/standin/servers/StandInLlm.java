// Stand-in for an LLM, part of StandInServer: an OpenAI-style POST /v1/chat/completions (SSE when
// "stream" is true) and an Ollama-style POST /api/chat (NDJSON). It does not generate anything;
// the answer is computed from the request:
//  - the latest user message holds "REPLY:": the text after it, up to the end of that message or
//    the closing tag of a wrapper opened before the marker;
//  - the latest user message is a tool result ("[tool ...] Result:"): an attempt_completion holding
//    the result's first line;
//  - otherwise "Echo: " and the first line of that message.
// Answers are streamed in small chunks.
package standin.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.servers.StandInServer.Req;
import standin.servers.StandInServer.Resp;

final class StandInLlm {
    static final String REPLY_MARKER = "REPLY:";
    private static final int CHUNK_CODE_POINTS = 8;
    private static final Pattern TAG = Pattern.compile("<(/?)([A-Za-z_][\\w.-]*)[^<>]*?(/?)>");
    private static final Pattern TOOL_RESULT_HEADER =
            Pattern.compile("(?m)^(?:\\[[^\\n]*?\\]|[a-z_]+) Result:");
    private static final Pattern TAG_ONLY_LINE = Pattern.compile("^\\s*(?:</?[A-Za-z_][\\w.-]*[^<>]*>\\s*)+$");

    private final StandInServer server;

    StandInLlm(StandInServer server) {
        this.server = server;
    }

    void routes() {
        server.route("POST", "/v1/chat/completions", this::openAi);
        server.route("POST", "/api/chat", this::ollama);
    }

    // ---------------------------------------------------------------- the answer

    /** The text of a message: a string, or the text parts of a content array. */
    static String textOf(JsonElement content) {
        if (content == null || content.isJsonNull()) return "";
        if (content.isJsonPrimitive()) return content.getAsString();
        StringBuilder sb = new StringBuilder();
        if (content.isJsonArray()) {
            for (JsonElement part : content.getAsJsonArray()) {
                if (!part.isJsonObject()) continue;
                JsonElement text = part.getAsJsonObject().get("text");
                if (text == null || text.isJsonNull()) text = part.getAsJsonObject().get("content");
                if (text != null && text.isJsonPrimitive()) {
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(text.getAsString());
                }
            }
        }
        return sb.toString();
    }

    static String latestUserText(JsonArray messages) {
        String last = "";
        for (JsonElement m : messages) {
            JsonObject o = m.getAsJsonObject();
            String role = StandInServer.str(o, "role");
            if ("user".equals(role)) last = textOf(o.get("content"));
        }
        return last;
    }

    static String answer(String text) {
        int marker = text.indexOf(REPLY_MARKER);
        if (marker >= 0) return replyText(text, marker);
        Matcher header = TOOL_RESULT_HEADER.matcher(text);
        if (header.find()) {
            String result = firstLine(text.substring(header.end()));
            if (result.isEmpty()) result = header.group().trim();
            return "<attempt_completion><result>" + result + "</result></attempt_completion>";
        }
        return "Echo: " + firstLine(text);
    }

    /** The text after the marker, up to the first closing tag of a wrapper still open at the marker. */
    private static String replyText(String text, int marker) {
        Deque<String> open = new ArrayDeque<>();
        Matcher m = TAG.matcher(text.substring(0, marker));
        while (m.find()) {
            if (!m.group(3).isEmpty()) continue;
            if (m.group(1).isEmpty()) {
                open.push(m.group(2));
            } else {
                open.remove(m.group(2));
            }
        }
        int start = marker + REPLY_MARKER.length();
        int end = text.length();
        for (String wrapper : open) {
            int close = text.indexOf("</" + wrapper + ">", start);
            if (close >= 0 && close < end) end = close;
        }
        return text.substring(start, end).strip();
    }

    /** The first line with text, without wrapper tags around it. */
    private static String firstLine(String text) {
        for (String line : text.split("\\R")) {
            if (line.isBlank() || TAG_ONLY_LINE.matcher(line).matches()) continue;
            return line.replaceAll("^(?:\\s*<[A-Za-z_][\\w.-]*>)+", "")
                    .replaceAll("(?:</[A-Za-z_][\\w.-]*>\\s*)+$", "")
                    .strip();
        }
        return "";
    }

    private static List<String> chunks(String text) {
        List<String> list = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            int end = text.offsetByCodePoints(i, Math.min(CHUNK_CODE_POINTS, text.codePointCount(i, text.length())));
            list.add(text.substring(i, end));
            i = end;
        }
        return list;
    }

    /**
     * Token counts here are the character count divided by four with a floor of one, so a
     * 10-character answer counts as 2. OpenAI and Ollama report counts from a real tokenizer
     * instead.
     */
    private static int tokens(String text) {
        return Math.max(1, text.length() / 4);
    }

    private static int promptTokens(JsonArray messages) {
        int chars = 0;
        for (JsonElement m : messages) chars += textOf(m.getAsJsonObject().get("content")).length();
        return Math.max(1, chars / 4);
    }

    private void pause() throws IOException {
        if (server.llmChunkDelayMs <= 0) return;
        try {
            Thread.sleep(server.llmChunkDelayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }

    private static JsonArray messages(JsonObject body) {
        JsonElement m = body.get("messages");
        // A missing messages array makes the server answer 400 with a top-level "message" field,
        // whereas OpenAI wraps its errors in an "error" object and Ollama returns an "error"
        // string.
        if (m == null || !m.isJsonArray()) throw new IllegalArgumentException("messages missing");
        return m.getAsJsonArray();
    }

    private static OutputStream startStream(HttpExchange ex, String contentType) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        return ex.getResponseBody();
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    // ---------------------------------------------------------------- OpenAI style

    private Resp openAi(Req req) throws IOException {
        JsonObject body = req.json();
        JsonArray messages = messages(body);
        // Any model name is accepted and echoed back, and "standin" is filled in when none is
        // given, whereas OpenAI rejects a missing or unknown model.
        String model = body.has("model") ? body.get("model").getAsString() : "standin";
        // Request fields other than model, messages, stream and stream_options are ignored. So
        // tools, temperature and max_tokens have no effect, and the reply is never cut short and
        // never carries tool_calls as an OpenAI reply can.
        String answer = answer(latestUserText(messages));
        String id = "chatcmpl-" + UUID.randomUUID().toString().replace("-", "");
        long created = Instant.now().getEpochSecond();
        JsonObject usage = new JsonObject();
        usage.addProperty("prompt_tokens", promptTokens(messages));
        usage.addProperty("completion_tokens", tokens(answer));
        usage.addProperty("total_tokens", promptTokens(messages) + tokens(answer));

        boolean stream = body.has("stream") && body.get("stream").getAsBoolean();
        if (!stream) {
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", answer);
            JsonObject choice = new JsonObject();
            choice.addProperty("index", 0);
            choice.add("message", message);
            choice.addProperty("finish_reason", "stop");
            JsonObject o = completionObject(id, created, model, "chat.completion", choice);
            o.add("usage", usage);
            return Resp.ok(o);
        }

        OutputStream out = startStream(req.exchange, "text/event-stream; charset=utf-8");
        boolean first = true;
        for (String piece : chunks(answer)) {
            JsonObject delta = new JsonObject();
            if (first) delta.addProperty("role", "assistant");
            first = false;
            delta.addProperty("content", piece);
            write(out, "data: " + chunk(id, created, model, delta, null) + "\n\n");
            pause();
        }
        write(out, "data: " + chunk(id, created, model, new JsonObject(), "stop") + "\n\n");
        JsonElement options = body.get("stream_options");
        boolean includeUsage = options != null && options.isJsonObject()
                && options.getAsJsonObject().has("include_usage")
                && options.getAsJsonObject().get("include_usage").getAsBoolean();
        if (includeUsage) {
            JsonObject o = completionObject(id, created, model, "chat.completion.chunk", null);
            o.add("usage", usage);
            write(out, "data: " + o + "\n\n");
        }
        write(out, "data: [DONE]\n\n");
        out.close();
        return null;
    }

    private static JsonObject chunk(String id, long created, String model, JsonObject delta, String finish) {
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("delta", delta);
        choice.addProperty("finish_reason", finish);
        return completionObject(id, created, model, "chat.completion.chunk", choice);
    }

    private static JsonObject completionObject(String id, long created, String model, String object, JsonObject choice) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("object", object);
        o.addProperty("created", created);
        o.addProperty("model", model);
        JsonArray choices = new JsonArray();
        if (choice != null) choices.add(choice);
        o.add("choices", choices);
        return o;
    }

    // ---------------------------------------------------------------- Ollama style

    private Resp ollama(Req req) throws IOException {
        JsonObject body = req.json();
        JsonArray messages = messages(body);
        // Any model name is accepted here, whereas Ollama answers 404 for a model it has not
        // pulled.
        String model = body.has("model") ? body.get("model").getAsString() : "standin";
        String answer = answer(latestUserText(messages));
        boolean stream = !body.has("stream") || body.get("stream").getAsBoolean();
        if (!stream) return Resp.ok(ollamaLine(model, answer, true, messages, answer));

        OutputStream out = startStream(req.exchange, "application/x-ndjson");
        for (String piece : chunks(answer)) {
            write(out, ollamaLine(model, piece, false, messages, answer) + "\n");
            pause();
        }
        write(out, ollamaLine(model, "", true, messages, answer) + "\n");
        out.close();
        return null;
    }

    private static JsonObject ollamaLine(String model, String content, boolean done, JsonArray messages, String answer) {
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", content);
        JsonObject o = new JsonObject();
        o.addProperty("model", model);
        o.addProperty("created_at", Instant.now().toString());
        o.add("message", message);
        o.addProperty("done", done);
        // The closing line carries only done_reason and the two counts, whereas Ollama also
        // reports durations such as total_duration and eval_duration.
        if (done) {
            o.addProperty("done_reason", "stop");
            o.addProperty("prompt_eval_count", promptTokens(messages));
            o.addProperty("eval_count", tokens(answer));
        }
        return o;
    }
}
