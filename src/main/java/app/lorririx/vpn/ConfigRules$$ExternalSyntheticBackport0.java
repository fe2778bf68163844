/*
 * Declares an empty public final class with no members.
 */
package app.lorririx.vpn;

public final class ConfigRules$$ExternalSyntheticBackport0 {}
