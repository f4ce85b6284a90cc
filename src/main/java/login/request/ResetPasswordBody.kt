/*
 * Serializable request body carrying only a username, under a fixed serial name.
 */
package login.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.xsolla.lib_login.entity.request.ResetPasswordBody")
data class ResetPasswordBody(
    val username: String,
) {
    companion object
}
