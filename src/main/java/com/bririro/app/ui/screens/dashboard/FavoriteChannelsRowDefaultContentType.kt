/*
 * A stateless singleton function object, usable wherever a `(Channel) -> Any?` content-type lambda
 * is expected.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.Channel

/**
 * Every channel gets a null content type, so all items share one type.
 */
object FavoriteChannelsRowDefaultContentType : Function1<Channel, Nothing?> {
    override fun invoke(it: Channel): Nothing? = null
}
