/*
 * Declares an empty final class with no fields or methods.
 */
package com.brilanor.app.core;

public final class UssdPreparedSessionCache$$ExternalSyntheticBackportWithForwarding0 {
}
