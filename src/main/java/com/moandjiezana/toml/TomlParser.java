package com.moandjiezana.toml;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Parses TOML text into a Results, scanning characters with a shared position counter and line
 * counter. A non-comment, non-whitespace character with no pending key goes to the identifier
 * converter. Table and table-array headers go straight to Results, while a key waits for its value
 * on the same line. The next non-whitespace character after a key is passed to the value readers,
 * and any later text on that line is an error. A newline clears key, value and comment state, and
 * the first recorded error ends the scan.
 */
class TomlParser {

  private TomlParser() {
  }

  static Results run(String s) {
    Results results = new Results();
    // Empty input returns the new Results without scanning.
    if (s.isEmpty()) {
      return results;
    }

    AtomicInteger position = new AtomicInteger();
    AtomicInteger line = new AtomicInteger(1);

    int p = position.get();

    Identifier identifier = null;
    Object value = null;

    boolean inComment = false;

    while (p < s.length()) {
      char c = s.charAt(p);

      if (results.errors.hasErrors()) {
        return results;
      }

      if (c == '#' && !inComment) {
        inComment = true;
      } else if (!Character.isWhitespace(c) && !inComment && identifier == null) {
        Identifier newIdentifier = IdentifierConverter.IDENTIFIER_CONVERTER.convert(s, position, new Context(null, line, results.errors));
        if (newIdentifier != Identifier.INVALID) {
          if (newIdentifier.isKey()) {
            identifier = newIdentifier;
          } else if (newIdentifier.isTable()) {
            results.startTables(newIdentifier, line);
          } else if (newIdentifier.isTableArray()) {
            results.startTableArray(newIdentifier, line);
          }
        }
      } else if (c == '\n') {
        line.incrementAndGet();
        identifier = null;
        value = null;
        inComment = false;
      } else if (!inComment && identifier != null && identifier.isKey() && value == null && !Character.isWhitespace(c)) {
        value = ValueReaders.VALUE_READERS.convert(s, position, new Context(identifier, line, results.errors));
        if (value instanceof Results.Errors) {
          results.errors.add((Results.Errors) value);
        } else {
          results.addValue(identifier.getName(), value, line);
        }
      } else if (value != null && !inComment && !Character.isWhitespace(c)) {
        // Text after a complete value, other than whitespace or a comment, is reported against the
        // key's identifier.
        results.errors.invalidTextAfterIdentifier(identifier, c, line.get());
      }

      p = position.incrementAndGet();
    }
    return results;
  }
}
