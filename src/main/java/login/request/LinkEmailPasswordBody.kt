/*
 * Serializable request body of email, password, username and an integer promo agreement.
 */
package login.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.xsolla.lib_login.entity.request.LinkEmailPasswordBody")
data class LinkEmailPasswordBody(
    val email: String,
    val password: String,
    @SerialName("promo_email_agreement") val promoEmailAgreement: Int,
    val username: String,
) {
    companion object
}
