/*
 * Stand-in for the chart library, which is not served, under the names the app calls it by: the
 * shape drawn at a line's points.
 */
package a.a.a;

public enum i {
    CIRCLE
}
