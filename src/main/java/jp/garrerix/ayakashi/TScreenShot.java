/*
 * Declares a public class that has no fields or methods.
 */
package jp.garrerix.ayakashi;

public class TScreenShot {
}
