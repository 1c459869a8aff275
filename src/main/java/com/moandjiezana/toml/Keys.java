package com.moandjiezana.toml;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a dotted key into Key segments, walking the text from its last character backwards so
 * each new segment can link to the segment already built after it. Dots inside single or double
 * quotes, where the quote is not preceded by a backslash, do not split. A trailing [n] on a
 * segment becomes its index, which stays -1 otherwise.
 */
class Keys {

  private Keys() {
  }

  static Key[] split(String keys) {
    List<Key> parts = new ArrayList<>();

    StringBuilder acc = new StringBuilder();
    // Starts true so that a ']' which is the very last character, or which sits just before a dot,
    // opens an index bracket.
    boolean lastCharacterWasClosingSquareBracket = true;
    boolean indexBracketOpen = false;
    boolean openedQuotes = false;
    int index = -1;
    Key parent = null;
    // Walks the key from the end, so each segment's parent is the segment after it
    for (int i = keys.length() - 1; i > -1; i--) {
      char ch = keys.charAt(i);

      if (ch == ']' && lastCharacterWasClosingSquareBracket) {
        indexBracketOpen = true;
        continue;
      }

      if (ch == '[' && indexBracketOpen) {
        // The text between the brackets must be a decimal integer, or parseInt throws
        // NumberFormatException.
        index = Integer.parseInt(acc.toString());
        acc = new StringBuilder();
        lastCharacterWasClosingSquareBracket = false;
        indexBracketOpen = false;
        continue;
      }

      if (isQuote(ch) && (i == 0 || keys.charAt(i - 1) != '\\')) {
        openedQuotes = !openedQuotes;
      }
      if (ch == '.' && !openedQuotes) {
        parent = parts.isEmpty() ? parent : parts.get(0);
        parts.add(0, new Key(acc.toString(), index, parent));
        lastCharacterWasClosingSquareBracket = true;
        index = -1;
        acc = new StringBuilder();
        continue;
      }

      lastCharacterWasClosingSquareBracket = false;
      acc.insert(0, ch);
    }
    // The first segment is still in acc when the loop ends, so it is added here with the segment
    // after it as parent.
    parent = parts.isEmpty() ? parent : parts.get(0);
    parts.add(0, new Key(acc.toString(), index, parent));

    return parts.toArray(new Key[] {});
  }



  /**
   * path joins this name with the parent's path. For a.b, Key a has path a.b and Key b has path b.
   */
  static class Key {
    final String name;
    final int index;
    final String path;

    Key(String name, int index, Key parent) {
      this.name = name;
      this.index = index;
      if (parent != null) {
        this.path = name + "." + parent.path;
      } else {
        this.path = name;
      }
    }
  }



  static boolean isQuote(char ch) {
    return ch == '"' || ch == '\'';
  }
}
