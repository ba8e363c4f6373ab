/*
 * Renders values received from q as q-like text into a builder supplied by the caller, so several
 * accept calls can append to the same output. accept dispatches on the value's type: Java strings
 * print as backquoted symbols, char arrays as quoted strings, dictionaries and tables as braces
 * holding key:value pairs, other arrays as parenthesised lists, and anything else through
 * toString. In multiline mode each nested level is indented two more spaces, and indentation is
 * written only when the builder currently ends in a newline.
 */
package com.talsatra.q.client;

import com.google.common.base.Strings;

import java.lang.reflect.Array;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QToStringConsumer implements Consumer<Object> {

  private static final Logger LOG = LoggerFactory.getLogger(QToStringConsumer.class);

  /**
   * The builder is written in place; getStringBuilder hands out this same instance.
   */
  private final StringBuilder sb;
  private final boolean isMultiline;
  private final int startingIndent;

  public static QToStringConsumer qToStringConsumer(StringBuilder sb) {
    return qToStringConsumer(sb, false, 0);
  }

  public static QToStringConsumer qToStringConsumer(StringBuilder sb, boolean isMultiline, int startingIndent) {
    return new QToStringConsumer(sb, isMultiline, startingIndent);
  }

  private QToStringConsumer(StringBuilder sb, boolean isMultiline, int startingIndent) {
    this.sb = Objects.requireNonNull(sb);
    this.isMultiline = isMultiline;
    this.startingIndent = startingIndent;
  }

  @Override
  public String toString() {
    return sb.toString();
  }

  public StringBuilder getStringBuilder() {
    return sb;
  }

  public String getString() {
    return sb.toString();
  }

  @Override
  public void accept(Object o) {
    accept(o, isMultiline, startingIndent);
  }


  private void appendIndentIfNeeded(boolean isMultiline, int indent) {
    // Indentation is added only at the start of a line: after "{\n" an indent of 4 adds four
    // spaces, but in the middle of a line nothing is added.
    if (isMultiline && sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
      sb.append(Strings.repeat(" ", indent));
    }
  }

  /**
   * The recursive helpers call this directly with their own flags, bypassing the instance's
   * isMultiline and startingIndent.
   */
  public void accept(Object o, boolean isMultiline, int currentIndent) {
    appendIndentIfNeeded(isMultiline, currentIndent);
    if (o == null) {
      sb.append("null");
      return;
    }
    // The order of checks matters: char[] and the q structures must be tested before the general
    // isArray branch, or they would print as plain lists.
    try {
      if (o instanceof String) {
        sb.append("`").append(o.toString()); // note: in the case of a Java string passed over, it gets passed to q as a symbol
      } else if (o instanceof char[]) {
        sb.append("\"").append((char[]) o).append("\""); // note: in the case of a 'normal' char array (not a string and not q symbol) it gets passed as a string
      } else if (o instanceof Qipc.Dict) {
        acceptDict((Qipc.Dict) o, isMultiline, currentIndent);
      } else if (o instanceof Qipc.Flip) {
        acceptFlip((Qipc.Flip) o, isMultiline, currentIndent);
      } else if (o.getClass().isArray()) {
        acceptArray(o, isMultiline, currentIndent);
      } else {
        sb.append(o.toString());
      }
    } catch (Throwable t) {
      LOG.debug("Error converting q value to a string: " + o, t);
      // If rendering fails partway through, the text already appended stays, and the toString
      // output follows it.
      sb.append(o.toString()); // fall back to simple solution
    }
  }

  private void acceptDict(Qipc.Dict d, boolean isMultiline, int currentIndent) {
    sb.append("{");
    if (isMultiline) {
      sb.append("\n");
    }
    int nestedIndent = currentIndent + 2;
    // When the key side is a table, the key table and the value table print one after the other
    // inside the braces, with no colon between them.
    if (d.x instanceof Qipc.Flip) {
      accept(d.x, isMultiline, nestedIndent);
      if (isMultiline) {
        sb.append("\n");
      }
      accept(d.y, isMultiline, nestedIndent);
    } else {
      // Keys and values are walked in parallel by index up to the length of d.x. Keys always print
      // on a single line so that "key:" stays together. For example, keys {"a","b"} with values
      // int[]{1,2} give {`a:1; `b:2} in single-line mode.
      int len = Array.getLength(d.x);
      for (int i = 0; i < len; i++) {
        appendIndentIfNeeded(isMultiline, nestedIndent);
        accept(Array.get(d.x, i), false, nestedIndent);
        sb.append(":");
        accept(Array.get(d.y, i), isMultiline, nestedIndent);
        if (isMultiline) {
          // In multiline mode every entry ends with ";\n", including the last one; single-line
          // mode puts "; " only between entries.
          sb.append(";\n");
        } else if (i + 1 < len) {
          sb.append("; ");
        }
      }
    }
    // The builder ends in a newline here only in multiline mode, so the closing brace is indented
    // at the caller's level.
    appendIndentIfNeeded(isMultiline, currentIndent); // make sure our closing brace is in the right location
    sb.append("}");
  }

  private void acceptFlip(Qipc.Flip f, boolean isMultiline, int currentIndent) {
    sb.append("{");
    if (isMultiline) {
      sb.append("\n");
    }
    int nestedIndent = currentIndent + 2;
    // Column names and column vectors are matched by index, and the loop runs over the names'
    // length.
    String[] colNames = f.x;
    Object[] cols = f.y;
    for (int i = 0; i < colNames.length; i++) {
      appendIndentIfNeeded(isMultiline, nestedIndent);
      accept(colNames[i], false, nestedIndent);
      sb.append(":");
      accept(cols[i], isMultiline, nestedIndent);
      if (isMultiline) {
        sb.append(";\n");
      } else if (i + 1 < colNames.length) {
        sb.append("; ");
      }
    }
    appendIndentIfNeeded(isMultiline, currentIndent); // make sure our closing brace is in the right location
    sb.append("}");
  }

  private void acceptArray(Object o, boolean isMultiline, int currentIndent) {
    // Primitive arrays stay on one line even in multiline mode, so long[]{1,2} prints as (1; 2),
    // while an Object[] puts each element on its own line. An empty array prints as ().
    boolean useNewlinesForArrayElements = isMultiline && !o.getClass().getComponentType().isPrimitive();
    sb.append("(");
    if (useNewlinesForArrayElements) {
      sb.append("\n");
    }
    int nestedIndent = currentIndent + 2;
    for (int i = 0; i < Array.getLength(o); i++) {
      accept(Array.get(o, i), useNewlinesForArrayElements, nestedIndent);
      if (useNewlinesForArrayElements) {
        sb.append(";\n");
      } else if (i + 1 < Array.getLength(o)) {
        sb.append("; ");
      }
    }
    appendIndentIfNeeded(useNewlinesForArrayElements, currentIndent);
    sb.append(")");
  }

}
