package com.telralix.insight.scan.file;

/**
 * A schema validation error with the JSON path of the offending node and, where known, its line
 * and column.
 */
public class ValidationException
        extends Exception {
    /**
     * Integer rather than int, so null can mean the position is unknown.
     */
    private final Integer line;
    private final Integer column;
    private final String path;

    public ValidationException(final Integer line, final Integer column, final String path,
                               final String message, final Throwable cause) {
        super(message, cause);
        this.line = line;
        this.column = column;
        this.path = path;
    }

    public Integer getLine() {
        return line;
    }

    public Integer getColumn() {
        return column;
    }

    public String getPath() {
        return path;
    }

    /**
     * The path, the validator's message and, where known, the line and column, e.g.
     * "$.components[0].type: does not have a value in the enumeration [...] (line 6, column 24)".
     */
    @Override
    public String getMessage() {
        StringBuilder message = new StringBuilder();
        // Without a path the message starts with the validator's own text.
        if (path != null) {
            message.append(path).append(": ");
        }
        message.append(super.getMessage());
        // Only the line is checked; the column is printed as it is.
        if (line != null) {
            message.append(" (line ").append(line).append(", column ").append(column).append(')');
        }
        return message.toString();
    }
}
