/*
 * A function that accepts any value and always returns null.
 */
package uy.prinera.nextelapp

object DefaultContentType : (Any) -> Nothing? {
  override fun invoke(it: Any): Nothing? {
    return null
  }
}
