/*
 * Declares an empty package-private interface with no constants or methods.
 */
package unnamed;

interface PaymentPromptTexts {
}
