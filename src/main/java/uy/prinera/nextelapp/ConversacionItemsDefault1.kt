package uy.prinera.nextelapp

/**
 * Yields null for any item, so all items share one content type.
 */
object DefaultContentType : kotlin.Function1<@ParameterName(name = "it") kotlin.Any, kotlin.Nothing?> {
  override fun invoke(it: kotlin.Any): kotlin.Nothing? {
    return null
  }
}
