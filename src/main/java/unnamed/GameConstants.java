/*
 * An empty interface that declares no constants or methods.
 */
package unnamed;

interface GameConstants {
}
