/*
 * Gives the key function's result for the list item at an index.
 */
package uy.prinera.nextelapp

class ClavePorIndice(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
