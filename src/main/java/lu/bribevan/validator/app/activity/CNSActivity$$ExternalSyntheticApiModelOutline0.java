/*
 * Declares an empty final class with no fields or methods.
 */
package lu.bribevan.validator.app.activity;

public final class CNSActivity$$ExternalSyntheticApiModelOutline0 {
}
