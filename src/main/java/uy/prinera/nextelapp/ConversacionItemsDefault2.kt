package uy.prinera.nextelapp

public class ConversacionItemsDefault2(
  private val key: (kotlin.Any?) -> kotlin.Any,
  private val items: List<kotlin.Any?>,
) : kotlin.Function1<@ParameterName(name = "index") kotlin.Int, kotlin.Any?> {
  /**
   * Key of the item at index; index must lie within items.
   */
  public override fun invoke(index: kotlin.Int): kotlin.Any? = key(items[index])
}
