/*
 * Empty final class that declares no fields, methods or constructors.
 */
package id.telnevio.jwstv;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
}
