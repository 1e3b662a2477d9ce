/*
 * An empty interface with no members; GameScreen2 implements it.
 */
package unnamed;

interface Callback {
}
