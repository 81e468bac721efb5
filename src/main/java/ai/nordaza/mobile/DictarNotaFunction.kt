/*
 * Wraps a MainActivity as a no-argument function whose invocation calls dictarNota.
 */
package ai.nordaza.mobile

private class DictarNotaFunction(
    private val receiver: MainActivity
) : () -> Unit {
    override fun invoke() {
        receiver.dictarNota()
    }
}
