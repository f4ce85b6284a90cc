/*
 * Checks RSA signatures over strings, with keys and signatures given as Base64 text.
 * verifyWithKeyString rejects empty input, builds the key with parsePublicKey and passes it to
 * verifySignature, which uses SHA1withRSA and turns any failure during checking into false.
 */
package app.support;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier
{
    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    public static PublicKey parsePublicKey(String encodedPublicKey)
    {
        try
        {
            // The decoded bytes must be an X.509 SubjectPublicKeyInfo; bad Base64 and a bad key
            // spec both surface as IllegalArgumentException.
            byte[] decodedKey = Base64Decoder.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        }
        catch (NoSuchAlgorithmException e)
        {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        }
        catch (InvalidKeySpecException e)
        {
            throw new IllegalArgumentException(e);
        }
        catch (DataException e)
        {
            throw new IllegalArgumentException(e);
        }
    }


    public static boolean verifySignature(PublicKey publicKey, String signedData, String signature)
    {
        Signature sig;

        try
        {
            sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // The data is encoded with the platform default charset, so the signer must have
            // signed the same bytes.
            sig.update(signedData.getBytes());

            if (!sig.verify(Base64Decoder.decode(signature)))
            {
                return false;
            }

            return true;

        }
        catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException | DataException e)
        {
            return false;
        }
    }


    public static boolean verifyWithKeyString(String publicKeyStr, String signedData, String signature)
    {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(publicKeyStr) || TextUtils.isEmpty(signature))
        {
            return false;
        }

        // A malformed key string throws IllegalArgumentException from here instead of returning
        // false.
        PublicKey publicKey = parsePublicKey(publicKeyStr);

        return verifySignature(publicKey, signedData, signature);
    }
}
