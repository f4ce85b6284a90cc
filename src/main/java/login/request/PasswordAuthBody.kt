/*
 * Serializable username-and-password request body, whose serial name is fixed and differs from its
 * Kotlin package.
 */
package login.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.xsolla.lib_login.entity.request.PasswordAuthBody")
data class PasswordAuthBody(
    val username: String,
    val password: String,
) {
    companion object
}
