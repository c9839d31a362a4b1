/*
 * Zero-argument callback that opens one game by handing its slug to onOpen.
 */
package su.talradex.z.ui

import su.talradex.z.data.GameDto

internal class GameOpenAction(
    private val onOpen: (String) -> Unit,
    private val game: GameDto,
) : () -> Unit {
    override fun invoke() {
        onOpen(game.slug)
    }
}
