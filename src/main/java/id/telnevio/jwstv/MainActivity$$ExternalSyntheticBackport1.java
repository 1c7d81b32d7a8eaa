/*
 * Empty public final class with no members and no behaviour.
 */
package id.telnevio.jwstv;

public final class MainActivity$$ExternalSyntheticBackport1 {
}
