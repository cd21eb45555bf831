/*
 * Turns persistence command and event classes into string labels. Each factory method asks
 * Configuration.createInstanceFromKey for a formatter named under cinnamon.akka.persistence, and
 * falls back to FQCN with a warning when none comes back. FQCN and SimpleName are the built-in
 * choices.
 */
package com.calvotor.cinnamon.akka.persistence;

import cinnamon.config.Configuration;

import com.calvotor.cinnamon.logging.Logger;
import com.typesafe.config.Config;

import java.util.Arrays;

/**
 *
 * Transforms a command or event class into a string label.
 *
 */
public interface MessageClassFormatter {

    /**
     * Transforms the message class into a string value.
     */
    public abstract String formatToString(Class<?> clazz);

    public static MessageClassFormatter commandClassFormatter(final Config config, final ClassLoader classLoader, final Logger logger) {
        // The last argument yields an empty list for every key it is given.
        return Configuration.<MessageClassFormatter>createInstanceFromKey(MessageClassFormatter.class.getSimpleName(), config,
                "cinnamon.akka.persistence", "command-class-formatter", "formatter-class", classLoader, logger,
                key -> Arrays.asList())
                .orElseGet(() -> {
                    // Reached only when the returned Optional is empty, so callers always get a
                    // usable formatter rather than nothing.
                    logger.warn("Cannot load the specified command class formatter for Akka Persistence. Using default `FQCN` formatter instead.");
                    return new MessageClassFormatter.FQCN();
                });
    }

    public static MessageClassFormatter eventClassFormatter(final Config config, final ClassLoader classLoader, final Logger logger) {
        // Same lookup as for commands but under event-class-formatter, so events can be labelled
        // differently from commands.
        return Configuration.<MessageClassFormatter>createInstanceFromKey(MessageClassFormatter.class.getSimpleName(), config,
                "cinnamon.akka.persistence", "event-class-formatter", "formatter-class", classLoader, logger,
                key -> Arrays.asList())
                .orElseGet(() -> {
                    logger.warn("Cannot load the specified event class formatter for Akka Persistence. Using default `FQCN` formatter instead.");
                    return new MessageClassFormatter.FQCN();
                });
    }

    /**
     * Uses the fully-qualified class name for the label.
     */
    public static class FQCN implements MessageClassFormatter {
        public String formatToString(Class<?> clazz) {
            // For a nested class a.b.Outer$Inner this yields "a.b.Outer$Inner".
            return clazz.getName();
        }
    }

    /**
     * Uses the simple class name, falling back to the fully-qualified name
     * when the simple name cannot be determined.
     */
    public static class SimpleName implements MessageClassFormatter {
        public String formatToString(Class<?> clazz) {
            try {
                // Yields "Inner" for a.b.Outer$Inner; getSimpleName can throw InternalError for
                // classes whose binary names break Java's nesting conventions, so the full name is
                // used then.
                return clazz.getSimpleName();
            } catch (InternalError e) {
                return clazz.getName();
            }
        }
    }
}
