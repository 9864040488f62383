/*
 * Declares an empty final class with no fields or methods.
 */
package tv.elvirex.testvpn;

public final class AccessClient$Plan$$ExternalSyntheticBackportWithForwarding0 { }
