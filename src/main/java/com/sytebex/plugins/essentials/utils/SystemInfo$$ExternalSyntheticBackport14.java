/*
 * Declares an empty public final class with no fields or methods.
 */
package com.sytebex.plugins.essentials.utils;

public final class SystemInfo$$ExternalSyntheticBackport14 {}
