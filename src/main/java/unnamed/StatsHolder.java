/*
 * Holds a single public static score; the class adds no behavior.
 */
package unnamed;

public final class StatsHolder implements Renderable, PaymentPromptTexts {
    public static int score;
}
