package com.moandjiezana.toml;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Parses a brace-delimited inline table into a map from trimmed key text to converted value,
 * scanning one character at a time from the opening brace. Key characters build up until '=', and
 * the first non-whitespace character after it passes the shared position to the general value
 * readers. The scan resumes one past wherever that reader left the position. ',' starts the next
 * key and '}' ends the scan. A nested value error or a repeated key returns at once, and running
 * off the end records an unterminated error.
 */
class InlineTableValueReader implements ValueReader {

  static final InlineTableValueReader INLINE_TABLE_VALUE_READER = new InlineTableValueReader();

  private InlineTableValueReader() {
  }

  @Override
  public boolean canRead(String s) {
    return s.startsWith("{");
  }

  @Override
  public Object read(String s, AtomicInteger position, Context context) {
    int line = context.line.get();
    int startPosition = position.get();

    StringBuilder keyBuilder = new StringBuilder();
    Map<String, Object> map = new HashMap<>();
    Results.Errors errors = new Results.Errors();

    boolean readingKey = true;
    boolean readingValue = false;
    // Skips the opening brace. p is refreshed from position at the end of every step, so it also
    // picks up any advance a value reader made.
    int p = position.incrementAndGet();
    while (true) {
      if (position.get() >= s.length()) {
        errors.unterminated(context.identifier.getName(), s.substring(startPosition), line);
        break;
      }
      char c = s.charAt(p);

      // Whitespace after '=' is skipped. After a value is stored, readingKey is still false, so
      // characters before the next ',' or '}' fall through every branch and are dropped.
      if (readingValue && !Character.isWhitespace(c)) {
        Object value = ValueReaders.VALUE_READERS.convert(s, position, context.with(Identifier.from(keyBuilder.toString(), context)));
        if (value instanceof Results.Errors) {
          errors.add((Results.Errors) value);
          return errors;
        }
        String key = keyBuilder.toString().trim();
        // put returns the previous value, so a non-null result means the key already appeared in
        // this table, as in {a = 1, a = 2}.
        if (map.put(key, value) != null) {
          errors.duplicateKey(key, context.line.get());
          return errors;
        }
        keyBuilder = new StringBuilder();
        readingValue = false;
      } else if (c == ',') {
        keyBuilder = new StringBuilder();
        readingValue = false;
        readingKey = true;
      } else if (c == '=') {
        readingKey = false;
        readingValue = true;
      } else if (c == '}') {
        break;
      } else if (readingKey) {
        keyBuilder.append(c);
      }

      p = position.incrementAndGet();
    }

    // Only the unterminated case reaches here with errors; every other error path has already
    // returned.
    if (errors.hasErrors()) {
      return errors;
    }

    return map;
  }
}
